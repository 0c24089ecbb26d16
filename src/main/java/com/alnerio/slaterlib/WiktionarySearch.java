/*
 * Sets up WikiSearch to query and save pages from Wiktionary.
 */
package com.alnerio.slaterlib;

public class WiktionarySearch extends WikiSearch {
  
  public WiktionarySearch () {
    mEngine = "wiktionary"; 
  }
}

/*
 * Sets up WikiSearch to query and save pages from Wikipedia.
 */
package com.alnerio.slaterlib;

public class WikipediaSearch extends WikiSearch {
  
  public WikipediaSearch () {
    mEngine = "wikipedia"; 
  }
}

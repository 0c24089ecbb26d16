/*
 * Holds details of a file shared to SlaterWebMain. readShareFile fills shareUrl from a marker
 * comment on the file's first line.
 */
package com.alnerio.slaterlib;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/*
 * Holds information about a shared file
 */
class SharedFileHolder {
  final SlaterWebMain webMain;
  String filePath;
  String title;
  String url;
  /**
   * Defaults set here: wideViewPort false, loadImages true, and every string null until a caller
   * sets it.
   */
  boolean wideViewPort;
  boolean loadImages;
  String shareUrl;
  
  SharedFileHolder (SlaterWebMain webMain) {
    this.webMain = webMain;
    filePath = null;
    title = null;
    url = null;
    wideViewPort = false;
    loadImages = true;
    shareUrl = null;
  }
  
  public void readShareFile () {
    try {
      /*
       * The file path starts "file://" - this must be removed before using as a file
       */
      File file = new File(filePath.substring(7));
      FileReader fileReader = new FileReader(file);
      BufferedReader reader = new BufferedReader(fileReader);
      StringBuffer stringBuffer = new StringBuffer();
      String line;
      line = reader.readLine();
      /*
       * The first line of the file may contain a share Id
       */
      if (line != null) {
        int start = line.indexOf("<!--SLATER_SHARE=");
        if (start != -1) {
          int end = line.indexOf("-->");
          if (end > 0) {
            shareUrl = line.substring(start + "<!--SLATER_SHARE=".length(),end);
          }
        }
      }
      fileReader.close();
      System.out.println("Contents of file:");
      System.out.println(stringBuffer.toString());
    } catch (Exception e) {
      Log.w("SLATER", e.toString());
      shareUrl = null;
    }
  }  
}

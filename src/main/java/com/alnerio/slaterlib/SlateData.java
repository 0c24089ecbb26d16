package com.alnerio.slaterlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 *   Class to manage the persistent storage of data related to an individual Slate.
 */
public class SlateData {

  /**
   * Concatenated directly with slateId to form the slate directory, so it must end with a path
   * separator.
   */
  private String basePath = null;

  /**
   * Set by createSlate to the slate number as five zero-padded digits, for example 42 becomes
   * "00042".
   */
  private String slateId = null;

  private String option = null;

  private String text = null;

  private String failReason = null;

  /**
   * Stays -1 until loadResults reads a RES line or createSlate sets it to 0.
   */
  private int result = -1;

  private boolean business = false;

  private String version = "1";

  /**
   * Whether the Slate has been marked as seen
   */
  private boolean seen = false;

  /**
   * @param slateId optional identifier for the Slate
   */
  public SlateData(String slateId, Context context) {
    basePath = SlaterMain.getSlatesRootPath(context);
    this.slateId = slateId;
  }

  /**
   * Returns the trimmed text of the first direct child of a p element that has a data-summary
   * attribute. Any parse or read failure is logged and gives null.
   */
  private String readSummary(File f) {
    Document doc;

    try {

      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      doc = builder.parse(new InputSource(new FileReader(f)));

      NodeList paras = doc.getElementsByTagName("p");

      for (int idx = 0; idx < paras.getLength(); idx++) {

        NodeList nodes = paras.item(idx).getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {

          Node n2 = nodes.item(i);
          NamedNodeMap as2 = n2.getAttributes();
          Node summary = as2 == null ? null : as2.getNamedItem("data-summary");


          if (summary != null) {
            String s2 = n2.getTextContent();
            return (s2.trim());

          }
        }
      }
    } catch (Exception e) {
      Log.d("SLATER", "findSummary from " + f.getName() + ": " + e.toString());

    }
    return (null);
  }

  /**
   * write Slate results file meta data
   */
  private boolean writeResultFile(File f, String option, String text, int result, boolean business, String failReason, String version, boolean seen) {
    try {

      int b, seenFlag;
      if (business) {
        b = 1;
      } else {
        b = 0;
      }

      if (seen) {
        seenFlag = 1;
      } else {
        seenFlag = 0;
      }

      if (failReason != null) {
        if (failReason.length() >= 2)
          failReason = failReason.substring(0, 2);
      } else {
        failReason = "NA";
      }

      if (failReason.length() != 2) {
        failReason = "NA";
      }

      // These keys must match the ones loadResults parses.
      String s = "VER," + version + "\nOPT," + option + "\nTXT," + text + "\nRES," + result + "\nBUS," + b + "\nSEE," + seenFlag + "\nFRN," + failReason + "\n";

      BufferedWriter w = new BufferedWriter(new FileWriter(f));

      s = s.replaceAll("\n", System.getProperty("line.separator"));

      w.write(s);

      w.close();
    } catch (Exception e) {
      Log.e("SLATER", "writeResultToFile: " + e.toString());

      return (false);
    }

    return (true);

  }

  /**
   * find the slate with the highest number
   *
   * @return highest slate number, 0 if none, -1 on error
   */
  private int findHighestSlateNumber() {

    File sd = new File(basePath);

    if (sd == null)
      return (-1);

    try {
      File f[] = sd.listFiles();
      if (f == null)
        return (-1);

      int max = 0;

      for (int i = 0; i < f.length; i++) {
        File file = f[i];

        if (file.isDirectory()) {

          String s = file.getName();

          try {

            Integer j = new Integer(s);
            if (j > max)
              max = j;
          } catch (Exception e) {
            // its not an integer, ignore it
          }

        }

      }

      return (max);
    } catch (Exception e) {
      return (-1);
    }

  }


  /**
   * Create a new Slate
   *
   * @param text     Query text entered
   * @param option   Option text
   * @param context  current application Context
   * @param version  version written to the results file
   * @return the updated Slate counter, or -1 on failure
   */
  public int createSlate(String text, String option, Context context, String version) {

    if (basePath == null)
      return (-1);

    if (text == null)
      return (-1);

    if (option == null)
      return (-1);

    if (context == null)
      return (-1);

    if (version == null)
      return (-1);

    this.text = text;
    this.option = option;
    this.result = 0;
    this.business = false;
    this.seen = false;
    this.failReason = "NA";
    this.version = version;

    SharedPreferences p = context.getSharedPreferences("SlaterPrefs", Context.MODE_PRIVATE);

    int slateNumber = p.getInt("slateCount", 0);


    int highestSlateNum = findHighestSlateNumber();

    if (highestSlateNum != -1) {

      // The upper bound keeps highest + 1 within five digits. A counter above 99999 wraps to 0.
      if (highestSlateNum >= slateNumber && highestSlateNum < 99998) {
        slateNumber = highestSlateNum + 1;
      }
      if (slateNumber > 99999) {
        slateNumber = 0;
      }
    }

    String s = String.format("%05d", slateNumber);

    if (s == null)
      return (-1);

    slateId = s;

    File resultsFile = new File(basePath + slateId, "results.dat");

    if (resultsFile == null) {
      return (-1);
    }

    try {
      // After a wrap the chosen number can already exist, so the old slate is deleted and its
      // number reused.
      if (resultsFile.exists()) {
        if (!this.deleteSlate()) {
          return (-1);
        }
      }

    } catch (Exception e) {
    }

    // The stored counter always points one past the slate just created.
    slateNumber++;

    try {

      SharedPreferences.Editor editor = p.edit();
      editor.putInt("slateCount", slateNumber);
      editor.commit();

      File parent = new File(resultsFile.getParent());

      // mkdirs and createNewFile return false when the target already exists. That case is
      // ignored, and writeResultFile reports real write failures.
      if (!parent.mkdirs()) {
      }

      if (!resultsFile.createNewFile()) {
      }

      if (!writeResultFile(resultsFile, option, text, 0, this.business, this.failReason, this.version, this.seen)) {
        return (-1);
      }

    } catch (Exception e) {
      return (-1);
    }

    return (slateNumber);
  }


  /**
   * get the ID of this Slate
   *
   * @return ID
   */
  public String getSlateId() {
    return (this.slateId);
  }


  /**
   * get a List of all Slate files
   */
  public List listSlateFiles(List l) {

    l.clear();

    File f = new File(basePath + slateId);

    if (f == null)
      return (null);

    try {
      File sub[] = f.listFiles();
      if (sub == null) {
        return (null);
      }

      for (int i = 0; i < sub.length; i++) {

        String name = sub[i].getName();
        if (!name.equals("results.dat"))
          l.add(name);

      }
    } catch (Exception e) {
    }
    return (l);

  }

  /**
   * save the completion state and fail reason
   *
   * @param code    completion code to store
   * @param failReason the failing searcher's reason code, or null to keep the current one
   */
  public void saveResult(int code, String failReason) {
    File resultsFile = new File(basePath + slateId, "results.dat");

    if (failReason == null) {
      failReason = this.failReason;
    }

    writeResultFile(resultsFile, option, text, code, this.business, failReason, this.version, this.seen);
    this.result = code;
    this.failReason = failReason;
  }

  /**
   * append the slate ID, option, and text lines to the given StringBuilder
   */
  public void appendHeader(StringBuilder b) {
    b.append("SID");
    b.append(",");
    b.append(this.slateId);
    b.append("\n");

    b.append("OPT");
    b.append(",");
    b.append(this.option);
    b.append("\n");

    b.append("TXT");
    b.append(",");
    b.append(this.text);
    b.append("\n");
  }


  /**
   * set the business status of this Slate
   *
   * @param b true if should be tagged as business
   */
  public void setBusiness(boolean b) {

    File resultsFile = new File(basePath + slateId, "results.dat");

    writeResultFile(resultsFile, option, text, this.result, b, this.failReason, this.version, this.seen);
    this.business = b;

  }

  /**
   * Load the meta-data from an existing Slate
   *
   * @return false if there was an error
   */
  public boolean loadResults() {

    if (basePath == null) return (false);
    if (slateId == null) return (false);

    File resultsFile = new File(basePath + slateId, "results.dat");

    if (resultsFile == null) {

      return (false);
    }

    try {
      if (!resultsFile.exists()) {
        return (false);
      }
    } catch (Exception e) {
    }

    try {
      BufferedReader br = new BufferedReader(new FileReader(resultsFile), 8192);

      String s;

      while ((s = br.readLine()) != null) {

        String sa[] = s.split(",", 2);

        if (sa != null && sa.length == 2) {
          if (sa[0].equals("OPT")) {
            this.option = sa[1];
          } else if (sa[0].equals("TXT")) {
            this.text = sa[1];
          } else if (sa[0].equals("VER")) {
            this.version = sa[1];
          } else if (sa[0].equals("RES")) {
            Integer i = Integer.parseInt(sa[1]);
            if (i != null)
              this.result = i.intValue();
          } else if (sa[0].equals("BUS")) {
            Integer i = Integer.parseInt(sa[1]);
            if (i != null)
              this.business = i.intValue() == 1;
          } else if (sa[0].equals("SEE")) {
            Integer i = Integer.parseInt(sa[1]);
            if (i != null)
              this.seen = i.intValue() == 1;
          } else if (sa[0].equals("FRN")) {
            this.failReason = sa[1];
          }
        }
      }

      br.close();

    } catch (Exception e) {
      return (false);
    }

    return (true);
  }


  public String getOption() {
    return (this.option);
  }

  public String getText() {
    return (this.text);
  }

  public String getFailReason() {
    return (this.failReason);
  }

  public int getResult() {
    return (this.result);
  }

  public boolean getSeen() {
    return (this.seen);
  }

  public boolean getBusiness() {
    return (this.business);

  }

  /**
   * delete this Slate
   *
   * @return true if successful
   */
  public boolean deleteSlate() {

    if (basePath == null) return (false);
    if (slateId == null) return (false);

    File f = new File(basePath + slateId);

    try {
      File sub[] = f.listFiles();
      if (sub != null) {
        for (int i = 0; i < sub.length; i++) {
          sub[i].delete();
        }
      }

      f.delete();
      return (true);
    } catch (Exception e) {
      return (false);
    }
  }

  /**
   * persist the current meta-data back to the Slate's results file
   */
  public void saveResults() {
    File resultsFile = new File(basePath + slateId, "results.dat");
    writeResultFile(resultsFile, option, text, this.result, this.business, this.failReason, this.version, this.seen);

  }

  /**
   * mark the Slate as "seen" and save it
   */
  public void markSeen() {
    this.seen = true;
    this.saveResults();
  }

  /**
   * look in the Slate files for a search summary, starting from the
   * last file name in sorted order
   *
   * @return first summary found, or null
   */
  public String findSearchSummary() {

    List l = listSlateFiles(new ArrayList());

    if (l == null) {
      return (null);
    }

    if (l.size() == 0)
      return (null);

    // Names are walked from the end, so the last name in case-insensitive order is checked first.
    Collections.sort(l, String.CASE_INSENSITIVE_ORDER);

    for (int i = 0; i < l.size(); i++) {

      String fname = (String) l.get(l.size() - (i + 1));

      if (fname.contains("googlesearchf") || fname.contains("wikisearch") || fname.contains("amazonsearch") || fname.contains("bingsearch")) {

        String s = readSummary(new File(basePath + slateId, fname));
        if (s != null) {
          return (s);
        }
      }
    }
    return (null);
  }

  /**
   * has results
   */
  public boolean hasResults() {
    File f = new File(basePath + slateId, "results.dat");
    return (f.exists());
  }

  /**
   * list the full paths of any image files, based on filename
   *
   * @return a list of absolute image paths
   */
  public ArrayList listImagePaths() {


    ArrayList l = new ArrayList();
    ArrayList result = new ArrayList();

    List l2 = listSlateFiles(l);

    if (l2 == null) {
      return (result);
    }

    if (l2.size() == 0)
      return (result);

    for (int i = 0; i < l2.size(); i++) {

      String fname = (String) l2.get(i);

      if (fname.contains("image") && !fname.endsWith(".html")) {
        File f = new File(basePath + slateId, fname);
        result.add(f.getAbsolutePath());
      }
    }

    return (result);
  }
}

/*
 * Runs one search against the locale's wiki site and saves each useful page as an HTML file named
 * by its kind and the engine. search() first tries an exact title and then the site search with
 * its "did you mean" suggestion. It then uses the open-search list, or scrapes the mobile search
 * page when that list is empty, and fetches the page of the first hit. Every fetch goes through
 * checkApiResponse, and a result of 0 aborts with -1. The saved pages are recorded as short result
 * codes, and an empty set of codes turns the status into 0.
 */
package com.alnerio.slaterlib;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class WikiSearch extends AbstractSearcher {
	/** "wikipedia" or "wiktionary": the site searched and the suffix of the page names */
	protected String mEngine;
	/**
	 * Set only by tryExactTitle when a separate disambiguation page was saved, and reset at the
	 * start of each search because the instance is reused.
	 */
	private boolean hasDisambiguation = false;

  /**
   * Turns open-search XML into a small HTML page: a bold heading, then one paragraph per Item
   * whose link text comes from Text and target from Url, with Description in italics. An exception
   * anywhere, such as an Item whose Text has no child, returns null, and search then saves no
   * list.
   */
  private String convertXmlToHtml (Context context, String searchResultsXml) {
    String html = null;
    /*
     * Parse the search result XML into the individual 'Item' elements
     */
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      InputSource is = new InputSource();
      is.setCharacterStream(new StringReader(searchResultsXml));
      Document doc = db.parse(is);     
      /*
       * Construct an html document to display the results in
       */
      XmlSerializer serializer = Xml.newSerializer();
      StringWriter writer = new StringWriter();
      serializer.setOutput(writer);
      serializer.startDocument("UTF-8", true);
      serializer.startTag(null, "html");
      serializer.startTag(null, "body");
      serializer.startTag(null, "b");
      serializer.text(context.getString(R.string.title_search_results));
      serializer.endTag(null, "b");    
      NodeList elements = doc.getElementsByTagName("Item");
      for (int i=0; i<elements.getLength(); i++) {
        Node showNode = elements.item(i);
        // Items with no children are skipped.
        if (showNode != null && showNode.getFirstChild() != null) {
          /*
           * Step through each of the Item elements and extract the Text, Description, and Url elements
           */
          NodeList children = showNode.getChildNodes();
          String showText = null;
          String showUrl = null;
          String showDescription = null;
          for (int j=0; j<children.getLength(); j++) {
            Node child = children.item(j);
            String childName = child.getNodeName();
            if (childName.equals("Text")) {
              showText = child.getFirstChild().getNodeValue();
            } else if (childName.equals("Description") && child.getFirstChild() != null) {
              showDescription = child.getFirstChild().getNodeValue();
            } else if (childName.equals("Url")) {
              showUrl = child.getFirstChild().getNodeValue();
              Log.d("SLATER", "Url for wiki: " + showUrl);
            }
          }
          /*
           * For each Item element add a line to the output html with the displayed text, url, and description
           */
          if (showText != null) {
            serializer.startTag(null, "p");   
            if (showUrl != null) {
              serializer.startTag(null, "a");
              serializer.attribute(null, "href", showUrl);      
              serializer.attribute(null, "data-title", "true");  
              serializer.text(showText);        
              serializer.endTag(null, "a");      
            } else {
              serializer.text(showText); 
            }
            serializer.startTag(null, "br");
            serializer.endTag(null, "br");     
            if (showDescription != null) {
              serializer.startTag(null, "i");  
              serializer.attribute(null, "data-summary", "true");   
              serializer.text(showDescription);        
              serializer.endTag(null, "i");
            }
            serializer.endTag(null, "p");             
          }
        }
      }
      serializer.endTag(null, "body"); 
      serializer.endTag(null, "html");   
      serializer.endDocument();
      html = writer.toString(); 
    } catch (Exception e){
      Log.d("SLATER",  "convertXmlToHtml " + e.toString());
    };
    return html;
  }

  /**
   * Removes a tip sentence and renames tags to names no HTML element has, such as "<buttton" and
   * "<innput". Buttons, inputs and the W logo image then no longer render as controls or images.
   * The "Home" and "Random" button labels are also dropped.
   */
  private String sanitizeHtml (Context context, String sourceHtml) {
    String sanitizedHtml = sourceHtml.replace("Tip! Click the \"W\" above to get access to extra features!", "");
  	sanitizedHtml = sanitizedHtml.replace("img alt='W logo'", "immg alt='W logo'");
    sanitizedHtml = sanitizedHtml.replace("<button", "<buttton");
    sanitizedHtml = sanitizedHtml.replace("Home</button>", "</button>");
    sanitizedHtml = sanitizedHtml.replace("Random</button>", "</button>");
    sanitizedHtml = sanitizedHtml.replace("<input", "<innput");
    return sanitizedHtml;
  }
  
  private String toMobileUrl(String engine, String wikiUrl) {
    if (engine.equals("wikipedia")) {
      String[] elements = wikiUrl.split("\\.",2);
      if (elements.length == 2) {
        wikiUrl = elements[0] + ".m." + elements[1];
        Log.d("SLATER", "Mobile output url: " + wikiUrl);
      }
    }
    return wikiUrl;    
  }

	/**
	 * Renders titleToFind and saves it as wikipage_<engine>.html. It returns -1 on a failed fetch
	 * or save, otherwise 1. A page that links to Help:Disambiguation is itself the disambiguation
	 * page. Otherwise the optional "<title>_(disambiguation)" page is looked up, and when it
	 * exists it is saved as wikidisamb_<engine>.html.
	 */
	private int tryExactTitle (String titleToFind, String wikiUrl, Context context) {
    String output;
    
	  output = helper.fetchUrl(wikiUrl + "/w/index.php?action=render&title=" + titleToFind);
	  if (checkApiResponse(output) == 0) {
	    return -1;
	  }
	  // Protocol-relative links are made absolute so they open outside the wiki site.
	  output = output.replaceAll("href=\"//", "href=\"http://");	
	  String outputUrl = toMobileUrl(mEngine, wikiUrl) + "wiki/" + titleToFind;
	  // The base URL is the mobile article address, so relative links in the saved file resolve
	  // against it.
	  output = helper.applyBaseUrl(output, outputUrl);
    if (!saveSearchPage(output, String.format("wikipage_%s.html", mEngine), context)) {
      return -1;
    }
    if (output.contains("title=\"Help:Disambiguation\"")) {
      return 1;
    } else {
      /*
       * Check whether a separate disambiguation page exists for the title. If the 'missing'
       * attribute is not set, then the disambiguation page exists, and it is fetched and saved as well.
       */
      String dName = "_(disambiguation)";
      String disambiguationName = titleToFind + dName;
      output = helper.fetchUrl(wikiUrl + "w/api.php?action=query&prop=info&format=xml&titles=" + disambiguationName);
      if (checkApiResponse(output) == 1) {
        // The info query returns missing="" for a title that does not exist, so its absence means
        // the page exists.
        if (!output.contains("missing=\"\"")) {
          
          output = helper.fetchUrl(wikiUrl + "/w/index.php?action=render&title=" + disambiguationName);
          if (checkApiResponse(output) == 1) {
            output = output.replaceAll("href=\"//", "href=\"http://");
            outputUrl = toMobileUrl(mEngine, wikiUrl) + "wiki/" + disambiguationName;
            output = helper.applyBaseUrl(output, outputUrl);
            if (!saveSearchPage(output, String.format("wikidisamb_%s.html", mEngine), context)) {
              return -1;
            }         
            hasDisambiguation = true;
          }
        }    
      }
      // Problems in the disambiguation lookup other than a failed save still leave the result at
      // 1.
      return 1;
    }
	}

  /**
   * Cuts every block from "<script" to the end of its "</script>" (9 characters) and drops the
   * rest of the page when a closing tag is missing. The scan stops when indexOf returns 0 or -1.
   */
  private String stripScripts (String inputHtml) {
    int pos = 0;
    StringBuilder buffer = new StringBuilder();
    while (true) {      
      int index = inputHtml.indexOf("<script", pos);
      if (index <= 0) {
        break;
      }
      buffer.append(inputHtml.substring(pos,index));
      int end = inputHtml.indexOf("</script>", index);
      pos = end < 0 ? inputHtml.length() : end + 9;
    }
    buffer.append(inputHtml.substring(pos,inputHtml.length()));
    String stripped = buffer.toString();
    // Every ampersand is escaped so the page can be parsed as XML in getFirstNormalSearch; search
    // undoes this with a replace of "&amp;" before saving.
    String ampRemoved = stripped.replaceAll("&", "&amp;");
    return ampRemoved;
  }

	/**
	 * Writes through the inherited writeResultsFile and returns its success flag.
	 */
	public boolean saveSearchPage(String fileData, String fileName, Context context) {
	  if (!fileName.equals(String.format("wikisearch_%s.html", mEngine))) {
	  }
    return writeResultsFile(fileData, fileName, context);	  
  }

  /*
   * (non-Javadoc)
   * @see com.alnerio.slaterlib.AbstractSearcher#search(java.lang.String, android.content.Context)
   * 
   * Status Codes: -1 = fatal error (site not reachable, no data), 0 = non fatal error (data downloaded but maybe not of great quality)
   */
  @Override
  public int search (String inputSearch, Context context) {
    // Status is -1 for a fatal failure, 0 when nothing useful was saved, otherwise 1;
    // tryExactTitle results overwrite it.
    int status = 1;
    Locale currentLocale = context.getResources().getConfiguration().locale;
    String selectedLanguage = currentLocale.getISO3Language();
    // Reset so a disambiguation found by an earlier search on this instance is not reported again.
    hasDisambiguation = false;
    /*
     * Map the ISO3 language code of the locale onto the two-letter language prefix of the wiki site
     */
    String wikiUrl = "http://en.";
    if (selectedLanguage.equalsIgnoreCase("NLD")) {
      wikiUrl = "http://nl.";
    } else if (selectedLanguage.equalsIgnoreCase("FRA")) {
      wikiUrl = "http://fr.";
    } else if (selectedLanguage.equalsIgnoreCase("ITA")) {
      wikiUrl = "http://it.";
    } else if (selectedLanguage.equalsIgnoreCase("POL")) {
      wikiUrl = "http://pl.";
    } else if (selectedLanguage.equalsIgnoreCase("DEU")) {
      wikiUrl = "http://de.";
    } else if (selectedLanguage.equalsIgnoreCase("POR")) {
      wikiUrl = "http://pt.";
    } else if (selectedLanguage.equalsIgnoreCase("RUS")) {
      wikiUrl = "http://ru.";
    } else if (selectedLanguage.equalsIgnoreCase("JPN")) {
      wikiUrl = "http://ja.";
    } else if (selectedLanguage.equalsIgnoreCase("KOR")) {
      wikiUrl = "http://ko.";
    } else if (selectedLanguage.equalsIgnoreCase("ZHO")) {
      wikiUrl = "http://zh.";
    }
    wikiUrl += (mEngine + ".org/");
    /*
     * Zero the flags that keep track of 'pages saved', these are used to figure out if any useful data has been found after all possible operations
     */
    int didYouMeanSave = 0;
    int matchingPage = 0;	
    int specialPage = 0;	
    int specialSearchResult = 0;	
    int openSearchResult = 0;	

    String output;
    String encodedSearch = helper.encodeQuery(inputSearch);
    // Plus signs from the encoder become %20, so "new york" is sent as "new%20york".
    encodedSearch = encodedSearch.replaceAll("\\+", "%20");
    Log.d("SLATER", "Language: " + selectedLanguage + " url = " + wikiUrl + " search = " + encodedSearch);
    
    /*
    * Try an exact title match as the first thing we do
    */
    
    output = helper.fetchUrl(wikiUrl + "w/api.php?action=query&prop=info&format=xml&titles=" + encodedSearch);
    if (checkApiResponse(output) == 0) {
      return -1;
    }
    // An existing title is rendered at once, and matchingPage stops later branches from calling
    // tryExactTitle again and overwriting wikipage_.
    if (!output.contains("missing=\"\"")) {
      status = tryExactTitle(encodedSearch, wikiUrl, context);
      if (status == -1) {
        return status;
      }
      matchingPage = 1;
    }

    /*
    * Get the normal Wikipedia search results
    */
    
    output = helper.fetchUrl(wikiUrl + "/w/index.php?title=Special%3ASearch&search=" + encodedSearch);	
    if (checkApiResponse(output) == 0) {
      return -1;
    }
    /*
    * Try a 'did you mean'
    */
    String didYouMean = getDidYouMeanString(context, output, encodedSearch.length());
    if (didYouMean != null) {
      didYouMean = helper.encodeQuery(didYouMean);
      // Turns a percent-encoded plus "%2B" into "%20" so the suggestion uses the same space
      // encoding as the main query.
      didYouMean = didYouMean.replaceAll("2B", "20");
      output = helper.fetchUrl(wikiUrl + "w/api.php?action=query&prop=info&format=xml&titles=" + didYouMean);
      if (checkApiResponse(output) == 0) {
        return -1;
      }
      if (!output.contains("missing=\"\"")) {
        output = helper.fetchUrl(wikiUrl + "/w/index.php?action=render&title=" + didYouMean);
        if (checkApiResponse(output) == 0) {
          return -1;
        }
        output = output.replaceAll("href=\"//", "href=\"http://");
        String outputUrl = toMobileUrl(mEngine, wikiUrl) + "wiki/" + didYouMean;
        output = helper.applyBaseUrl(output, outputUrl);
        if (!saveSearchPage(output, String.format("wikididyoumean_%s.html", mEngine), context)) {
          return -1;
        }
        didYouMeanSave = 1;
      }
   }
    /*
    * Try for a special page result
    */
    output = helper.fetchUrl(wikiUrl + "w/api.php?action=opensearch&limit=10&format=xml&search=" + encodedSearch);
    if (checkApiResponse(output) == 0) {
      return -1;
    }
    String firstResult = getFirstSearch(output);
	  // null means the open-search XML could not be parsed and "SF" means it held no Text element;
	  // either way the mobile search page is scraped instead.
	  if (firstResult == null || firstResult.equalsIgnoreCase("SF")) {
	  	/*
	  	 * The searchfails flag is set, and the return data is of no further use, so try scraping it from the normal search results
	  	 */
	    output = helper.fetchUrl(toMobileUrl(mEngine, wikiUrl) + "wiki?search=" + encodedSearch);
	    if (checkApiResponse(output) == 0) {
	      return -1;
	    }
	    // Scripts are removed and ampersands escaped before XML parsing.
	    output = stripScripts(output);
	    firstResult = getFirstNormalSearch(output);
	  	if (firstResult != null && !firstResult.equalsIgnoreCase("SF")) {
	  		// Reverses the ampersand escaping from stripScripts.
	  		output = output.replace("&amp;", "&");
	  		output = output.replaceAll("<a href=\"/(?!/)", "<a href=\"" + wikiUrl);
	      String outputUrl = toMobileUrl(mEngine, wikiUrl) + "wiki?search=" + encodedSearch;
	      output = helper.applyBaseUrl(output, outputUrl);
	      if (mEngine.equals("wikipedia")) {
	        output = sanitizeHtml(context, output);
	      }
	      output = output.replaceAll("href=\"//", "href=\"http://");
        saveSearchPage(output, String.format("wikinsearch_%s.html", mEngine), context);
	      specialSearchResult = 1;
	  		// The scraped hit is already in URL form from its href, so it is passed on without
	  		// encoding.
	  		if (matchingPage == 0) {
		      status = tryExactTitle(firstResult, wikiUrl, context);
		      if (status == -1) {
		        return status;
		      }
		      specialPage = 1;
	  		}
	    }
	  } else {
      // The open-search results are saved as a list page. Its first Text entry is encoded before
      // being rendered, since it is a plain title.
      output = convertXmlToHtml(context, output);
      if (output != null) {
        output = output.replaceAll("href=\"//", "href=\"http://");
        saveSearchPage(output, String.format("wikisearch_%s.html", mEngine), context);
        openSearchResult = 1;
      }
      if (matchingPage == 0) {
        status = tryExactTitle(helper.encodeQuery(firstResult), wikiUrl, context);
        if (status == -1) {
            return status;
          }
        specialPage = 1;
      }
    }
    /*
    * Return the result
    */
    resultCodes = "";
    if (didYouMeanSave == 1) {
      resultCodes = resultCodes + "DYM ";
    }
    if (matchingPage == 1) {
      resultCodes = resultCodes + "MP ";
    }
    if (specialPage == 1) {
      resultCodes = resultCodes + "SP ";
    }
    if (specialSearchResult == 1) {
      resultCodes = resultCodes + "SSR ";
    }
    if (openSearchResult == 1) {
      resultCodes = resultCodes + "OSR ";
    }
    if (hasDisambiguation) {
      resultCodes = resultCodes + "DIS ";
    }
    Log.d("SLATER", "resultCodes: " + resultCodes);
    if (resultCodes.length() > 0) {
      try {
        analyticsTracker.trackEvent("Service", "WikiResultPass", mEngine, 0);
      } catch (Exception anError){
      };
    } else {
      try {
        analyticsTracker.trackEvent("Service", "WikiResultFail", mEngine, 0);
      } catch (Exception anError){
      };
      // An error code already set by checkApiResponse is kept; otherwise "NR" is recorded.
      if (errorMessage.equals("")) {
        errorMessage = "NR";
      }
      status = 0;
    }
    return status;
  }
  
  /**
   * Finds the localized "did you mean" text and takes a window starting one character after it,
   * searchLength + 100 characters long. Near the end of the page the window stops 5 characters
   * short of the end. From "...search=Einstien&amp;..." it returns "Einstien", the text between
   * "search=" and "&amp". It returns null when any of these markers is missing.
   */
  public String getDidYouMeanString (Context context, String html, int searchLength) {
    String searchFragment = context.getString(R.string.did_you_mean_wiki_search);
    int index = html.indexOf(searchFragment);
    if (index == -1) {
      return null;
    }
    int startIndex = index + searchFragment.length() + 1;
    int endIndex = startIndex + searchLength + 100;
    if (endIndex > html.length()) {
      endIndex  = html.length() - 5;
    }
    html = html.substring(startIndex, endIndex);
    if (html == null) {
      return null;
    }
    index = html.indexOf("search=");
    if (index == -1) {
      return null;
    }
    html = html.substring(index + 7);    
    if (html == null) {
      return null;
    }
    index = html.indexOf("&amp");
    if (index == -1) {
      return null;
    }
    html = html.substring(0, index);
    if (html == null) {
      return null;
    }
    Log.d("SLATER", "getDidYouMeanString: " + html);
    return html;
  }
  
  /**
   * Returns the helper's verdict (0 means failure) and copies its error code into errorMessage. A
   * body containing an API "<error code=" is logged and marked "AP" but still returns 1, so
   * callers continue.
   */
  public int checkApiResponse (String status) {
    int result = 1;
    result = helper.checkResponse(status, analyticsTracker, "WikiNetFail");
    errorMessage = helper.getErrorCode();
    if (result == 1) {
      if (status.contains("<error code=")) {
        Log.d("SLATER", "Wiki Check: api failure: " + status);
        try {
          analyticsTracker.trackEvent("Service", "WikiNetFail", "api", 0);
        } catch (Exception anError){
        };
        errorMessage = "AP";
      }
    }
    return result;
  }
  
  /**
   * Parses open-search XML and returns the value of the first Text element. It returns "SF" when
   * there is none, and null when parsing throws, for example on a non-XML body.
   */
  public String getFirstSearch (String data) {
    String first = null;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      InputSource is = new InputSource();
      is.setCharacterStream(new StringReader(data));
      Document doc = db.parse(is);
  
      NodeList nl = doc.getElementsByTagName("Text");
      if (nl.getLength() > 0) {
        Node section = nl.item(0);
        first = section.getFirstChild().getNodeValue();
        Log.d("SLATER", "getFirstSearch result = " + first);
      } else {
        Log.d("SLATER", "getFirstSearch no result");
        first = "SF";
      }
    } catch (Exception e){
      Log.d("SLATER", "getFirstSearch " + e.toString());
    }; 
    return first;
  }

  /**
   * Pages without "mw-search-results" give null. Otherwise the page is parsed as XML and the first
   * div whose class contains "mw-search-result-heading" is found, and its first child's href is
   * taken. It returns "SF" when no heading with a link is found; a parse error leaves null.
   */
  public String getFirstNormalSearch (String html) {
    String first = null;
    if (html.contains("mw-search-results")) {
      try {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(html));
        Document doc = db.parse(is);
        NodeList nl = doc.getElementsByTagName("div");
        for (int i=0; i<nl.getLength(); i++) {
          Node node = nl.item(i);
          if (node.hasAttributes()) {
            NamedNodeMap attributeMap = node.getAttributes();
            if (attributeMap != null) {
              if (attributeMap.getNamedItem("class") != null) {
                String divClass =  attributeMap.getNamedItem("class").getNodeValue();
                if (divClass.contains("mw-search-result-heading")) {
                  Node childNode = node.getFirstChild();
                  if (childNode.hasAttributes()) {
                    attributeMap = childNode.getAttributes();
                    if (attributeMap != null) {
                      if (attributeMap.getNamedItem("href") != null) {
                        first = attributeMap.getNamedItem("href").getNodeValue();
                        // The split keeps at most three pieces, so "/wiki/Foo_bar" gives "",
                        // "wiki", "Foo_bar" and the last piece, "Foo_bar", becomes the title.
                        String[] elements = first.split("/",3);
                        if (elements.length > 0) {
                          first = elements[elements.length - 1];
                          break;                          
                        }
                      }
                    }
                  }
                }
              }              
            }            
          }
        }
        if (first != null) {
          Log.d("SLATER", "getFirstNormalSearch result = " + first);
        } else {
          Log.d("SLATER", "getFirstNormalSearch no result");
          first = "SF";            
        }
      } catch (Exception e){
        Log.d("SLATER", "getFirstNormalSearch " + e.toString());
      }
    }
    return first;
  }
}

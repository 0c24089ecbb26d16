/*
 * Runs a product search against the Amazon Product Advertising XML service and turns the reply
 * into local HTML pages. search picks an endpoint and an associate tag from the device locale and
 * builds a parameter map. buildSignedUrl then adds the access key and timestamp, sorts and encodes
 * the parameters, and signs them with the HMAC-SHA256 Mac prepared in the constructor. The fetched
 * XML is checked by validateResponse; parseItemsToHtml renders every Item into a listing page, and
 * saveFirstProductPage renders the first Item in more detail. Both renderers download images into
 * the search folder and share the imageCount numbering, and search reports which pages were
 * written through resultCodes.
 */
package com.alnerio.slaterlib;

import android.content.Context;

import com.alnerio.slaterlib.utils.Base64Amazon;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Each call to search overwrites host, imageCount and firstResultWritten, so one instance handles
 * one search at a time.
 */
public class AmazonSearch extends AbstractSearcher {

	/**
	 * Sent as the AWSAccessKeyId parameter of every request; the matching secret below keys the
	 * HMAC that signs it.
	 */
	private static final String AWS_ACCESS_KEY_ID = "YOUR_AWS_ACCESS_KEY_ID";
    private static final String AWS_SECRET_KEY = "YOUR_AWS_SECRET_KEY";
    /**
     * Default host, used when the locale maps to no listed country or the locale lookup throws.
     */
    private static final String END_POINT = "ecs.amazonaws.com";
    /**
     * Set by search before buildSignedUrl runs; the same value goes both into the string to sign
     * and into the request URL, so the two always agree.
     */
    private String host = END_POINT;
    /**
     * Running number for downloaded image files (imageamazon0.jpg, imageamazon1.jpg, ...), reset
     * to zero at the start of each search and shared by both page builders.
     */
    private int imageCount = 0;
    /**
     * Set only after saveFirstProductPage finishes its save without an exception; search turns it
     * into the "FR " result code.
     */
    private boolean firstResultWritten;
    
    /**
     * Built once from the secret key and reused for every signature.
     */
    private SecretKeySpec secretKeySpec = null;
    /**
     * HMAC-SHA256 engine shared by all sign calls; doFinal resets it after each signature, so no
     * re-init is needed between requests.
     */
    private Mac mac = null;
	
	/**
	 * Prepares the signing engine in three dependent steps: key bytes, Mac instance, then init
	 * with that key. Each step's exception is swallowed, so a failure here surfaces only later
	 * when sign is called.
	 */
	public AmazonSearch() {
		this.dataSource = null;
		
        // The secret's UTF-8 bytes are used directly as the HMAC-SHA256 key.
        try {
            byte[] secretyKeyBytes = AWS_SECRET_KEY.getBytes("UTF-8");
            secretKeySpec =  new SecretKeySpec(secretyKeyBytes, "HmacSHA256");
        } catch (UnsupportedEncodingException e) {}

        try {
            mac = Mac.getInstance("HmacSHA256");
        } catch (NoSuchAlgorithmException e) {}

        // init must come after both the key spec and the Mac exist; it binds the key for all later
        // doFinal calls.
        try {
            mac.init(secretKeySpec);
        } catch (InvalidKeyException e) {}
	}
	
    /**
     * Maps the locale's three-letter ISO country to a regional service host, for example "FRA"
     * gives ecs.amazonaws.fr. Any other country, a null code or an exception leaves the .com
     * default.
     */
    private String getEndpoint(Context context) {
    	String endPoint = END_POINT;
		try {
			// getISO3Country can throw MissingResourceException for an unknown country; the catch
			// below then keeps the endpoint chosen so far.
			String countryCode = context.getResources().getConfiguration().locale.getISO3Country();
			if (countryCode == null)
				return endPoint;
			else if (countryCode.equalsIgnoreCase("GBR"))
				endPoint = "ecs.amazonaws.co.uk";
			else if (countryCode.equalsIgnoreCase("FRA"))
				endPoint = "ecs.amazonaws.fr";
			else if (countryCode.equalsIgnoreCase("DEU"))
				endPoint = "ecs.amazonaws.de";
			else if (countryCode.equalsIgnoreCase("JPN"))
				endPoint = "ecs.amazonaws.jp";
			else if (countryCode.equalsIgnoreCase("USA"))
				endPoint = "ecs.amazonaws.com";
			else if (countryCode.equalsIgnoreCase("CAN"))
				endPoint = "ecs.amazonaws.ca";
		} catch (Exception e) {}
		// Reached both after a match and after an exception; in the second case endPoint still
		// holds END_POINT.
		return endPoint;
    }
    
    /**
     * Parses the service XML and builds one listing page with a block per Item. It returns null
     * when IsValid is missing or not "True", when there are no Item elements, or when any
     * exception occurs during parsing or rendering. An element with no text child makes
     * getFirstChild return null, and that exception discards the whole page.
     */
    private String parseItemsToHtml(Context context, String file)
    {
    	StringBuilder sbTop = new StringBuilder();
    	// Images are saved as absolute paths under the slate root plus the inherited searchFolder,
    	// and the HTML refers to those same paths.
    	String basePath = SlaterMain.getSlatesRootPath(context) + searchFolder + "/";
    	String htmlFile = null;
		try {			
			// The response body is parsed from a string in memory; a malformed body throws and the
			// catch at the end returns null.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(file)));
			// Only the first IsValid in document order is checked; its text must be exactly
			// "True", case included.
			Node nIsValid = doc.getElementsByTagName("IsValid").item(0);
			if (nIsValid == null)
				return htmlFile;
			else if (!nIsValid.getFirstChild().getNodeValue().equals("True"))
				return htmlFile;
			
			// Get the item list
			NodeList nl = doc.getElementsByTagName("Item");
			// Returning here leaves no listing page; search then records no "PS " code.
			if (nl.getLength() == 0)
				return htmlFile;
			
			// Opened before the loop and closed after it, so the page is complete only when every
			// item renders without an exception.
			sbTop.append("<html><body>");
			
			// Get details for each item
			for (int index=0; index<nl.getLength(); index++) {
				// Reset for each item so no value carries over from the previous product; a null
				// value means that section is left out of the output.
				String link = null;
				String imageUrl = null;
				String lowest = null;
        		String offersLink = null;
        		String reviewsLink = null;
    			String authorName = null;
    			String creatorName = null;
    			String directorName = null;
    			String artistName = null;
    			String platformName = null;
    			String modelName = null;
    			String brandName = null;
    			String title = null;
    			String bindingName = null;
    			String releaseDate = null;
    			String contentDescription = null;
        		
				Node item = nl.item(index);
				if (item != null) {
					// Items with no children are skipped entirely, so they get neither a block nor
					// a first-product page. For index 0 the detailed page is built before this
					// item's own image is downloaded, so the first-product images take the lowest
					// image numbers.
					if (item.hasChildNodes()) {
						// Save the first product as its own page (amazonfirst.html)
						if (index == 0)
							saveFirstProductPage(item, context);
						
			            NodeList items = item.getChildNodes();
			            for (int counter2=0; counter2<items.getLength(); counter2++) {
			            	Node it = items.item(counter2);
			            	String tag = it.getNodeName();
			        		if (tag.equals("ASIN")) {
			        			it.getFirstChild().getNodeValue();
			        		}
			        		else if (tag.equals("DetailPageURL")) {
			        			// The product page URL links the title and the closing Details
			        			// link.
			        			link = it.getFirstChild().getNodeValue();
			        		}
			        		else if (tag.equals("ItemLinks")) {
			        			// Each ItemLink is matched by a substring of its Description; the
			        			// URL is used only when both Description and URL are present.
			        			NodeList childList = it.getChildNodes();
			        			for (int i=0; i<childList.getLength(); i++) {
			        				NodeList childList2 = childList.item(i).getChildNodes();
			        				String description = null;
			        				String urlLink = null;
			        				for (int j=0; j<childList2.getLength(); j++) {
			        					if (childList2.item(j).getNodeName().equals("Description"))
			        						description = childList2.item(j).getFirstChild().getNodeValue();
			        					else if (childList2.item(j).getNodeName().equals("URL"))
			        						urlLink = childList2.item(j).getFirstChild().getNodeValue();
			        				}
			        				// A description containing both phrases counts as a reviews
			        				// link, because that test comes first.
			        				if (description != null && urlLink != null) {
			        					if (description.contains("All Customer Reviews"))
			        						reviewsLink = urlLink;
			        					else if (description.contains("All Offers"))
			        						offersLink = urlLink;
			        				}
			        			}
			        		}
			        		else if (tag.equals("MediumImage")) {
			        			// When several URL children exist, the last one wins.
			        			NodeList childList = it.getChildNodes();
			        			for (int i=0; i<childList.getLength(); i++) {
			        				if (childList.item(i).getNodeName().equals("URL"))
			        					imageUrl = childList.item(i).getFirstChild().getNodeValue();
			        			}
			        		}
			        		else if (tag.equals("OfferSummary")) {
			        			// Takes the first of LowestNewPrice or LowestUsedPrice in document
			        			// order that has a FormattedPrice, prefixed with the localized
			        			// label. For example, a used price of "$5.00" listed first becomes
			        			// "<used label> $5.00".
			        			NodeList childList = it.getChildNodes();
			        			for (int i=0; i<childList.getLength(); i++) {
			        				// Only the first FormattedPrice is taken, and the break after
			        				// the inner loop stops the search once a price is found.
			        				if (childList.item(i).getNodeName().equals("LowestNewPrice") || childList.item(i).getNodeName().equals("LowestUsedPrice")) {
				        				NodeList childList2 = childList.item(i).getChildNodes();
			        					for (int j=0; j<childList2.getLength(); j++) {
				        					if (childList2.item(j).getNodeName().equals("FormattedPrice")) {
				        						String cond = "";
				        						if (childList.item(i).getNodeName().equals("LowestNewPrice"))
				        							cond = context.getString(R.string.new_price) + " ";
				        						else
				        							cond = context.getString(R.string.used) + " ";
				        						lowest = cond + childList2.item(j).getFirstChild().getNodeValue();
				        						break;
				        					}
			        					}
			        					if (lowest != null)
			        						break;
			        				}
			        			}
			        		}
			        		else if (tag.equals("ItemAttributes")) {
			        			// Title, Director, Binding, Artist, platform, model and release
			        			// date keep the last value seen; Author and Creator keep the
			        			// first.
			        			NodeList childList = it.getChildNodes();
			        			for (int i=0; i<childList.getLength(); i++) {
			        				if (childList.item(i).getNodeName().equals("Title"))
			        					title = childList.item(i).getFirstChild().getNodeValue();
			        				else if (childList.item(i).getNodeName().equals("Model") || childList.item(i).getNodeName().equals("PartNumber") ||
			        						childList.item(i).getNodeName().equals("MPN"))
			        					modelName = childList.item(i).getFirstChild().getNodeValue();
			        				else if (childList.item(i).getNodeName().equals("Manufacturer") || childList.item(i).getNodeName().equals("Publisher") ||
			        						childList.item(i).getNodeName().equals("Label") || childList.item(i).getNodeName().equals("Studio")) {
			        					// Manufacturer, Publisher, Label and Studio fill brandName
			        					// only while it is empty, and a Brand element always
			        					// overwrites it. Brand therefore wins whether it comes
			        					// before or after them.
			        					if (brandName == null)
				        					brandName = childList.item(i).getFirstChild().getNodeValue();
			        				}
			        				else if (childList.item(i).getNodeName().equals("Brand")) {
			        					// Prioritize brand over manufacturer
			        					brandName = childList.item(i).getFirstChild().getNodeValue();
			        				}
			        				else if (childList.item(i).getNodeName().equals("Director"))
			        					directorName = childList.item(i).getFirstChild().getNodeValue();
			        				else if (childList.item(i).getNodeName().equals("Author")) {
			        					// Only the first Author is shown, even when the product
			        					// lists several.
			        					if (authorName == null)
			        						authorName = childList.item(i).getFirstChild().getNodeValue();
			        				}
			        				else if (childList.item(i).getNodeName().equals("Creator")) {
			        					if (creatorName == null)
			        						creatorName = childList.item(i).getFirstChild().getNodeValue();
			        				}
			        				else if (childList.item(i).getNodeName().equals("Binding"))
			        					bindingName = childList.item(i).getFirstChild().getNodeValue();
			        				else if (childList.item(i).getNodeName().equals("Artist"))
			        					artistName = childList.item(i).getFirstChild().getNodeValue();
			        				else if (childList.item(i).getNodeName().equals("HardwarePlatform") || childList.item(i).getNodeName().equals("Platform"))
			        					platformName = childList.item(i).getFirstChild().getNodeValue();
			        				else if (childList.item(i).getNodeName().equals("ReleaseDate"))
			        					releaseDate = childList.item(i).getFirstChild().getNodeValue();
			        			}
			        		}
			        		else if (tag.equals("EditorialReviews")) {
			        			// Find content with 'Product Description' source if available, or just use first present
			        			boolean productDescription = false;
			        			// Among EditorialReview entries, the first Content is kept unless
			        			// a review whose Source contains "Product Description" supplies
			        			// Content after that Source. The loop stops after that review.
			        			NodeList childList = it.getChildNodes();
			        			for (int i=0; i<childList.getLength(); i++) {
			        				if (childList.item(i).getNodeName().equals("EditorialReview")) {
			        					// Described item - look for source and content
			        					NodeList childList2 = childList.item(i).getChildNodes();
				        				for (int j=0; j<childList2.getLength(); j++) {
				        					if (childList2.item(j).getNodeName().equals("Source")) {
				        						String source = childList2.item(j).getFirstChild().getNodeValue();
				        						if (source.contains("Product Description"))
				        							productDescription = true;
				        	        		}
				        					else if (childList2.item(j).getNodeName().equals("Content")) {
				        						// Once productDescription is true, this Content
				        						// replaces any earlier one; otherwise only the first
				        						// Content is stored.
				        						if (productDescription || contentDescription == null) {
				        							// normalize merges adjacent text nodes, so
				        							// getFirstChild returns the whole description
				        							// instead of only its first fragment.
				        							childList2.item(j).normalize();
				        							contentDescription = childList2.item(j).getFirstChild().getNodeValue();
				        						}
				        					}
				        				}
				        				// The flag stays true after it is set, so this break ends
				        				// the scan at the first review that named a Product
				        				// Description source.
				        				if (productDescription)
				        					break;
			        				}
			        			}
			        		}
			            }
			            
						// An item without a title is labelled with its zero-based index, such as
						// "0" for the first item.
						if (title == null)
							title = index + "";
						
						// IMG tags are converted to local absolute links where possible
						sbTop.append("<p>");
						if (link != null)
						{
							sbTop.append("<b>");
							sbTop.append("<a href=\"").append(escapeHtml(link)).append("\" data-title=\"true\">").append(escapeHtml(title)).append("</a>");
							sbTop.append("</b>");
						}
						else
						{
							sbTop.append("<b>");
							sbTop.append(escapeHtml(title));
							sbTop.append("</b>");
						}
						sbTop.append("</p>");
						sbTop.append("<p>");
						sbTop.append("<center>");
						if (imageUrl != null)
						{
							// File names follow the shared counter, so the first-product page's
							// images and the listing images never overwrite each other within one
							// search.
							String imageLocalName = "imageamazon" + imageCount + ".jpg";
							String fileName = basePath + imageLocalName;
							String result = downloadImage(fileName, imageUrl);
							if (result.equals("OK")) {
								sbTop.append("<img src=\"").append(fileName);
								sbTop.append("\">").append("</img>");
								// On the first successful download of a search (the counter still
								// at 0), clearImageCache runs on the folder before the counter
								// advances.
								if (imageCount == 0)
				        			clearImageCache(basePath);
								// The counter advances only on an "OK" download, so a failed
								// download reuses its number for the next image.
								imageCount++;
								sbTop.append("<br />");
								sbTop.append("<br />");
							}
						}
						sbTop.append("</center>");
						// The description is inserted as markup rather than escaped. Only
						// paragraph tags are removed, <BR> is normalized to <br />, and ampersands
						// are rewritten as &amp;.
						if (contentDescription != null) {
							sbTop.append("<div  data-summary=\"true\">");
							String text = contentDescription;
							text = text.replace("<p>","");
							text = text.replace("</p>","");
							text = text.replace("<BR>","<br />");
							text = text.replace("&","&amp;");
							sbTop.append(text);
							sbTop.append("</div>");
							sbTop.append("<br />");
						}
		        		// Attribute names are joined with " - " in a fixed order of author,
		        		// creator, director, artist, platform, model and brand. Brand has no
		        		// trailing separator.
		        		sbTop.append("<FONT COLOR=\"#339900\">");
		        		if (bindingName != null)
		        		{
		        			sbTop.append(escapeHtml(bindingName));
		        			sbTop.append("<br />");
		        		}
		        		if (releaseDate != null)
		        		{
		        			sbTop.append(context.getString(R.string.release_date)).append(": ").append(escapeHtml(releaseDate));
		        			sbTop.append("<br />");
		        		}
						if (authorName != null)
						{
							sbTop.append(escapeHtml(authorName));
							sbTop.append(" - ");
						}
						if (creatorName != null)
						{
							sbTop.append(escapeHtml(creatorName));
							sbTop.append(" - ");
						}
		        		if (directorName != null)
		        		{
		        			sbTop.append(escapeHtml(directorName));
							sbTop.append(" - ");
		        		}
		        		if (artistName != null)
		        		{
		        			sbTop.append(escapeHtml(artistName));
							sbTop.append(" - ");
		        		}
		        		if (platformName != null)
		        		{
		        			sbTop.append(escapeHtml(platformName));
							sbTop.append(" - ");
		        		}
		        		if (modelName != null)
		        		{
		        			sbTop.append(escapeHtml(modelName));
							sbTop.append(" - ");
		        		}
		        		if (brandName != null)
		        		{
		        			sbTop.append(escapeHtml(brandName));
		        		}
		        		sbTop.append("<br />");
		        		sbTop.append("</FONT>");
		        		// Holds at most one price, whichever of new or used was found first.
		        		if (lowest != null)
		        		{
		        			sbTop.append("<FONT COLOR=\"#C11B17\">");
		        			sbTop.append(escapeHtml(lowest));
		        			sbTop.append("</FONT>");
		        			sbTop.append("<br />");
		        		}
		        		// The line break after the links is added only when an offers or reviews
		        		// link was written.
		        		boolean usedLink = false;
		        		if (offersLink != null)
		        		{
		        			sbTop.append("<a href=\"").append(escapeHtml(offersLink)).append("\">").append(context.getString(R.string.offers)).append("</a> ");
							usedLink = true;
		        		}
		        		if (reviewsLink != null)
		        		{
		        			sbTop.append("<a href=\"").append(escapeHtml(reviewsLink)).append("\">").append(context.getString(R.string.reviews)).append("</a> ");
							usedLink = true;
		        		}
		        		if (usedLink)
		        			sbTop.append("<br />");
		        		if (link != null)
		        		{
		        			sbTop.append("<br />");
		    	    	    sbTop.append("<a href=\"").append(escapeHtml(link)).append("\">").append(context.getString(R.string.details)).append("</a> ");
		        		}
		        		sbTop.append("<br />");
						sbTop.append("</p>");
						sbTop.append("<hr size=\"4\" noshade=\"true\"/>");
					}
				}
			}

			// Reached only when every item rendered; any exception above skips it and returns
			// null, discarding the partial page.
			sbTop.append("</body></html>");
		} catch (Exception e) {
			return htmlFile;
		}
		htmlFile = sbTop.toString();
    	return htmlFile;
    }
    
    /**
     * Joins an already-sorted map into key=value pairs separated by &, with keys and values
     * encoded by urlEncode. For example {Keywords="red shoes", Operation="ItemSearch"} gives
     * "Keywords=red%20shoes&Operation=ItemSearch"; an empty map gives "".
     */
    private String buildQueryString(SortedMap<String,String> params) {
        if (params.isEmpty())
            return "";

        StringBuffer sb = new StringBuffer();
        Iterator<Map.Entry<String, String>> pairs = params.entrySet().iterator();

        while (pairs.hasNext()) {
            Map.Entry<String,String> kv = pairs.next();
            // Keys and values must be encoded here, because the signature covers this exact
            // encoded string and the service rebuilds the same string to check it.
            sb.append(urlEncode(kv.getKey())).append("=").append(urlEncode(kv.getValue()));
            if (pairs.hasNext())
                sb.append("&");
        }
        
        return sb.toString();
    }
    
    /**
     * Builds a detailed page for one Item, with every image set, both prices, all text attributes
     * and all editorial reviews. The page is saved as amazonfirst.html. Any exception abandons the
     * page silently and leaves firstResultWritten false.
     */
    private void saveFirstProductPage(Node item, Context context) {
    	String basePath = SlaterMain.getSlatesRootPath(context) + searchFolder + "/";
    	StringBuilder sbTop = new StringBuilder();
	    try {
        	String offersLink = null;
        	String reviewsLink = null;
    		String link = null;
    		String lowestNew = null;
    		String lowestUsed = null;
    		sbTop.append("<html><body>");
			// IMG tags are converted to local absolute links where possible
            ArrayList<String> imageURLs = new ArrayList<String>();
            // sources and contents are parallel lists; entry i of one belongs to entry i of the
            // other when the page is rendered.
            ArrayList<String> sources = new ArrayList<String>();
            ArrayList<String> contents = new ArrayList<String>();
            // Collects "Name: value" lines for the attributes and is appended after the prices,
            // below the images and reviews.
            StringBuilder sbBottom = new StringBuilder();
            NodeList items = item.getChildNodes();
            String title = null;
            for (int counter2=0; counter2<items.getLength(); counter2++) {
            	Node it = items.item(counter2);
            	String tag = it.getNodeName();
        		if (tag.equals("DetailPageURL")) {
        			link = it.getFirstChild().getNodeValue();
        		}
        		else if (tag.equals("ItemLinks")) {
        			NodeList childList = it.getChildNodes();
        			for (int i=0; i<childList.getLength(); i++) {
        				Node child = childList.item(i);
        				NodeList childList2 = child.getChildNodes();
        				String description = null;
        				String urlLink = null;
        				for (int j=0; j<childList2.getLength(); j++) {
        					if (childList2.item(j).getNodeName().equals("Description"))
        						description = childList2.item(j).getFirstChild().getNodeValue();
        					else if (childList2.item(j).getNodeName().equals("URL"))
        						urlLink = childList2.item(j).getFirstChild().getNodeValue();
        				}
        				if (description != null && urlLink != null) {
        					if (description.contains("All Customer Reviews"))
        						reviewsLink = urlLink;
        					else if (description.contains("All Offers"))
        						offersLink = urlLink;
        				}
        			}
        		}
        		else if (tag.equals("ImageSets")) {
        			// Takes one image URL per ImageSet: the first URL of the first MediumImage in
        			// that set.
        			NodeList childList = it.getChildNodes();
        			for (int i=0; i<childList.getLength(); i++) {
        				if (childList.item(i).getNodeName().equals("ImageSet")) {
            				NodeList childList2 = childList.item(i).getChildNodes();
        					for (int j=0; j<childList2.getLength(); j++) {
            					if (childList2.item(j).getNodeName().equals("MediumImage")) {
            						NodeList childList3 = childList2.item(j).getChildNodes();
            						for (int k=0; k<childList3.getLength(); k++) {
                		    			if (childList3.item(k).getNodeName().equals("URL")) {
                		    				String url =  childList3.item(k).getFirstChild().getNodeValue();
                		    				imageURLs.add(url);
                		    				break;
                		    			}
                		    		}
            						// Stops after the first MediumImage so each ImageSet
            						// contributes at most one image.
            						break;
            					}
        					}
        				}
        			}
        		}
        		else if (tag.equals("OfferSummary")) {
        			// Unlike the listing page, this keeps the new and used prices separately, each
        			// with its own localized label.
        			NodeList childList = it.getChildNodes();
        			for (int i=0; i<childList.getLength(); i++) {
        				if (childList.item(i).getNodeName().equals("LowestNewPrice")) {
		    				NodeList childList2 = childList.item(i).getChildNodes();
        					for (int j=0; j<childList2.getLength(); j++) {
	        					if (childList2.item(j).getNodeName().equals("FormattedPrice")) {
	        						lowestNew =  context.getString(R.string.new_price) + " " + childList2.item(j).getFirstChild().getNodeValue();
	        						break;
	        					}
        					}
        				}
        				else if (childList.item(i).getNodeName().equals("LowestUsedPrice")) {
	        				NodeList childList2 = childList.item(i).getChildNodes();
        					for (int j=0; j<childList2.getLength(); j++) {
	        					if (childList2.item(j).getNodeName().equals("FormattedPrice")) {
	        						lowestUsed = context.getString(R.string.used) + " " + childList2.item(j).getFirstChild().getNodeValue();
	        						break;
	        					}
        					}
	        			}					
        			}
        		}
        		else if (tag.equals("ItemAttributes")) {
        			// Every attribute child whose first child has a node value is listed under its
        			// element name. Element-only containers, whose first child is an element with
        			// a null node value, are skipped.
        			NodeList childList = it.getChildNodes();
        			String value;
        			for (int i=0; i<childList.getLength(); i++) {
        				// A child with no children at all makes getFirstChild return null; the
        				// resulting exception abandons the whole page.
        				value = childList.item(i).getFirstChild().getNodeValue();
        				if (value != null)
    					{
	        				sbBottom.append("<b>").append(escapeHtml(childList.item(i).getNodeName())).append(":</b> ");
	        				sbBottom.append(escapeHtml(childList.item(i).getFirstChild().getNodeValue())).append("<br />");
	        				if (childList.item(i).getNodeName().equals("Title"))
	        					title = childList.item(i).getFirstChild().getNodeValue();
    					}
        			}
        		}
        		else if (tag.equals("EditorialReviews")) {
        			NodeList childList = it.getChildNodes();
        			for (int i=0; i<childList.getLength(); i++) {
        				if (childList.item(i).getNodeName().equals("EditorialReview")) {
        					// Described item - look for source and content
        					NodeList childList2 = childList.item(i).getChildNodes();
	        				// The flags detect a review that supplied only a Source or only a
	        				// Content. The unmatched entry is then removed so the two lists stay
	        				// aligned by index.
	        				boolean foundSource = false;
	        				boolean foundContent = false;
	        				for (int j=0; j<childList2.getLength(); j++) {
	        					if (childList2.item(j).getNodeName().equals("Source")) {
		    						sources.add(childList2.item(j).getFirstChild().getNodeValue());
		    						foundSource = true;
		    	        		}
	        					else if (childList2.item(j).getNodeName().equals("Content")) {
	        						childList2.item(j).normalize();
		    						contents.add(childList2.item(j).getFirstChild().getNodeValue());
		    						foundContent = true;
	        					}
	        				}
	        				// Removes the Source just added, because this review had no Content to
	        				// pair with it.
	        				if (foundSource && !foundContent) {
	        					sources.remove(sources.size() - 1);
	        				}
	        				if (!foundSource && foundContent) {
	        					contents.remove(contents.size() - 1);
	        				}
        				}
        			}
        		}
            }
            
			// Unlike the listing page, a missing title falls back to a localized label rather than
			// an index.
			if (title == null)
				title = context.getString(R.string.first_product_result);
			
			sbTop.append("<p>");
			if (link != null)
			{
				sbTop.append("<b>");
				sbTop.append("<a href=\"").append(escapeHtml(link)).append("\">").append(escapeHtml(title)).append("</a>");
				sbTop.append("</b>");
			}
			else
			{
				sbTop.append("<b>");
				sbTop.append(escapeHtml(title));
				sbTop.append("</b>");
			}
			sbTop.append("<br />");
			sbTop.append("<center>");
			// All collected images are downloaded with the same shared counter and cache rule as
			// the listing page. Failed downloads are skipped without a gap in the HTML.
			for (int i=0; i<imageURLs.size(); i++)
			{
				String imageLocalName = "imageamazon" + imageCount + ".jpg";
				String fileName = basePath + imageLocalName;
				String result = downloadImage(fileName, imageURLs.get(i));
				if (result.equals("OK")) {
					sbTop.append("<img src=\"").append(fileName);
					sbTop.append("\">").append("</img>");
					if (imageCount == 0)
	        			clearImageCache(basePath);
					imageCount++;
					sbTop.append("<br />");
					sbTop.append("<br />");
				}
			}
			sbTop.append("</center>");
			// Sources are escaped but contents are appended as markup. The loop relies on both
			// lists having the same length, which the removals above maintain.
			for (int i=0; i<sources.size(); i++) {
				sbTop.append("<i>").append("<b>");
				sbTop.append(escapeHtml(sources.get(i)));
				sbTop.append("</i>").append("</b>");
				sbTop.append("<br />");
				sbTop.append(contents.get(i));
				sbTop.append("<br />");
				sbTop.append("<br />");
			}
    		if (lowestNew != null)
    		{
    			sbTop.append("<FONT COLOR=\"#C11B17\">");
    			sbTop.append(escapeHtml(lowestNew));
    			sbTop.append("</FONT>");
    			sbTop.append("<br />");
    		}
    		if (lowestUsed != null)
    		{
    			sbTop.append("<FONT COLOR=\"#C11B17\">");
    			sbTop.append(escapeHtml(lowestUsed));
    			sbTop.append("</FONT>");
    			sbTop.append("<br />");
    		}
			sbTop.append("<br />");
			if (sbBottom.length() > 0) {
				sbTop.append(sbBottom.toString());
				sbTop.append("<br />");
			}
    		// The offers and reviews links share a single trailing line break, written only when
    		// at least one link exists.
    		boolean usedLink = false;
    		if (offersLink != null)
    		{
    			sbTop.append("<a href=\"").append(escapeHtml(offersLink)).append("\">").append(context.getString(R.string.offers)).append("</a> ");
    			sbTop.append(" ");
				usedLink = true;
    		}
    		if (reviewsLink != null)
    		{
    			sbTop.append("<a href=\"").append(escapeHtml(reviewsLink)).append("\">").append(context.getString(R.string.reviews)).append("</a> ");
    			sbTop.append(" ");
				usedLink = true;
    		}
    		if (usedLink)
    			sbTop.append("<br />");
			sbTop.append("<br />");
    		if (link != null)
    		{
    			sbTop.append("<b>");
        	    sbTop.append("<a href=\"").append(escapeHtml(link)).append("\">").append(context.getString(R.string.details)).append("</a> ");
        	    sbTop.append("</b>");
    		}
			sbTop.append("</p>");

	        sbTop.append("</body></html>");
	        
	        // The page goes through helper.applyBaseUrl with the product detail link before
	        // saving; link may be null here.
	        String htmlString = helper.applyBaseUrl(sbTop.toString(), link);
	        saveResultPage(htmlString, "amazonfirst.html", context);
	        
	        // Set regardless of the boolean saveResultPage returns; only an exception before this
	        // line keeps it false.
	        firstResultWritten = true;
			
	    } catch (Exception eitem) {}
	    
    }
    
    /**
     * Associate tags exist only for GBR, USA and CAN. Any other country, a null code or an
     * exception returns null, and search then leaves the AssociateTag parameter out.
     */
    private String getAssociateTag(Context context) {
		try {
			String countryCode = context.getResources().getConfiguration().locale.getISO3Country();
			if (countryCode == null)
				return null;
			else if (countryCode.equalsIgnoreCase("GBR"))
				return "YOUR_ASSOCIATE_TAG_GB";
			else if (countryCode.equalsIgnoreCase("USA"))
				return "YOUR_ASSOCIATE_TAG_US";
			else if (countryCode.equalsIgnoreCase("CAN"))
				return "YOUR_ASSOCIATE_TAG_CA";
		} catch (Exception e) {}
		return null;
    }
    
    /**
     * Request timestamp in ISO 8601 form at second precision, always in GMT and marked with Z.
     */
    private String getTimestamp() {
        Calendar cal = Calendar.getInstance();
        // Locale.US keeps the digits ASCII whatever the device locale is, since the timestamp is
        // part of the signed string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(cal.getTime());
    }

    /**
     * Signs the canonical request string with the shared HMAC-SHA256 Mac and returns the digest in
     * Base64 as produced by Base64Amazon.encode.
     */
    private String sign(String param) {
        try {
            byte[] bytes = param.getBytes("UTF-8");
            byte[] mb = mac.doFinal(bytes);
            // The Base64 result can contain '+', '/' and '=', which is why buildSignedUrl
            // URL-encodes it before appending.
            return new String(Base64Amazon.encode(mb,false));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 is unsupported!", e);
        }
    }

    /**
     * Percent-encodes in the RFC 3986 style the signature needs. URLEncoder's form encoding is
     * adjusted so that spaces become %20, '*' becomes %2A and '~' stays literal. For example "a
     * b*~" gives "a%20b%2A~".
     */
    private String urlEncode(String value) {
        try {
			value = URLEncoder.encode(value, "UTF-8").replace("+","%20").replace("*", "%2A").replace("%7E","~");
		} catch (UnsupportedEncodingException e) {}
        return value;
    }
	
	@Override
	protected int search(String searchTerm, Context context) {
		// Per-search state is reset first: the first-page flag, then the image counter. Without
		// this, results from a previous search would leak into the new result codes and file
		// numbers.
		firstResultWritten = false;
        Map<String,String> params = new HashMap<String,String>();
        imageCount = 0;
        // Set up for the specific country-related end point
		host = getEndpoint(context);
		// host must be set before buildSignedUrl, which reads it for both the string to sign and
		// the URL.
		String tag = getAssociateTag(context);
        // Add parameters
        params.put("Service", "AWSECommerceService");
        params.put("Version", "2010-11-01");
        params.put("Operation", "ItemSearch");
        params.put("SearchIndex", "All");
        params.put("ResponseGroup", "Medium");
		// Without a tag for this country the request is still sent, just without AssociateTag.
		if (tag != null)
			params.put("AssociateTag", tag);
        // Filter results
        params.put("MerchantId", "All");
        params.put("Condition", "All");
        params.put("Availability", "Available");
        params.put("Keywords", searchTerm);
        // buildSignedUrl adds AWSAccessKeyId and Timestamp into this same map.
        String url = buildSignedUrl(params);
        String result = helper.fetchUrl(url);
        params.clear();
        
		boolean responseValid = false;
		// Any non-zero code from validateResponse allows parsing; a zero leaves the error code
		// that validateResponse stored.
		if (validateResponse(result) != 0) {
		
			String htmlFile = parseItemsToHtml(context, result);
	        if (htmlFile != null) {
	        	responseValid = true;
	        	saveResultPage(htmlFile, "amazonsearch.html", context);
	        }
		}
        
        // Codes are appended with trailing spaces. A search that saved both pages gives "PS FR ".
        // One that saved only the first product page before the listing failed gives "FR ".
        resultCodes = "";
        if (responseValid)
        	resultCodes += "PS ";
        if (firstResultWritten)
        	resultCodes += "FR ";
        boolean resultsOK = false;
        // When no page was written, "NR" is used only if validateResponse left errorMessage empty,
        // so an earlier failure code is kept.
        if (resultCodes.length() > 0)
        	resultsOK = true;
        else
        	if (errorMessage.equals(""))
        		errorMessage = "NR";
        
        // Log analytics
        if (resultsOK) {
			// Analytics failures are swallowed so they cannot change the search result.
			try {
				analyticsTracker.trackEvent("Service", "AmazonResultPass", null, 0);
			} catch (Exception e) {}
        }
        else {
			try {
				analyticsTracker.trackEvent("Service", "AmazonResultFail", null, 0);
			} catch (Exception e) {}
        }
        
		// Returns 1 when at least one result page was written, otherwise 0.
		return resultsOK ? 1 : 0;
    }
	
	/**
	 * Adds the access key and a fresh timestamp to the caller's map, then copies it into a
	 * TreeMap. The copy sorts keys by natural String order, which for these ASCII names is the
	 * byte order the canonical string requires.
	 */
	public String buildSignedUrl (Map<String,String> map) {
        map.put("AWSAccessKeyId", AWS_ACCESS_KEY_ID);
        map.put("Timestamp", getTimestamp());
        SortedMap<String,String> sortedParamMap = new TreeMap<String,String>(map);
        String canonicalQS = buildQueryString(sortedParamMap);
        // The signed string is the method, host, path and sorted query, separated by newlines.
        // Changing host or path here without matching the URL below breaks signature verification.
        String toSign = "GET" + "\n" + host + "\n" + "/onca/xml" + "\n" + canonicalQS;
        String hmac = sign(toSign);
        String signature = urlEncode(hmac);
        StringBuilder url = new StringBuilder();
        url.append("https://").append(host).append("/onca/xml");
        url.append("?").append(canonicalQS);
        // Signature is appended last, outside the sorted order, because it is not part of the
        // string it signs.
        url.append("&Signature=").append(signature);
        return url.toString();
    }
	
	/**
	 * Delegates to the inherited writeResultsFile and returns its success flag; search ignores
	 * that flag.
	 */
	public boolean saveResultPage(String html, String fileName, Context context) {
		return writeResultsFile(html, fileName, context);
	}
	
	/**
	 * Uses helper.checkResponse for the general check and stores helper's error code in
	 * errorMessage. A response that passes with code 1 but carries IsValid False is then
	 * downgraded to 0 with error "AP".
	 */
	public int validateResponse(String result) {
		int code = helper.checkResponse(result, analyticsTracker, "AmazonFail");
		errorMessage = helper.getErrorCode();
		if (code == 1) {
			// Check whether the service reported the request as invalid
			if (result.contains("<IsValid>False</IsValid>")) {
				// Only code 1 is downgraded; any other non-zero code from checkResponse is
				// returned unchanged.
				code = 0;
				errorMessage = "AP";
				try {
					analyticsTracker.trackEvent("Service", "AmazonFail", "api", 0);
				} catch (Exception e1) {}
			}
		}
		return code;
	}
	
}

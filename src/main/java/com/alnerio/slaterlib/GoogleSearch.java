/*
 * Runs a web search through a chain of fallbacks and stores each page it gets as an HTML file
 * through the inherited writeResultsFile. search first tries the Ajax JSON API; it tries the
 * Custom JSON API only if that produced nothing, and the plain results page plus a "lucky" page
 * only if both APIs failed. After an API success it also fetches the first result's page.
 * searchType is shared state: each stage sets it before fetching, and checkResponse,
 * parseFirstUrl, buildResultsHtml and getName all read it, so it must be set before those calls.
 * The outcome is reported as 1 or 0, with details in the resultCodes and errorMessage fields.
 */
package com.alnerio.slaterlib;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleSearch extends AbstractSearcher
{
    /** Constructor for Google searcher service.  The current search type is set to null here 
     * but will subsequently be set at search time to one of the search methods described below.
     */
    public GoogleSearch()
    {
        // Until search runs, getName returns "Googlenull", because concatenating a null String
        // yields "null".
        searchType = null;
    }
    
    /** Utility method for building the HTML output for a Google search service.  Results are formatted
     * differently depending on the search method used.
     * 
     * @param c
     * @param response
     * @param searchType
     * @return String
     */
    private String buildResultsHtml(Context c, String response, String searchType)
    {
        String html = null;
        // searchType must not be null: equals is called outside the try, so a null throws to the
        // caller. Any value other than "Custom" is read with the Ajax field names.
        boolean CustomSearch = searchType.equals("Custom");
        try
        {
            StringBuilder sb = new StringBuilder();
            
            sb.append("<html><body>");

            // For example, a Custom item is read from "items" using link, displayLink, htmlSnippet
            // and htmlTitle, while an Ajax item is read from "results" using url, visibleUrl,
            // content and title.
            String urlField = ((CustomSearch ? "link" : "url"));
            String domainField = (CustomSearch ? "displayLink" : "visibleUrl");
            String textField = CustomSearch ? "htmlSnippet" : "content";
            String titleField = CustomSearch ? "htmlTitle" : "title";
            String resultsArray = (CustomSearch ? "items" : "results");

            // Malformed JSON, or a required key that is missing or of the wrong type, throws into
            // the empty catch below, so the method returns null rather than a partial page.
            JSONObject json = new JSONObject(response);
            
            if (json != null)
            {
                JSONObject jsonData = null;
                JSONArray results = null;
                
                // Ajax and Custom versions have different nesting.
                if (!CustomSearch)
                {
                    // The Ajax layout nests the array under responseData; the Custom layout keeps
                    // it at the top level.
                    jsonData = json.getJSONObject("responseData");
                    if (jsonData == null)
                        return null;
                    if (!jsonData.has(resultsArray))
                        return null;
                    results = jsonData.getJSONArray(resultsArray);
                }
                else
                {
                    if (!json.has(resultsArray))
                        return null;
                    results = json.getJSONArray(resultsArray);
                }
                    
                if (results != null)
                {
                    for (int i=0; i<results.length(); i++)
                    {
                        // One unusable entry ends the whole build with null, even when earlier
                        // entries were fine.
                        JSONObject result = results.getJSONObject(i);
                        if (result == null)
                            return null;

                        // Every field is optional; an absent one stays null and its markup is
                        // simply left out.
                        String resultTitle = null, resultText = null, resultUrl = null, resultDomain = null;
                        
                        if (result.has(titleField))
                            resultTitle = result.getString(titleField);
                        if (result.has(textField))
                            resultText = result.getString(textField);
                        if (result.has(urlField))
                            resultUrl = result.getString(urlField);
                        if (result.has(domainField))
                            resultDomain = result.getString(domainField);
                        if (resultUrl != null && !resultUrl.regionMatches(true, 0, "http://", 0, 7)
                                && !resultUrl.regionMatches(true, 0, "https://", 0, 8))
                            resultUrl = null;
                        
                        // An entry without a title is skipped entirely, even if it has a URL and
                        // text.
                        if (resultTitle != null)
                        {
                            sb.append("<p>");
                            if (resultUrl != null)
                            {
                                sb.append("<a href=\"");
                                sb.append(TextUtils.htmlEncode(resultUrl));
                                // The URL is HTML-encoded because it sits inside an attribute, but
                                // the title and snippet are inserted unencoded, so any markup they
                                // carry is rendered.
                                sb.append("\" data-title=\"true\">").append(resultTitle);
                                sb.append("</a>");
                            }
                            else
                            {
                                sb.append("<div data-title=\"true\">");
                                sb.append(resultTitle);
                                sb.append("</div>");
                            }
                            
                            sb.append("<br />");

                            if (resultText != null)
                            {
                                sb.append("<div data-summary=\"true\">");
                                sb.append(resultText);
                                sb.append("</div>");
                            }

                            if (resultDomain != null)
                            {
                                sb.append("<FONT COLOR=\"#339900\">");
                                sb.append(TextUtils.htmlEncode(resultDomain));
                                sb.append("</FONT>");
                            }
                            sb.append("</p>");
                        }
                    }               
                    // The footer is added after the loop even if no entry was rendered, so an
                    // empty array still yields a non-null page containing only the footer.
                    sb.append("<br />");
                    sb.append(c.getString(R.string.results_from)+" ");
                    sb.append("<a href=\"");
                    // The footer links to the country domain chosen from the current locale.
                    sb.append(getGoogleDomain(c));
                    sb.append("\">").append(c.getString(R.string.type_google));
                    sb.append("</a>").append("</body></html>");
                    
                    html = sb.toString();
                }
            }
        }
        catch (Exception e) 
        {
        }        
        
        return html;
    }
    
    
    /**
     * Construct the Google domain string to match the country of the user locale by default.
     * .com will be used if the ISO country cannot be found.
     */
    private String getGoogleDomain(Context context)
    {
        // Maps the locale's three-letter ISO country code to a country domain that ends in "/", so
        // callers can append "search?" directly. For example, GBR gives google.co.uk; an unlisted
        // country such as BRA, a locale without a country, or a lookup that throws all give
        // google.com.
        String langCode = null;

        try
        {
            langCode = context.getResources().getConfiguration().locale.getISO3Country();
        }
        catch (Exception e)
        {
            return "http://www.google.com/";
        }


        if (langCode == null)
            return "http://www.google.com/";
        if (langCode.equalsIgnoreCase("NLD"))
            return "http://www.google.nl/";
        else if (langCode.equalsIgnoreCase("GBR"))
            return "http://www.google.co.uk/";
        else if (langCode.equalsIgnoreCase("FRA"))
            return "http://www.google.fr/";
        else if (langCode.equalsIgnoreCase("ITA"))
            return "http://www.google.it/";
        else if (langCode.equalsIgnoreCase("POL"))
            return "http://www.google.pl/";
        else if (langCode.equalsIgnoreCase("DEU"))
            return "http://www.google.de/";
        else if (langCode.equalsIgnoreCase("PRT"))
            return "http://www.google.pt/";
        else if (langCode.equalsIgnoreCase("RUS"))
            return "http://www.google.ru/";
        else if (langCode.equalsIgnoreCase("JPN"))
            return "http://www.google.co.jp/";
        else if (langCode.equalsIgnoreCase("KOR"))
            return "http://www.google.kr/";
        else if (langCode.equalsIgnoreCase("CHN"))
            return "http://www.google.cn/";
        else if (langCode.equalsIgnoreCase("IND"))
            return "http://www.google.co.in/";
        else if (langCode.equalsIgnoreCase("USA"))
            return "http://www.google.com/";
        else if (langCode.equalsIgnoreCase("TWN"))
            return "http://www.google.com.tw/";
        else if (langCode.equalsIgnoreCase("ESP"))
            return "http://www.google.es/";
        else if (langCode.equalsIgnoreCase("CAN"))
            return "http://www.google.ca/";
        else if (langCode.equalsIgnoreCase("AUS"))
            return "http://www.google.com.au/";
        else if (langCode.equalsIgnoreCase("NZL"))
            return "http://www.google.com.nz/";
        else
            return "http://www.google.com/";
    }


    /** Main search method.
     * 
     * Here we attempt to perform the search in the following order:
     * - Ajax (maximum of 8 results)
     * - Custom (maximum of 10 results)
     * - Google (normal search page)
     * - Google lucky (HTML only) 
     * - Request the first URL and retrieve result
     * 
     * @param query
     * @param context
     * @return int (1 for success, 0 for failure)
     */
    @Override
    protected int search(final String query, Context context)
    {
        // One builder is reused for every request URL and is cleared with setLength(0) right after
        // each fetch.
        StringBuilder sb = new StringBuilder();
        int success = 0;
        // Each flag becomes 1 when its stage saves a page. The flags decide which later stages run
        // and which codes go into resultCodes.
        int searchAjax = 0, searchBackfill = 0, searchGoogle = 0,  searchLucky = 0, searchFirst = 0;
        String apiKey = "YOUR_API_KEY";
        String engKey = "YOUR_SEARCH_ENGINE_ID";
        // For example, level 2 gives "off", 0 gives "high", and 1 or any other value gives
        // "medium".
        String safeString = safeSearchLevel == 2 ? "off" : (safeSearchLevel == 0 ? "high" : "medium");        
        String langCode = getLanguageCode(context);
        // The query is encoded once and reused in every URL below.
        String encodedQuery = helper.encodeQuery(query);
        StringBuffer googleUrl = new StringBuffer();
        String firstUrl = null;
           
        // Build the normal Google search URL, used as the base URL of the saved result pages.
        googleUrl.append(getGoogleDomain(context));
        googleUrl.append("search?");
        if (languageSpecific)
        {
            googleUrl.append("&hl=").append(langCode);
            googleUrl.append("&lr=lang_").append(langCode);        
        }
        googleUrl.append("&safe=").append(safeString);
        googleUrl.append("&q=");
        googleUrl.append(encodedQuery);
  
        // Try the Ajax API first.
        searchType = "Ajax";

        // Maximum of 8 results
        String rsz = "8";   
        // The userip parameter is sent only when the helper supplies an address.
        String userIP = helper.getUserIp(); 

        sb.append("https://ajax.googleapis.com/ajax/services/search/web?v=1.0");

        if (userIP != null)
            sb.append("&userip=").append(userIP);
        sb.append("&rsz=").append(rsz);
        sb.append("&safe=").append(safeString);
        if (languageSpecific)
            sb.append("&hl=").append(langCode);
        sb.append("&q=").append(encodedQuery);
                    
        // A stage succeeds only if checkResponse, then parseFirstUrl, then buildResultsHtml all
        // pass. parseFirstUrl can also set errorMessage to "AP" when the response status does not
        // contain 200.
        String response = helper.fetchUrl(sb.toString());
        sb.setLength(0);

        if (checkResponse(response) != 0)
        {
            firstUrl = parseFirstUrl(response, searchType);
            if (firstUrl != null)
            {
                // Now build the HTML output for the response in HTML design/format
                String html = buildResultsHtml(context, response, searchType);
                if (html != null)
                {
                    // success                    
                    searchAjax = 1;
                    // The search URL is applied as base so relative links resolve. Ajax and Custom
                    // both write googlesearchf.html, but Custom runs only after Ajax failed, so at
                    // most one of them writes it.
                    saveResults(helper.applyBaseUrl(html, googleUrl.toString()), "googlesearchf.html", context);
                }
            }
        }
        
        // Now search with the official API if we need to
        if (searchAjax == 0)
        {    
            int backFillPerRequest = 10;
            // searchType is switched before the fetch, so that failures are reported to analytics
            // under "GoogleCustomFail".
            searchType = "Custom";
            
            sb.append("https://www.googleapis.com/customsearch/v1?key=");
            sb.append(apiKey).append("&cx=");
            sb.append(engKey);

            if (userIP != null)                    
                sb.append("&userip=").append(userIP);
            
            if (languageSpecific)
            {
                sb.append("&lr=lang_").append(langCode);
            }
            sb.append("&rsz=").append(backFillPerRequest);
            sb.append("&safe=").append(safeString);
            sb.append("&q=").append(encodedQuery);
               
            response = helper.fetchUrl(sb.toString());
            sb.setLength(0);
    
            if (checkResponse(response) != 0)
            {
                // This overwrites any firstUrl left from the Ajax stage. The first-page stage also
                // needs a success flag, so a URL from a failed stage is never fetched.
                firstUrl = parseFirstUrl(response, searchType);
                if (firstUrl != null)
                {
                    // Now build the HTML output for the response in HTML design/format
                    String html = buildResultsHtml(context, response, searchType);
                    if (html != null)
                    {
                        // success                    
                        searchBackfill = 1;
                        saveResults(helper.applyBaseUrl(html, googleUrl.toString()), "googlesearchf.html", context);
                    }
                }      
            }
        }

        // Try the normal Google search page if neither API worked.
        if (searchAjax == 0 && searchBackfill == 0)
        {
            // This stage runs only when neither API stage saved a page. Its page is saved as
            // fetched rather than rebuilt.
            searchType = "Normal";
            int numResults = 10;
        
            sb.append(getGoogleDomain(context)).append("search?");

            sb.append("&num=").append(numResults);
            if (languageSpecific)
            {
                sb.append("&hl=").append(langCode);
                sb.append("&lr=lang_").append(langCode);        
            }
            sb.append("&safe=").append(safeString);
            sb.append("&q=");
            sb.append(encodedQuery);
                       
            response = helper.fetchUrl(sb.toString());
            sb.setLength(0);
        
            // In this mode, checkResponse also counts a page saying "did not match any documents"
            // as a failure, so no file is saved and the lucky request is skipped.
            if (checkResponse(response) != 0)
            {    
                // success
                searchGoogle = 1;
                saveResults(helper.applyBaseUrl(response, googleUrl.toString()), "googlesearch.html", context);
                                
                // Now search to get the result from I'm feeling lucky
                sb.append(getGoogleDomain(context)).append("search?");

                if (languageSpecific)
                {
                    sb.append("&hl=").append(langCode);
                    sb.append("&lr=lang_").append(langCode);        
                }
                sb.append("&btnI=1");
                sb.append("&safe=").append(safeString);
                sb.append("&q=");
                sb.append(encodedQuery);
                
                // The shorter timeouts are not restored afterwards, so they stay on the helper for
                // any later fetch through it.
                helper.setConnectTimeout(8000); // shorten the connection timeout for lucky
                helper.setReadTimeout(10000); // shorten the read timeout for lucky
                 
                response = helper.fetchUrl(sb.toString());
                sb.setLength(0);
            
                if (checkResponse(response) != 0)
                {
                    // cache this second page
                    searchLucky = 1;
                    // The lucky page is saved as fetched, with no base URL applied.
                    saveResults(response, "googlelucky.html", context);                    
                }
            }
        }

        // If Ajax or Custom succeeded above, we will now visit the first page returned to cache that.
        if ((searchAjax == 1 || searchBackfill == 1)  && firstUrl != null)
        {
            helper.setConnectTimeout(8000); // shorten the connection timeout for first page
            helper.setReadTimeout(10000); // shorten the read timeout for first page
            response = helper.fetchUrl(firstUrl);

            if (checkResponse(response) != 0)
            {
                // success
                searchFirst = 1;
                // The page's own URL is used as base, so its relative links resolve against it.
                saveResults(helper.applyBaseUrl(response, firstUrl), "googlefirst.html", context);
                
            }
        }

        // build description of cache files successfully fetched
        resultCodes = "";
               
        if (searchGoogle == 1)
            resultCodes += "NS ";
        if (searchFirst == 1)
            resultCodes += "FR ";
        if (searchBackfill == 1)
            resultCodes += "CS ";
        if (searchLucky == 1)
            resultCodes += "FL ";
        if (searchAjax == 1)
            resultCodes += "DS ";
        
        // success if any pages were saved
        if (resultCodes.length() > 0)
        {
            // Any saved page counts. For example, a saved normal page alone gives "NS " and
            // success 1, even though the lucky fetch failed.
            success = 1;
            try
            {
                // searchType here is the last stage attempted, such as "Normal". Tracker
                // exceptions are swallowed, so tracking can never change the result.
                analyticsTracker.trackEvent("Service", "GoogleResultPass", searchType, 0);
            }
            catch (Exception ex)
            {
            }
        }
        else
        {
            try
            {
                analyticsTracker.trackEvent("Service", "GoogleResultFail", null, 0);
            } catch (Exception e)
            {
            }

            // Use NR if no other error was set
            if (errorMessage.equals(""))
                errorMessage = "NR";
        }
        
        return success;
    }

    /** Utility method to determine the search language based on the ISO3 code found for the user locale.  
     * 
     * @param context
     * @return String
     */
    
    public String getLanguageCode(Context context)
    {
        // Maps the locale's three-letter ISO 639-2 language code to the code sent as hl and lr.
        // For example, Portuguese ("por") gives "pt-PT" and Chinese ("zho") gives "zh-CN"; an
        // unlisted language such as "swe", or a lookup that throws, gives "en".
        String langCode = null;

        try
        {
            langCode = context.getResources().getConfiguration().locale.getISO3Language();
        }
        catch (Exception e)
        {
            return "en";
        }


        if (langCode == null)
            return "en";
        if (langCode.equalsIgnoreCase("NLD"))
            return "nl";
        else if (langCode.equalsIgnoreCase("FRA"))
            return "fr";
        else if (langCode.equalsIgnoreCase("ITA"))
            return "it";
        else if (langCode.equalsIgnoreCase("POL"))
            return "pl";
        else if (langCode.equalsIgnoreCase("DEU"))
            return "de";
        else if (langCode.equalsIgnoreCase("POR"))
            return "pt-PT";
        else if (langCode.equalsIgnoreCase("RUS"))
            return "ru";
        else if (langCode.equalsIgnoreCase("JPN"))
            return "ja";
        else if (langCode.equalsIgnoreCase("KOR"))
            return "ko";
        else if (langCode.equalsIgnoreCase("ZHO"))
            return "zh-CN";
        else if (langCode.equalsIgnoreCase("TWN"))
            return "zh-CN";
        else if (langCode.equalsIgnoreCase("SPA"))
            return "es";
        else
            return "en";
    }

    /**
     * Utility method to find the first result URL in an Ajax or Custom search response.
     * The JSON layout differs between the two search methods.
     * 
     * @param response
     * @param searchType
     * @return String
     */
    public String parseFirstUrl(String response, String searchType)
    {
        // Uses the same layout switch as buildResultsHtml but reads only the URL field of element
        // 0. It returns null for an empty array, a missing field or any exception, and it does not
        // check the URL scheme, so search fetches whatever URL it finds.
        String firstUrl = null;
        boolean CustomSearch = searchType.equals("Custom");
        
        try
        {
            String urlField = CustomSearch ? "link" : "url";

            String resultsArray = (CustomSearch ? "items" : "results");

            JSONObject json = new JSONObject(response);
            
            if (json != null)
            {
                JSONObject jsonData = null;
                JSONArray results = null;
                if (!CustomSearch)
                {
                    // Ajax only: a status without "200" sets errorMessage to "AP" and logs an
                    // event before returning null. If the tracker throws, the outer catch still
                    // returns null, with errorMessage already set.
                    if (json.has("responseStatus") && !json.getString("responseStatus").contains("200"))
                    {
                        errorMessage = "AP";
                        analyticsTracker.trackEvent("Service", "Google"+this.searchType+"Fail", "api", 0);
                        return null;
                    }
                    
                    jsonData = json.getJSONObject("responseData");
                    if (jsonData == null || !jsonData.has(resultsArray))
                        return null;
                    results = jsonData.getJSONArray(resultsArray);
                }
                else
                {
                    if (!json.has(resultsArray))
                        return null;
                    results = json.getJSONArray(resultsArray);
                }
                    
                if (results != null)
                {
                    if (results.length() > 0)
                    {
                        JSONObject result = results.getJSONObject(0);
                        
                        if (result != null)
                        {
                            if (result.has(urlField))
                                firstUrl = result.getString(urlField);
                        }
                    }
                }
            }
        }
        catch (Exception e) 
        {
        }        
        
        return firstUrl;
    }

    public boolean saveResults(String html, String filename, Context c) 
    {
        // search does not use this boolean; a failed write still leaves that stage's flag set.
        return writeResultsFile(html, filename, c);
    }

    public int checkResponse(String response)
    { 
        // errorMessage is overwritten with the helper's code on every call, so it reflects the
        // most recent fetch. The failure label depends on searchType, which must not be null.
        int success = helper.checkResponse(response,  analyticsTracker, "Google"+searchType+"Fail");
        errorMessage = helper.getErrorCode();
        
        // Special case for the Ajax API: a permission error counts as an API failure.
        if (success == 1)
        {
            // The helper can pass a response that is really an Ajax permission error; this step
            // turns it into failure code "AP".
            if (searchType.equals("Ajax") && response.contains("Your client does not have permission to get URL"))
            {
                try
                {
                    analyticsTracker.trackEvent("Service", "GoogleAjaxFail", "api", 0);
                }
                catch (Exception ex)
                {
                }

                errorMessage = "AP";
                success = 0;
            }
            else if  (searchType.equals("Normal") && response.contains("did not match any documents"))
            {
            	// Special case for Google where the page is returned but it has the message about no results found.
            	success = 0;
            }
        }
        
        return success;
    }
    
    @Override
    public String getName()
    {
        // The name reflects the last stage attempted. For example, after a search that ended on
        // the Custom stage it is "GoogleCustom".
        return "Google" + searchType;
    }
}

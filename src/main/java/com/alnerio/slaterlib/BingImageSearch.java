/*
 * Fetches Bing's JSON image results and builds a page with each result's link, title and any image
 * it saved. It writes that page with its source link and reports IS, plus IM when an image was
 * kept.
 */
package com.alnerio.slaterlib;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches Bing for images of the query: saves bingsearch_image.html, a paragraph a result, and
 * up to six of the images into the slate folder.
 */
public class BingImageSearch extends AbstractSearcher {
	private static final int MAX_IMAGES = 6;

	@Override
	protected int search(String query, Context context) {
		String encodedQuery = helper.encodeQuery(query);
		// Level 2 maps to Off, 0 to Strict, and anything else, including the default 1, to
		// Moderate.
		String adult = safeSearchLevel == 2 ? "Off" : (safeSearchLevel == 0 ? "Strict" : "Moderate");
		String response = helper.fetchUrl("http://api.bing.net/json.aspx?AppId=YOUR_BING_APP_ID&Version=2.2&Sources=Image"
				+ "&Image.Count=" + MAX_IMAGES + "&Adult=" + adult + "&Query=" + encodedQuery);
		if (helper.checkResponse(response, analyticsTracker, "BingFail") == 0) {
			errorMessage = helper.getErrorCode();
			return 0;
		}
		String basePath = SlaterMain.getSlatesRootPath(context) + searchFolder + "/";
		StringBuilder sb = new StringBuilder("<html><body>");
		int results = 0;
		int images = 0;
		try {
			// getJSONObject throws when SearchResponse or Image is missing, which ends in AP; a
			// missing Results array only leaves found null and ends in NR.
			JSONArray found = new JSONObject(response).getJSONObject("SearchResponse").getJSONObject("Image").optJSONArray("Results");
			for (int i = 0; found != null && i < found.length() && i < MAX_IMAGES; i++) {
				JSONObject result = found.getJSONObject(i);
				sb.append("<p><a href=\"").append(escapeHtml(result.optString("Url"))).append("\" data-title=\"true\">");
				sb.append(escapeHtml(result.optString("DisplayUrl"))).append("</a><br />");
				// Numbered by saved images, not by result: if result 0's download fails, result 1
				// saves as imagebing0.jpg.
				String imagePath = basePath + "imagebing" + images + ".jpg";
				if (downloadImage(imagePath, result.optString("MediaUrl")).equals("OK")) {
					sb.append("<img src=\"file://").append(escapeHtml(imagePath)).append("\" /><br />");
					// Cleared right after the first success, when only imagebing0.jpg is in this
					// run's set, so older imagebing files go; a run that saves no image leaves old
					// ones on disk.
					if (images == 0)
						clearImageCache(basePath);
					images++;
				}
				sb.append("<i data-summary=\"true\">").append(escapeHtml(result.optString("Title"))).append("</i></p>");
				// A result counts even without an image, so failed downloads alone never give NR.
				results++;
			}
		} catch (Exception e) {
			errorMessage = "AP";
			return 0;
		}
		sb.append("</body></html>");
		if (results == 0) {
			errorMessage = "NR";
			return 0;
		}
		String html = helper.applyBaseUrl(sb.toString(), "http://www.bing.com/images/search?q=" + encodedQuery);
		if (!writeResultsFile(html, "bingsearch_image.html", context)) {
			errorMessage = "UF";
			return 0;
		}
		resultCodes = "IS " + (images > 0 ? "IM " : "");
		try {
			analyticsTracker.trackEvent("Service", "BingImageResultPass", null, 0);
		} catch (Exception e) {
		}
		return 1;
	}
}

/*
 * Holds the per-run state every searcher shares and the file work they all need. The public search
 * resets that state and stores the slate id as the folder, then calls the subclass's search. That
 * search fetches through helper, fills errorMessage or resultCodes, and writes pages and images
 * into the folder. getTitle and getSummary hand those two strings back afterwards, and this run's
 * images are remembered so clearImageCache can tell them from old ones.
 */
package com.alnerio.slaterlib;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the searchers: keeps the slate folder, the fail reason and the list of pages saved, and
 * writes pages and images into the slate folder.
 */
public abstract class AbstractSearcher implements ISearcher {
	protected SearchHelper helper = new SearchHelper();
	protected GoogleAnalyticsTracker analyticsTracker = GoogleAnalyticsTracker.getInstance();
	/** Why the last search failed (UF, FB, EF, CO, AP, NR), or "" */
	protected String errorMessage = "";
	/** The pages the last search saved, such as "MP DIS " */
	protected String resultCodes = "";
	protected String searchType;
	/** 0 high, 1 medium, 2 off */
	protected int safeSearchLevel = 1;
	protected boolean languageSpecific = false;
	/** The slate id, which names the folder the pages go to */
	protected String searchFolder;
	protected String dataSource;
	/**
	 * File names, not paths, of the images downloaded in the current run; emptied at each public
	 * search.
	 */
	private final Set<String> imagesThisRun = new HashSet<String>();

	/**
	 * Resetting first keeps a failure code or page list from an earlier run of the same instance
	 * out of getTitle and getSummary.
	 */
	@Override
	public int search(String query, Context c, String slateId) {
		searchFolder = slateId;
		errorMessage = "";
		resultCodes = "";
		imagesThisRun.clear();
		return search(query, c);
	}

	/** The searcher's own search; 1 when pages were saved. */
	protected abstract int search(String query, Context context);

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public String getTitle() {
		return errorMessage;
	}

	@Override
	public String getSummary() {
		return resultCodes;
	}

	protected boolean writeResultsFile(String html, String name, Context context) {
		if (html == null) {
			return false;
		}
		try {
			// The slate folder must already exist, since FileOutputStream makes no folders; a
			// missing one makes this return false.
			Writer writer = new OutputStreamWriter(new FileOutputStream(SlaterMain.getSlatesRootPath(context) + searchFolder + "/" + name), "UTF-8");
			writer.write(html);
			writer.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Fetches url into the file path; "OK" when written, else the fail code. */
	protected String downloadImage(String path, String url) {
		if (!helper.fetchToFile(url, path)) {
			return helper.getErrorCode();
		}
		// Recorded only on success, so a failed download's name is never kept from
		// clearImageCache.
		imagesThisRun.add(new File(path).getName());
		return "OK";
	}

	/**
	 * Removes the images an earlier run of this searcher left in the folder (those named like this
	 * run's, such as imageamazon5.jpg beside imageamazon0.jpg), keeping this run's and other
	 * searchers'.
	 */
	protected void clearImageCache(String folder) {
		Set<String> families = new HashSet<String>();
		for (String name : imagesThisRun) {
			families.add(imageFamily(name));
		}
		File[] files = new File(folder).listFiles();
		if (files != null) {
			for (File file : files) {
				if (families.contains(imageFamily(file.getName())) && !imagesThisRun.contains(file.getName())) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Strips trailing digits and the extension: imagebing3.jpg gives imagebing, so all numbered
	 * images of one searcher form one family, while bingsearch_image.html gives bingsearch_image
	 * and is left alone.
	 */
	private static String imageFamily(String name) {
		return name.replaceAll("\\d*\\.\\w+$", "");
	}

	protected String escapeHtml(String text) {
		return TextUtils.htmlEncode(text);
	}
}

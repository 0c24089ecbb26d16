/*
 * Each fetch clears errorCode first and sets it on any failure, so the code read after a call
 * belongs to that call. An instance used for several fetches keeps only the last code.
 */
package com.alnerio.slaterlib;

import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

/**
 * Fetches pages for the searchers through HttpURLConnection (so the JVM's proxy settings apply)
 * and records why a fetch failed: CO no connection, FB an HTTP error status, EF an empty answer,
 * UF any other failure.
 */
class SearchHelper {
	private int connectTimeout = 15000;
	private int readTimeout = 20000;
	private String errorCode = "";

	String encodeQuery(String query) {
		try {
			// If encoding fails, the query is used as it is.
			return URLEncoder.encode(query, "UTF-8");
		} catch (Exception e) {
			return query;
		}
	}

	/** The device's own IPv4 address, or null */
	String getUserIp() {
		try {
			for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(face.getInetAddresses())) {
					// Four address bytes means IPv4; the first non-loopback one found across all
					// interfaces wins.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	void setConnectTimeout(int millis) {
		connectTimeout = millis;
	}

	void setReadTimeout(int millis) {
		readTimeout = millis;
	}

	String getErrorCode() {
		return errorCode;
	}

	/** The page at url, or null with the error code set */
	String fetchUrl(String url) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (!fetch(url, body)) {
			return null;
		}
		try {
			// The body is decoded as UTF-8 whatever charset the server declares.
			return body.toString("UTF-8");
		} catch (Exception e) {
			errorCode = "UF";
			return null;
		}
	}

	boolean fetchToFile(String url, String path) {
		// The whole body is buffered before the file opens, so a failed fetch never creates or
		// truncates the file at path.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (!fetch(url, body)) {
			return false;
		}
		try {
			OutputStream out = new FileOutputStream(path);
			body.writeTo(out);
			out.close();
			return true;
		} catch (Exception e) {
			errorCode = "UF";
			return false;
		}
	}

	private boolean fetch(String url, ByteArrayOutputStream body) {
		errorCode = "";
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			// An error status fails before any body is read.
			if (connection.getResponseCode() >= 400) {
				errorCode = "FB";
				return false;
			}
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			// Stops at the end of the stream, when read returns -1.
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			if (body.size() == 0) {
				errorCode = "EF";
				return false;
			}
			return true;
		} catch (ConnectException | SocketTimeoutException e) {
			errorCode = "CO";
		} catch (Exception e) {
			errorCode = "UF";
		}
		Log.d("SLATER", "fetch failed " + errorCode + ": " + url);
		return false;
	}

	/** 1 for a page, 0 for a failed fetch (tracked as event) */
	int checkResponse(String response, GoogleAnalyticsTracker tracker, String event) {
		// fetchUrl gives null on failure, so a failed fetch reaches the tracker with the helper's
		// error code as label; errors from the tracker are swallowed.
		if (response != null && response.length() > 0) {
			return 1;
		}
		try {
			tracker.trackEvent("Service", event, errorCode, 0);
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Puts the page's source link on the first line, where SharedFileHolder reads it, and makes
	 * the page's site-relative links absolute against it.
	 */
	String applyBaseUrl(String html, String url) {
		if (html == null || url == null) {
			return html;
		}
		String origin = url.replaceFirst("^([a-z]+://[^/]*).*$", "$1");
		return "<!--SLATER_SHARE=" + url + "-->\n" + html.replaceAll("href=\"/(?!/)", "href=\"" + origin + "/");
	}
}

/*
 * Every answer is built from the rows of search-data.tsv with plain word matching, so results and
 * page markup are much smaller than the real services' and do not change between runs; a host or
 * path not handled gets a 404 with no body.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the search engines and image hosts the searchers ask (Wikipedia, Wiktionary,
 * Google, Amazon's product API, Bing images), which can't be reached here: one HTTP server on
 * 127.0.0.1 that the JVM's http.proxyHost/http.proxyPort settings point the app at. It answers by
 * the request's host and path, computing each answer from the query and the small data set in
 * search-data.tsv. Amazon's product API is served over https only, as the real one is: the JVM's
 * https.proxyHost/https.proxyPort settings point at a CONNECT proxy that joins its hosts to an
 * https server with a self-signed certificate, which the JVM's https connections are set to trust.
 * Other https endpoints stay unreached.
 */
public class SearchEngineStandIn {
	/** The https hosts served: Amazon's product API endpoints */
	private static final String[] SECURE_HOSTS = {"ecs.amazonaws.com", "ecs.amazonaws.co.uk", "ecs.amazonaws.fr",
			"ecs.amazonaws.de", "ecs.amazonaws.jp", "ecs.amazonaws.ca"};
	private static SSLContext tls;
	private final HttpServer server;
	private final HttpsServer secureServer;
	private final ServerSocket proxy;
	private final List<String[]> articles = new ArrayList<>();
	private final List<String[]> products = new ArrayList<>();
	private final Map<String, String[]> images = new LinkedHashMap<>();

	private SearchEngineStandIn() throws IOException {
		BufferedReader data = new BufferedReader(new InputStreamReader(
				SearchEngineStandIn.class.getResourceAsStream("search-data.tsv"), StandardCharsets.UTF_8));
		for (String line; (line = data.readLine()) != null; ) {
			String[] row = line.split("\t");
			if (row[0].equals("article"))
				articles.add(row);
			else if (row[0].equals("product"))
				products.add(row);
			else if (row[0].equals("image"))
				images.put(row[1], row);
		}
		data.close();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secureServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		secureServer.createContext("/", this::handle);
		proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** Starts the servers and points the JVM's http and https proxy settings at them. */
	public static SearchEngineStandIn start() throws IOException {
		SearchEngineStandIn standIn = new SearchEngineStandIn();
		standIn.server.start();
		standIn.secureServer.start();
		Thread accept = new Thread(standIn::acceptTunnels);
		accept.setDaemon(true);
		accept.start();
		standIn.pointProxiesHere();
		return standIn;
	}

	/** Points the JVM's http and https proxy settings at this stand-in, as start does. */
	public void pointProxiesHere() throws IOException {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
	}

	/** Stops the servers; the proxy settings still point at them, so fetches then fail. */
	public void stop() {
		server.stop(0);
		secureServer.stop(0);
		try {
			proxy.close();
		} catch (IOException e) {
		}
	}

	/** Made once: a self-signed certificate for SECURE_HOSTS from the JDK's keytool, shown and trusted */
	private static synchronized SSLContext tls() throws IOException {
		if (tls == null) {
			File keys = File.createTempFile("standin", ".p12");
			keys.delete();
			keys.deleteOnExit();
			char[] password = "standin".toCharArray();
			try {
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-keyalg", "RSA", "-alias", "standin", "-dname", "CN=" + SECURE_HOSTS[0],
						"-ext", "san=dns:" + String.join(",dns:", SECURE_HOSTS), "-validity", "2", "-storetype", "PKCS12",
						"-keystore", keys.getPath(), "-storepass", new String(password)).inheritIO().start();
				if (keytool.waitFor() != 0)
					throw new IOException("keytool failed");
				KeyStore store = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(keys)) {
					store.load(in, password);
				}
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(store, password);
				TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagers.init(store);
				tls = SSLContext.getInstance("TLS");
				tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			} catch (GeneralSecurityException | InterruptedException e) {
				throw new IOException(e);
			}
		}
		return tls;
	}

	private void acceptTunnels() {
		while (true) {
			try {
				Socket client = proxy.accept();
				new Thread(() -> tunnel(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** The https proxy: a CONNECT to one of SECURE_HOSTS is joined to the https server, others are refused. */
	private void tunnel(Socket client) {
		try (Socket socket = client) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String[] request = readLine(in).split(" ");
			while (!readLine(in).isEmpty()) {
			}
			if (!request[0].equals("CONNECT") || !Arrays.asList(SECURE_HOSTS).contains(request[1].replaceFirst(":.*", ""))) {
				out.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			try (Socket secure = new Socket("127.0.0.1", secureServer.getAddress().getPort())) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				Thread upstream = new Thread(() -> {
					try {
						copy(in, secure.getOutputStream());
						secure.shutdownOutput();
					} catch (IOException e) {
					}
				});
				upstream.start();
				copy(secure.getInputStream(), out);
			}
		} catch (IOException e) {
			// the app or the https server closed the connection
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n'; ) {
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		String path = uri.getPath().replaceAll("/+", "/");
		Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		String type = "text/html; charset=utf-8";
		String body = null;
		byte[] bytes = null;
		// An image is chosen by the last path segment alone, on any host, and drawn as one solid
		// colour at the row's width and height rather than the picture the real host serves.
		String[] image = images.get(path.substring(path.lastIndexOf('/') + 1));
		if (image != null) {
			type = "image/jpeg";
			bytes = imageBytes(image);
		} else if (host.endsWith("wikipedia.org") || host.endsWith("wiktionary.org")) {
			body = wiki(host, host.endsWith("wikipedia.org") ? "wikipedia" : "wiktionary", path, query);
		} else if (host.startsWith("www.google.") && path.equals("/search")) {
			body = google(query.get("q"), "1".equals(query.get("btnI")));
		} else if (host.startsWith("ecs.amazonaws.") && path.equals("/onca/xml") && exchange instanceof HttpsExchange) {
			type = "text/xml; charset=utf-8";
			// Only Timestamp is checked; the Signature and AWSAccessKeyId the real product API
			// requires are ignored, and a bad timestamp yields IsValid False with no items.
			body = amazon(validTimestamp(query.get("Timestamp")) ? query.get("Keywords") : null);
		} else if (host.equals("api.bing.net") && path.equals("/json.aspx")) {
			type = "application/json; charset=utf-8";
			// The AppId the Bing API asks for is not checked.
			body = bing(query.get("Query"));
		}
		if (body != null)
			bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
		if (bytes != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
		exchange.close();
	}

	private String wiki(String host, String site, String path, Map<String, String> query) {
		String action = query.getOrDefault("action", "");
		if (path.equals("/w/api.php") && action.equals("query")) {
			String[] article = findTitle(site, query.get("titles"));
			// pageid is just the row's index among the loaded articles, counting from 0.
			return "<?xml version=\"1.0\"?><api><query><pages><page title=\"" + xml(query.get("titles")) + "\""
					+ (article == null ? " missing=\"\"" : " pageid=\"" + articles.indexOf(article) + "\"") + " /></pages></query></api>";
		}
		// Suggestions are every title of the site containing the search text, with no limit,
		// whereas the real opensearch matches title prefixes and caps the count.
		if (path.equals("/w/api.php") && action.equals("opensearch")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><SearchSuggestion><Section>");
			for (String[] article : articles) {
				if (article[1].equals(site) && lower(article[2]).contains(lower(query.get("search")))) {
					// a disambiguation page has an empty description
					xml.append("<Item><Text>").append(xml(article[2])).append("</Text><Description>")
						.append(article.length > 4 ? "" : xml(article[3].replaceFirst("\\. .*", "."))).append("</Description><Url>http://")
						.append(host).append("/wiki/").append(xml(article[2].replace(' ', '_'))).append("</Url></Item>");
				}
			}
			return xml.append("</Section></SearchSuggestion>").toString();
		}
		if (path.equals("/w/index.php") && action.equals("render")) {
			String[] article = findTitle(site, query.get("title"));
			// The rendered page holds only the stored text, a disambiguation note when the row has
			// a fifth field, and a link to the main page.
			return article == null ? null : "<div class=\"mw-parser-output\"><p>" + xml(article[3]) + "</p>"
					+ (article.length > 4 ? "<p>This <a href=\"/wiki/Help:Disambiguation\" title=\"Help:Disambiguation\">disambiguation</a> page lists articles with the same title.</p>" : "")
					+ "<p><a href=\"//" + host + "/wiki/Main_Page\">" + host + "</a></p></div>";
		}
		String search = query.get("search");
		if (search == null || !(path.equals("/w/index.php") || path.equals("/wiki")))
			return null;
		// The search page: a "did you mean" line for a near miss of a title, then the hits.
		StringBuilder html = new StringBuilder("<html><body><div class=\"searchresults\">");
		// The suggestion is the first title of the site within edit distance 2 of the search,
		// given only when no title equals it exactly.
		if (findTitle(site, search) == null) {
			for (String[] article : articles) {
				if (article[1].equals(site) && distance(lower(search), lower(article[2])) <= 2) {
					html.append("<p class=\"searchdidyoumean\">Did you mean: <a href=\"/w/index.php?search=")
						.append(xml(article[2].replace(' ', '+'))).append("&amp;title=Special%3ASearch\">")
						.append(xml(article[2])).append("</a></p>");
					break;
				}
			}
		}
		List<String[]> hits = new ArrayList<>();
		for (String[] article : articles)
			if (article[1].equals(site) && matches(search, article[2] + " " + article[3]))
				hits.add(article);
		if (!hits.isEmpty()) {
			html.append("<ul class=\"mw-search-results\">");
			for (String[] article : hits) {
				html.append("<li><div class=\"mw-search-result-heading\"><a href=\"/wiki/").append(xml(article[2].replace(' ', '_')))
					.append("\" title=\"").append(xml(article[2])).append("\">").append(xml(article[2]))
					.append("</a></div><div class=\"searchresult\">").append(xml(article[3])).append("</div></li>");
			}
			html.append("</ul>");
		}
		return html.append("</div></body></html>").toString();
	}

	private String google(String q, boolean lucky) {
		List<String[]> hits = new ArrayList<>();
		for (String[] article : articles)
			if (article[1].equals("wikipedia") && matches(q, article[2] + " " + article[3]))
				hits.add(new String[] {"http://en.wikipedia.org/wiki/" + article[2].replace(' ', '_'), article[2], article[3]});
		for (String[] product : products)
			if (matches(q, product[2] + " " + product[6]))
				hits.add(new String[] {"http://www.amazon.com/dp/" + product[1], product[2], product[6]});
		if (hits.isEmpty())
			return "<html><body><p>Your search - <b>" + xml(q) + "</b> - did not match any documents.</p></body></html>";
		if (lucky)
			return "<html><body><h1>" + xml(hits.get(0)[1]) + "</h1><p>" + xml(hits.get(0)[2]) + "</p></body></html>";
		StringBuilder html = new StringBuilder("<html><head><title>" + xml(q) + " - Google Search</title></head><body><ol>");
		for (String[] hit : hits) {
			html.append("<li><h3><a href=\"/url?q=").append(xml(hit[0])).append("\">").append(xml(hit[1]))
				.append("</a></h3><span class=\"st\">").append(xml(hit[2])).append("</span></li>");
		}
		return html.append("</ol></body></html>").toString();
	}

	private String amazon(String keywords) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" ?><ItemSearchResponse><Items><Request><IsValid>")
				.append(keywords == null ? "False" : "True").append("</IsValid></Request>");
		for (String[] product : products) {
			if (keywords == null || !matches(keywords, product[2] + " " + product[6]))
				continue;
			String page = "http://www.amazon.com/dp/" + product[1];
			String imageUrl = "http://ecx.images-amazon.com/images/I/" + product[5];
			xml.append("<Item><ASIN>").append(product[1]).append("</ASIN><DetailPageURL>").append(page)
				.append("</DetailPageURL><ItemLinks><ItemLink><Description>All Customer Reviews</Description><URL>")
				.append(page).append("/reviews</URL></ItemLink><ItemLink><Description>All Offers</Description><URL>")
				.append(page).append("/offers</URL></ItemLink></ItemLinks><MediumImage><URL>").append(imageUrl)
				.append("</URL></MediumImage><ImageSets><ImageSet><MediumImage><URL>").append(imageUrl)
				.append("</URL></MediumImage></ImageSet></ImageSets><ItemAttributes><Brand>").append(xml(product[3]))
				.append("</Brand><Title>").append(xml(product[2])).append("</Title></ItemAttributes><OfferSummary><LowestNewPrice><FormattedPrice>")
				.append(xml(product[4])).append("</FormattedPrice></LowestNewPrice></OfferSummary><EditorialReviews><EditorialReview>")
				.append("<Source>Product Description</Source><Content>").append(xml(product[6]))
				.append("</Content></EditorialReview></EditorialReviews></Item>");
		}
		return xml.append("</Items></ItemSearchResponse>").toString();
	}

	/** The API rejects a request whose timestamp is not an ISO 8601 time in ASCII digits. */
	private static boolean validTimestamp(String timestamp) {
		try {
			Instant.parse(timestamp);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private String bing(String q) {
		StringBuilder json = new StringBuilder("{\"SearchResponse\":{\"Version\":\"2.2\",\"Image\":{\"Results\":[");
		String separator = "";
		for (String[] image : images.values()) {
			if (q != null && matches(q, image[6])) {
				json.append(separator).append("{\"Title\":\"").append(image[6]).append("\",\"MediaUrl\":\"http://ts1.mm.bing.net/th/")
					.append(image[1]).append("\",\"Url\":\"").append(image[5]).append("\",\"DisplayUrl\":\"")
					.append(image[5].replaceFirst("^http://", "")).append("\",\"Width\":").append(image[3])
					.append(",\"Height\":").append(image[4]).append("}");
				separator = ",";
			}
		}
		return json.append("]}}}").toString();
	}

	private byte[] imageBytes(String[] image) throws IOException {
		BufferedImage picture = new BufferedImage(Integer.parseInt(image[3]), Integer.parseInt(image[4]), BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics graphics = picture.getGraphics();
		graphics.setColor(Color.decode(image[2]));
		graphics.fillRect(0, 0, picture.getWidth(), picture.getHeight());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, "jpg", out);
		return out.toByteArray();
	}

	private String[] findTitle(String site, String title) {
		for (String[] article : articles)
			if (title != null && article[1].equals(site) && lower(article[2]).equals(lower(title.replace('_', ' '))))
				return article;
		return null;
	}

	/** Every word of the query stands in the text. */
	private static boolean matches(String query, String text) {
		for (String word : lower(query).split("\\s+"))
			if (!lower(text).contains(word))
				return false;
		return true;
	}

	private static int distance(String a, String b) {
		int[][] d = new int[a.length() + 1][b.length() + 1];
		for (int i = 0; i <= a.length(); i++) {
			for (int j = 0; j <= b.length(); j++) {
				d[i][j] = i == 0 ? j : j == 0 ? i : Math.min(Math.min(d[i - 1][j], d[i][j - 1]) + 1,
						d[i - 1][j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
			}
		}
		return d[a.length()][b.length()];
	}

	private static String lower(String text) {
		return text.trim().toLowerCase(Locale.ROOT);
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

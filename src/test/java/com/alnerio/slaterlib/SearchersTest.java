/*
 * Runs each ISearcher against engines served by SearchEngineStandIn, started once for the class
 * and stopped after it. slate() writes a new slate to disk, and run() searches its text into its
 * folder, returning 1 when results were saved and 0 when there were none. files() and read()
 * inspect what the search left in the folder. Tests check the saved file names, the summary codes
 * from getSummary, titles from getTitle, share lines, absolute links and extracted summaries. Two
 * tests change global state: the qualifiers and the default locale. The last test takes the
 * engines down and points back to the class's engines when it ends.
 */
package com.alnerio.slaterlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.SearchEngineStandIn;

/** The five searchers against the search-engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchersTest {
    static SearchEngineStandIn engines;
    Context context;

    @BeforeClass
    public static void startEngines() throws Exception {
        engines = SearchEngineStandIn.start();
    }

    @AfterClass
    public static void stopEngines() {
        engines.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** A new slate on disk, as the app makes one */
    static SlateData slate(String text, String option) {
        // A null id lets createSlate give the slate its own id, which the tests then read back
        // with getSlateId.
        SlateData slate = new SlateData(null, RuntimeEnvironment.getApplication());
        slate.createSlate(text, option, RuntimeEnvironment.getApplication(), "1");
        return slate;
    }

    static List<String> files(SlateData slate) {
        // The names are sorted, so the comparisons don't depend on the order the list comes back
        // in.
        List<String> names = slate.listSlateFiles(new ArrayList());
        java.util.Collections.sort(names);
        return names;
    }

    static String read(SlateData slate, String name) throws Exception {
        // The file is read from the slates root plus the slate id, decoded as UTF-8.
        return new String(Files.readAllBytes(new File(SlaterMain.getSlatesRootPath(RuntimeEnvironment.getApplication()) + slate.getSlateId(), name).toPath()), "UTF-8");
    }

    int run(ISearcher searcher, SlateData slate) {
        return searcher.search(slate.getText(), context, slate.getSlateId());
    }

    @Test
    public void wikipediaSavesArticleDisambiguationAndSearchPages() throws Exception {
        SlateData slate = slate("rainbow", "WIKIPEDIA");
        ISearcher searcher = SlaterMain.SearchType.WIKIPEDIA.createSearcher();
        // Each summary code is followed by a space, so three pages give "MP OSR DIS ". On success
        // the title is empty.
        assertEquals(1, run(searcher, slate));
        assertEquals(Arrays.asList("wikidisamb_wikipedia.html", "wikipage_wikipedia.html", "wikisearch_wikipedia.html"), files(slate));
        assertEquals("MP OSR DIS ", searcher.getSummary());
        assertEquals("", searcher.getTitle());
        assertTrue(slate.findSearchSummary().startsWith("A rainbow is an arc of spectral colours"));
        // the share line and absolute links
        String page = read(slate, "wikipage_wikipedia.html");
        // The article starts with the share comment and its URL, and relative links are rewritten
        // to absolute en.wikipedia.org ones.
        assertTrue(page.startsWith("<!--SLATER_SHARE=http://en.m.wikipedia.org/wiki/rainbow-->\n"));
        assertTrue(page.contains("href=\"http://en.wikipedia.org/wiki/Main_Page\""));
    }

    @Test
    public void wikipediaDisambiguationArticleAndDidYouMean() throws Exception {
        SlateData mercury = slate("Mercury", "WIKIPEDIA");
        ISearcher searcher = new WikipediaSearch();
        // For "Mercury" an article is saved without a disambiguation page.
        assertEquals(1, run(searcher, mercury));
        assertTrue(files(mercury).contains("wikipage_wikipedia.html"));
        assertFalse(files(mercury).contains("wikidisamb_wikipedia.html"));
        // its search item has an empty description
        assertTrue(read(mercury, "wikisearch_wikipedia.html").contains(">Mercury</a>"));

        // A misspelled query saves only the did-you-mean page, with the code "DYM ".
        SlateData nearMiss = slate("rainbwo", "WIKIPEDIA");
        assertEquals(1, run(searcher, nearMiss));
        assertEquals(Arrays.asList("wikididyoumean_wikipedia.html"), files(nearMiss));
        assertEquals("DYM ", searcher.getSummary());
    }

    @Test
    public void wiktionaryFindsTheWord() {
        SlateData slate = slate("kettle", "WIKTIONARY");
        assertEquals(1, run(new WiktionarySearch(), slate));
        assertTrue(files(slate).containsAll(Arrays.asList("wikipage_wiktionary.html", "wikisearch_wiktionary.html")));
        assertTrue(slate.findSearchSummary().startsWith("kettle (noun)"));
    }

    @Test
    public void googleFallsBackToTheSearchPageAndLucky() throws Exception {
        SlateData slate = slate("blue whale", "GOOGLE");
        ISearcher searcher = new GoogleSearch();
        assertEquals(1, run(searcher, slate));
        // the https APIs stay unreached, so the normal page and the lucky page are saved
        assertEquals(Arrays.asList("googlelucky.html", "googlesearch.html"), files(slate));
        assertEquals("NS FL ", searcher.getSummary());
        // Result links go through google.com/url with the target as q.
        assertTrue(read(slate, "googlesearch.html").contains("href=\"http://www.google.com/url?q=http://en.wikipedia.org/wiki/Blue_whale\""));
        assertTrue(read(slate, "googlelucky.html").contains("<h1>Blue whale</h1>"));
        // Changing the qualifiers to es-rES changes the locale, and the language code follows it
        // as "es".
        RuntimeEnvironment.setQualifiers("es-rES");
        assertEquals("es", new GoogleSearch().getLanguageCode(context));
    }

    @Test
    public void amazonSavesListFirstProductAndImages() throws Exception {
        SlateData slate = slate("kettle", "AMAZON");
        ISearcher searcher = new AmazonSearch();
        assertEquals(1, run(searcher, slate));
        assertEquals(Arrays.asList("amazonfirst.html", "amazonsearch.html", "imageamazon0.jpg", "imageamazon1.jpg", "imageamazon2.jpg"), files(slate));
        assertEquals("PS FR ", searcher.getSummary());
        // The summary is the first product's description.
        assertEquals("A cordless kettle that boils 1.7 litres of water in four minutes and switches off by itself.", slate.findSearchSummary());
        String first = read(slate, "amazonfirst.html");
        assertTrue(first.startsWith("<!--SLATER_SHARE=http://www.amazon.com/dp/B00KETTLE1-->"));
        assertTrue(first.contains("Electric kettle 1.7 litre") && first.contains("New from $24.99"));
        // the signed request's timestamp keeps ASCII digits under a locale with other digits
        Locale locale = Locale.getDefault();
        // The default locale is switched to Arabic (Egypt) and restored in finally, so later tests
        // run under the original.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            assertEquals(1, run(new AmazonSearch(), slate("kettle", "AMAZON")));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void bingSavesImagePageAndImages() throws Exception {
        SlateData slate = slate("rainbow", "BING_IMAGE");
        assertEquals(1, run(SlaterMain.SearchType.BING_IMAGE.createSearcher(), slate));
        assertEquals(Arrays.asList("bingsearch_image.html", "imagebing0.jpg", "imagebing1.jpg", "imagebing2.jpg", "imagebing3.jpg"), files(slate));
        assertEquals(4, slate.listImagePaths().size());
        assertEquals("Rainbow umbrella", slate.findSearchSummary());
        // text before the summary element in its paragraph
        Files.write(new File(SlaterMain.getSlatesRootPath(context) + slate.getSlateId(), "bingsearch_image.html").toPath(),
                "<html><body><p>Seen at <i data-summary=\"true\">Rainbow sea</i></p></body></html>".getBytes("UTF-8"));
        assertEquals("Rainbow sea", slate.findSearchSummary());
    }

    @Test
    public void aSecondRunClearsTheImagesOfTheFirst() {
        SlateData slate = slate("rainbow", "BING_IMAGE");
        assertEquals(1, run(new BingImageSearch(), slate));
        assertEquals(1, run(new AmazonSearch(), slate));
        // the same slate asked again for fewer images keeps only this run's, and Amazon's
        assertEquals(1, new BingImageSearch().search("rainbow sea", context, slate.getSlateId()));
        assertEquals(Arrays.asList("amazonfirst.html", "amazonsearch.html", "bingsearch_image.html", "imageamazon0.jpg", "imageamazon1.jpg", "imagebing0.jpg"), files(slate));
    }

    @Test
    public void aQueryTheDataLacksGivesNoResults() {
        for (SlaterMain.SearchType type : SlaterMain.SearchType.values()) {
            ISearcher searcher = type.createSearcher();
            // The type name is the assertion message, so a failure names the searcher; a query
            // missing from the data gives 0 and the title "NR".
            assertEquals(type.name(), 0, run(searcher, slate("zyxxyz", type.name())));
            assertEquals(type.name(), "NR", searcher.getTitle());
        }
    }

    @Test
    public void withTheEnginesDownEachSearcherFailsWithACode() throws Exception {
        // A second instance is started and stopped at once, so the searches find no engine
        // answering; finally calls pointProxiesHere on the class's engines so later tests reach
        // them again.
        SearchEngineStandIn.start().stop();
        try {
            for (SlaterMain.SearchType type : SlaterMain.SearchType.values()) {
                ISearcher searcher = type.createSearcher();
                int result = run(searcher, slate("rainbow", type.name()));
                assertTrue(type.name(), result != 1);
                assertNotNull(searcher.getTitle());
                // Without engines every searcher returns something other than 1, with the title
                // "CO" or "UF".
                assertTrue(type.name() + " " + searcher.getTitle(), Arrays.asList("CO", "UF").contains(searcher.getTitle()));
            }
        } finally {
            engines.pointProxiesHere();
        }
    }
}

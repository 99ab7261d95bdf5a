/*
 * Plain JUnit checks, with no Android runtime, of the parsers and helpers that turn downloaded
 * JSON and configured addresses into tracks, URLs, news items and update offers. Each test feeds a
 * valid input and asserts the cleaned result, then loops over malformed inputs that must each
 * throw, passing the input as the assertion message so a failure names its case.
 */
package ru.elnotor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;

/** The rules that catalogs, track addresses, news and update offers rest on. */
public class RulesTest {
    @Test
    public void catalogRows() throws Exception {
        // The title is trimmed, while the id joins the category and the raw file path with a
        // colon, keeping the space unencoded.
        List<Track> tracks = CatalogParser.parse("[{\"file\": \"/a b.mp3\", \"title\": \" Колобок \"}]", "skazki");
        assertEquals("Колобок", tracks.get(0).title);
        assertEquals("skazki:/a b.mp3", tracks.get(0).id());
        // A non-string title, a blank title and a file listed twice in one catalog must each be
        // rejected as bad JSON.
        for (String bad : new String[]{
                "[{\"file\": \"/a.mp3\", \"title\": 5}]",
                "[{\"file\": \"/a.mp3\", \"title\": \"  \"}]",
                "[{\"file\": \"/a.mp3\", \"title\": \"x\"}, {\"file\": \"/a.mp3\", \"title\": \"y\"}]"}) {
            assertThrows(bad, JSONException.class, () -> CatalogParser.parse(bad, "skazki"));
        }
        // A file path without a leading slash throws a different exception type than the JSON
        // errors above.
        assertThrows(IllegalArgumentException.class,
                () -> CatalogParser.parse("[{\"file\": \"a.mp3\", \"title\": \"x\"}]", "skazki"));
    }

    @Test
    public void trackAddresses() {
        // Surrounding whitespace and every trailing slash are stripped from the base.
        assertEquals("https://m.example/dir", Urls.normalizeBase(" https://m.example/dir// "));
        // Rejected in turn: a scheme other than http or https, user info, a query, and a missing
        // scheme.
        for (String bad : new String[]{"ftp://m.example", "https://u@m.example", "https://m.example/?q", "m.example"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> Urls.normalizeBase(bad));
        }
        // Each path segment is percent-encoded, the space as %20 and the Cyrillic letter as its
        // two UTF-8 bytes, and the base's trailing slash is not doubled.
        assertEquals("http://m.example/a%20b/%D0%AF.mp3", Urls.track("http://m.example/", "/a b/Я.mp3"));
        // An existing escape is kept as it is rather than encoded again into %2520.
        assertEquals("http://m.example/a%20b.mp3", Urls.track("http://m.example", "/a%20b.mp3"));
        // A host-relative path, a parent segment in plain or encoded form, and a backslash are all
        // refused.
        for (String bad : new String[]{"//evil.example/a.mp3", "/x/%2E%2E/a.mp3", "/x/../a.mp3", "/a\\b.mp3"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> Urls.track("http://m.example", bad));
        }
    }

    @Test
    public void newsItems() throws Exception {
        // Items come back newest first, so the later item with id 2 is at index 0; the numeric id
        // is returned as a string and the version is trimmed.
        List<NewsItem> news = NewsItem.parse("[{\"id\": 1, \"date\": \"2026-01-05\", \"title\": \"a\", \"message\": \"m\"},"
                + "{\"id\": 2, \"date\": \"2026-03-01\", \"title\": \"b\", \"message\": \"m\", \"version\": \" 1.2 \"}]");
        assertEquals("2", news.get(0).id);
        assertEquals("1.2", news.get(0).version);
        // A string id, an impossible calendar date and a repeated id each fail the whole list.
        for (String bad : new String[]{
                "[{\"id\": \"1\", \"date\": \"2026-01-05\", \"title\": \"a\", \"message\": \"m\"}]",
                "[{\"id\": 1, \"date\": \"2026-02-30\", \"title\": \"a\", \"message\": \"m\"}]",
                "[{\"id\": 1, \"date\": \"2026-01-05\", \"title\": \"a\", \"message\": \"m\"},"
                        + "{\"id\": 1, \"date\": \"2026-01-06\", \"title\": \"b\", \"message\": \"m\"}]"}) {
            assertThrows(bad, JSONException.class, () -> NewsItem.parse(bad));
        }
        // An empty last-check date means a check is due, and a check made on the same day means it
        // is not.
        assertTrue(NewsItem.isCheckDue("", LocalDate.of(2026, 1, 1)));
        assertFalse(NewsItem.isCheckDue("2026-01-01", LocalDate.of(2026, 1, 1)));
    }

    @Test
    public void updateOffers() throws Exception {
        // Versions compare numerically segment by segment, so 10 beats 9, and missing segments
        // count as zero, so 1.0 equals 1.
        assertTrue(AppUpdate.compare("1.10", "1.9") > 0);
        assertEquals(0, AppUpdate.compare("1.0", "1"));
        List<NewsItem> news = NewsItem.parse("["
                + "{\"id\": 1, \"date\": \"2026-01-05\", \"title\": \"a\", \"message\": \"m\", \"version\": \"1.5\", \"app\": \"p-1.5.apk\"},"
                + "{\"id\": 2, \"date\": \"2026-01-06\", \"title\": \"b\", \"message\": \"m\", \"version\": \"2.0\", \"app\": \"../p.apk\"},"
                + "{\"id\": 3, \"date\": \"2026-01-07\", \"title\": \"c\", \"message\": \"m\", \"version\": \"1.2\", \"app\": \"p-1.2.apk\"}]");
        // Item 2 has the highest version, but its app path climbs a directory, so the expected
        // offer is item 1 with 1.5, which is newer than item 3's 1.2.
        assertEquals("1", AppUpdate.newest(news, "1.0").id);
        // Once the current version reaches 1.5, no remaining offer is newer.
        assertNull(AppUpdate.newest(news, "1.5"));
        // A current version with a non-numeric suffix yields no offer at all.
        assertNull(AppUpdate.newest(news, "1.0-beta"));
    }
}

/*
 * Unit tests of the pure feed logic: link keys, the alert filter, quiet hours and JSON parsing.
 * They need no Android environment.
 */
package ca.dratador.app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.dratador.app.news.ArticleFeed.Article;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ArticleFeedTest {
    /**
     * A fixed now makes every age exact; DAY is 86,400,000 ms.
     */
    private static final long NOW = 1_800_000_000_000L;
    private static final long DAY = 24 * 3600_000L;

    @Test
    public void linkKeyJoinsSmallVariationsOfOneLink() {
        assertEquals("https://exemple.ca/Nouvelles/a",
                ArticleFeed.linkKey("  HTTPS://Exemple.CA/Nouvelles/a/#haut "));
    }

    @Test
    public void filterKeepsNewUnseenRecentArticlesOfTheChosenTypesAndRegions() {
        // Trace: "1/" gives the same key as "1" and is dropped, "3" is four days old, "4" has date
        // 0 and is kept, and "5" is already seen. Primed with no filters, that leaves 1, 2 and 4;
        // filtering on cegep leaves 2 and 4; filtering on estrie leaves 1.
        List<Article> feed = List.of(article("1", "universite", "estrie", NOW - DAY),
                article("1/", "universite", "estrie", NOW), article("2", "cegep", "laval", NOW),
                article("3", "cegep", "estrie", NOW - 4 * DAY), article("4", "cegep", "laval", 0),
                article("5", "cegep", "estrie", NOW));
        Set<String> seen = Set.of("https://exemple.ca/5");
        List<String> all = List.of();

        // Unprimed, nothing is fresh, yet all five distinct keys come back, including the too-old
        // 3 and the already seen 5.
        ArticleFeed.FeedResult unprimed = ArticleFeed.filter(feed, seen, false, all, all, NOW);
        assertTrue(unprimed.fresh.isEmpty());
        assertEquals(5, unprimed.seen.size());
        assertEquals(List.of("1", "2", "4"), titles(ArticleFeed.filter(feed, seen, true, all, all, NOW)));
        assertEquals(List.of("2", "4"),
                titles(ArticleFeed.filter(feed, seen, true, List.of("cegep"), all, NOW)));
        assertEquals(List.of("1"),
                titles(ArticleFeed.filter(feed, seen, true, all, List.of("estrie"), NOW)));
    }

    @Test
    public void quietHoursAreHalfOpenAndMayWrapMidnight() {
        // Equal bounds mean no quiet span, the end hour is outside the span, and 22 to 7 wraps
        // midnight, so 6 is quiet and 12 is not.
        assertFalse(ArticleFeed.inQuietHours(at(3), 3, 3));
        assertTrue(ArticleFeed.inQuietHours(at(9), 9, 17));
        assertFalse(ArticleFeed.inQuietHours(at(17), 9, 17));
        assertTrue(ArticleFeed.inQuietHours(at(6), 22, 7));
        assertFalse(ArticleFeed.inQuietHours(at(7), 22, 7));
        assertFalse(ArticleFeed.inQuietHours(at(12), 22, 7));
    }

    @Test
    public void parseSkipsIncompleteItemsAndDefaultsSourceAndDate() throws Exception {
        // The first two items lack a link or a title and are skipped. "hier" is not an ISO date,
        // so B gets 0.
        List<Article> articles = NewsJson.parse("[{\"title\":\"Sans lien\"}, {\"link\":\"https://x/1\"},"
                + "{\"title\":\"A\",\"link\":\"https://x/2\",\"source\":\"Cégep\",\"type\":\"cegep\","
                + "\"region\":\"estrie\",\"date\":\"2026-12-15T08:30:00-05:00\"},"
                + "{\"title\":\"B\",\"link\":\"https://x/3\",\"date\":\"hier\"}]");
        assertEquals(2, articles.size());
        Article a = articles.get(0);
        assertEquals(List.of("https://x/2", "A", "Cégep", "cegep", "estrie"),
                List.of(a.link, a.title, a.source, a.type, a.region));
        // The epoch milliseconds of 08:30 at offset -05:00 on that day.
        assertEquals(1797341400000L, a.publishedAt);
        assertEquals("", articles.get(1).source);
        assertEquals(0, articles.get(1).publishedAt);
    }

    private static Article article(String path, String type, String region, long publishedAt) {
        return new Article("https://exemple.ca/" + path, path, "", type, region, publishedAt);
    }

    private static List<String> titles(ArticleFeed.FeedResult result) {
        List<String> titles = new ArrayList<>();
        for (Article article : result.fresh) titles.add(article.title);
        return titles;
    }

    /**
     * Only the hour is set, on the current date, since inQuietHours reads HOUR_OF_DAY alone.
     */
    private static Calendar at(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar;
    }
}

/*
 * Decides which feed articles deserve an alert. linkKey reduces each link to a key so that small
 * variants match. filter walks the feed once: it puts every distinct key into the seen set it
 * returns, and keeps as fresh only the articles that are unseen, recent, and of the chosen types
 * and regions. inQuietHours tells whether the current hour falls in a span that may wrap past
 * midnight.
 */
package ca.dratador.app.news;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Articles du flux et choix de ceux qui méritent une alerte. */
public final class ArticleFeed {
    // Older articles are new to this app only because the feed changed, not because they are news.
    static final long MAX_AGE = TimeUnit.DAYS.toMillis(3);

    private ArticleFeed() {
    }

    /** Un article du flux. */
    public static final class Article {
        public final String link;
        public final String title;
        public final String source;
        public final String type;
        public final String region;
        public final long publishedAt;

        public Article(String link, String title, String source, String type, String region,
                long publishedAt) {
            this.link = link;
            this.title = title;
            this.source = source;
            this.type = type;
            this.region = region;
            this.publishedAt = publishedAt;
        }
    }

    /** Les articles à notifier et les clés de tout le flux. */
    public static final class FeedResult {
        public final List<Article> fresh;
        public final Set<String> seen;

        FeedResult(List<Article> fresh, Set<String> seen) {
            this.fresh = fresh;
            this.seen = seen;
        }
    }

    /** Clé d'un lien : ses petites variantes donnent la même. */
    public static String linkKey(String link) {
        String key = link.trim();
        int fragment = key.indexOf('#');
        if (fragment >= 0) key = key.substring(0, fragment);
        // This runs after the fragment cut, so "a/#haut" loses both the fragment and the slash.
        // Only one trailing slash is removed, so "a//" becomes "a/".
        if (key.endsWith("/")) key = key.substring(0, key.length() - 1);
        int scheme = key.indexOf("://");
        if (scheme >= 0) {
            // The path starts at the first slash after "://". With no such slash, the whole link
            // is scheme and host. The path keeps its case.
            int path = key.indexOf('/', scheme + 3);
            if (path < 0) path = key.length();
            key = key.substring(0, path).toLowerCase(Locale.ROOT) + key.substring(path);
        }
        return key;
    }

    /**
     * The returned seen set holds every distinct key of this feed in feed order, including
     * articles that are too old or filtered out. A repeated key keeps only its first article.
     */
    public static FeedResult filter(List<Article> articles, Collection<String> seen,
            boolean primed, List<String> types, List<String> regions, long now) {
        Set<String> keys = new LinkedHashSet<>();
        List<Article> fresh = new ArrayList<>();
        for (Article article : articles) {
            String key = linkKey(article.link);
            // Unprimed, the whole feed is only marked seen, so a new install is not flooded.
            if (!keys.add(key) || !primed || seen.contains(key)) continue;
            // An empty list of types or regions means no filter on that field.
            if (!types.isEmpty() && !types.contains(article.type)) continue;
            if (!regions.isEmpty() && !regions.contains(article.region)) continue;
            // A publishedAt of 0 marks an unreadable date, and the article is kept. Otherwise
            // anything older than three days before now is dropped; an article four days old, for
            // example, is skipped.
            if (article.publishedAt != 0 && article.publishedAt < now - MAX_AGE) continue;
            fresh.add(article);
        }
        return new FeedResult(fresh, keys);
    }

    /** Heures du jour ; une plage dont le début passe la fin enjambe minuit. */
    public static boolean inQuietHours(Calendar now, int start, int end) {
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Equal start and end mean no quiet span at all, not a whole day. With start 22 and end 7,
        // hour 6 is quiet but hours 7 and 12 are not, because the end hour is excluded.
        if (start == end) return false;
        if (start < end) return hour >= start && hour < end;
        return hour >= start || hour < end;
    }
}

/*
 * Turns the site's JSON array into Article objects. Entries that are not objects, or that lack a
 * link or title, are skipped. Other missing fields become empty strings, and the date becomes
 * epoch milliseconds, or 0 when it cannot be read.
 */
package ca.dratador.app.news;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/** Lit le flux JSON du site. */
public final class NewsJson {
    private NewsJson() {
    }

    public static List<ArticleFeed.Article> parse(String json) throws JSONException {
        // A body that is not a JSON array throws JSONException to the caller.
        JSONArray items = new JSONArray(json);
        List<ArticleFeed.Article> articles = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String link = item.optString("link");
            String title = item.optString("title");
            if (link.isEmpty() || title.isEmpty()) continue;
            articles.add(new ArticleFeed.Article(link, title, item.optString("source"),
                    item.optString("type"), item.optString("region"),
                    publishedAt(item.optString("date"))));
        }
        return articles;
    }

    private static long publishedAt(String date) {
        // An unreadable date counts as new rather than dropping the article.
        try {
            // Needs an ISO-8601 date with an offset, such as "2026-12-15T08:30:00-05:00". A
            // missing date comes back from optString as an empty string and also gives 0.
            return OffsetDateTime.parse(date).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}

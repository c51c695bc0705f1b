/*
 * Keeps the alert settings and the feed sync state in the private "news-alerts" preferences. save
 * stores the user's choices. saveSync stores the keys of the last fetched feed, its ETag and the
 * primed flag. Every getter falls back to a default when its key was never written: alerts off, a
 * two-hour interval, quiet off with a span from 22 to 7, and no type or region filter.
 */
package ca.dratador.app.news;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Réglages des alertes et état de synchronisation du flux, dans les préférences. */
public class NewsSettings {
    private final SharedPreferences prefs;

    public NewsSettings(Context ctx) {
        prefs = ctx.getSharedPreferences("news-alerts", Context.MODE_PRIVATE);
    }

    public boolean isEnabled() {
        return prefs.getBoolean("enabled", false);
    }

    public int getIntervalHours() {
        return prefs.getInt("intervalHours", 2);
    }

    public boolean isQuiet() {
        return prefs.getBoolean("quiet", false);
    }

    // Nothing in the app writes the quiet hours, so these defaults are the quiet span.
    public int getQuietStart() {
        return prefs.getInt("quietStart", 22);
    }

    public int getQuietEnd() {
        return prefs.getInt("quietEnd", 7);
    }

    public List<String> getTypes() {
        // Copies the set into a new list, so callers never modify the set the preferences
        // returned.
        return new ArrayList<>(prefs.getStringSet("types", Collections.emptySet()));
    }

    public List<String> getRegions() {
        return new ArrayList<>(prefs.getStringSet("regions", Collections.emptySet()));
    }

    public boolean isPrimed() {
        return prefs.getBoolean("primed", false);
    }

    public String getEtag() {
        // An empty string stands for no ETag; saveSync turns a null etag into it.
        return prefs.getString("etag", "");
    }

    public Set<String> getSeen() {
        // Also a copy. It is empty until saveSync has run once.
        return new HashSet<>(prefs.getStringSet("seen", Collections.emptySet()));
    }

    public void save(boolean enabled, int hours, boolean quiet, List<String> types,
            List<String> regions) {
        // apply writes in the background, unlike saveSync. This call leaves primed, seen and etag
        // untouched.
        prefs.edit()
                .putBoolean("enabled", enabled)
                .putInt("intervalHours", hours)
                .putBoolean("quiet", quiet)
                .putStringSet("types", new HashSet<>(types))
                .putStringSet("regions", new HashSet<>(regions))
                .apply();
    }

    public void saveSync(Collection<String> seen, String etag) {
        prefs.edit()
                .putStringSet("seen", new HashSet<>(seen))
                .putString("etag", etag == null ? "" : etag)
                .putBoolean("primed", true)
                // Written at once: the worker's process may end right after doWork returns.
                .commit();
    }
}

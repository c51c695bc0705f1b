/*
 * A Capacitor bridge named "NewsAlerts" that exposes the article-alert settings kept by
 * NewsSettings, the notification permission, and links from tapped notifications. getSettings,
 * setSettings, requestPermission and the permission callback all resolve with the same snapshot
 * built by state(). A link arrives as the NEWS_LINK extra, which
 * NewsAlertsWorker.buildContentIntent sets. handleIntent stores it in the static pendingLink. The
 * page then takes it once: by calling consumeLaunchLink, or through an "open" event when a new
 * intent arrives while listeners exist. setSettings saves and then reschedules through
 * NewsAlertsWorker.scheduleSync.
 */
package ca.dratador.app.news;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/** Réglages des alertes d'articles. */
@CapacitorPlugin(name = "NewsAlerts", permissions = {
        @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
})
public class NewsAlertsPlugin extends Plugin {

    // Static, so a link received before the plugin or page is ready survives until
    // consumeLaunchLink reads it or an "open" listener receives it.
    private static String pendingLink = null;

    // Static, so it can be called without a plugin instance. Removing the extra stops the same
    // intent, if handled again, from queuing the link a second time.
    public static void handleIntent(Intent intent) {
        if (intent == null) return;
        String link = intent.getStringExtra("ca.dratador.app.NEWS_LINK");
        if (link != null && !link.isEmpty()) {
            pendingLink = link;
            intent.removeExtra("ca.dratador.app.NEWS_LINK");
        }
    }

    private boolean granted() {
        // Before Android 13 (TIRAMISU) notifications need no runtime permission, so they count as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("notifications") == PermissionState.GRANTED;
    }

    private JSObject state() {
        NewsSettings s = new NewsSettings(getContext());
        JSObject ret = new JSObject();
        ret.put("enabled", s.isEnabled());
        ret.put("intervalHours", s.getIntervalHours());
        ret.put("quiet", s.isQuiet());
        ret.put("quietStart", s.getQuietStart());
        ret.put("quietEnd", s.getQuietEnd());
        ret.put("types", new JSArray(s.getTypes()));
        ret.put("regions", new JSArray(s.getRegions()));
        // Only two values are reported, so a permission not yet asked for shows as "denied".
        ret.put("permission", granted() ? "granted" : "denied");
        return ret;
    }

    @PermissionCallback
    private void permissionDone(PluginCall call) {
        // Resolves whatever the user chose; the page reads the outcome from the "permission"
        // field.
        call.resolve(state());
    }

    @PluginMethod
    public void getSettings(PluginCall call) {
        call.resolve(state());
    }

    @PluginMethod
    public void consumeLaunchLink(PluginCall call) {
        JSObject ret = new JSObject();
        // Returns an empty string rather than null when no link is waiting. Clearing the field
        // makes each link readable only once.
        ret.put("link", pendingLink == null ? "" : pendingLink);
        pendingLink = null;
        call.resolve(ret);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        handleIntent(intent);
        // With no "open" listener, the link stays pending for consumeLaunchLink.
        if (pendingLink != null && hasListeners("open")) {
            JSObject data = new JSObject();
            data.put("link", pendingLink);
            pendingLink = null;
            notifyListeners("open", data);
        }
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        if (granted()) call.resolve(state());
        else requestPermissionForAlias("notifications", call, "permissionDone");
    }

    @PluginMethod
    public void setSettings(PluginCall call) {
        NewsSettings s = new NewsSettings(getContext());
        // Each missing key falls back to the stored value, so a partial update keeps the other
        // settings. Boolean.TRUE.equals turns a null into false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", s.isEnabled()));
        Integer hours = call.getInt("intervalHours", s.getIntervalHours());
        boolean quiet = Boolean.TRUE.equals(call.getBoolean("quiet", s.isQuiet()));

        // has() tells an absent key from an empty array. An explicit [] is saved as an empty list,
        // while an absent key keeps the stored list.
        List<String> types = call.getData().has("types")
                ? strings(call.getArray("types"))
                : s.getTypes();
        List<String> regions = call.getData().has("regions")
                ? strings(call.getArray("regions"))
                : s.getRegions();
        // A null interval is saved as 2 hours.
        s.save(enabled, hours == null ? 2 : hours, quiet, types, regions);

        // Rescheduling after every save applies a new interval, or cancels the work when alerts
        // are disabled.
        NewsAlertsWorker.scheduleSync(getContext());
        call.resolve(state());
    }

    // Keeps only string entries; for example ["cegep", 3] gives ["cegep"]. A null array or a JSON
    // error gives an empty or partial list, never an exception.
    private static List<String> strings(JSArray values) {
        List<String> out = new ArrayList<>();
        try {
            if (values == null) return out;
            for (Object o : values.toList()) {
                if (o instanceof String) out.add((String) o);
            }
        } catch (JSONException e) {
            return out;
        }
        return out;
    }
}

/*
 * Tests the NewsAlerts plug-in and its background worker through the Bridge and WorkManager. It
 * covers setting defaults and partial updates, scheduling and cancelling the periodic check, the
 * notification permission request, the worker's fetch, priming, filtering and posting against a
 * local feed server, and how a tapped alert's link reaches the page. The feed address comes from
 * the ca.dratador.app.feed system property. The worker is built and run directly, so WorkManager
 * scheduling plays no part in those runs.
 */
package ca.dratador.app.news;

import static ca.dratador.app.AppTestRunner.answer;
import static ca.dratador.app.AppTestRunner.call;
import static ca.dratador.app.AppTestRunner.launch;
import static ca.dratador.app.AppTestRunner.post;
import static ca.dratador.app.AppTestRunner.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import ca.dratador.app.AppTestRunner;
import ca.dratador.app.MainActivity;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.FeedServer;

@RunWith(AppTestRunner.class)
public class NewsAlertsTest {
    private static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAreReadSavedAndScheduleTheCheck() throws Exception {
        // Any run of the queued check fails fast here and changes nothing.
        System.setProperty("ca.dratador.app.feed", "http://localhost:1/news.json");
        MainActivity activity = launch(null).get();
        // These are the defaults NewsSettings gives, plus the permission state, which stays
        // "denied" until it is granted.
        assertTrue(call(activity, "NewsAlerts", "getSettings", "{}").contains("{\"enabled\":false,"
                + "\"intervalHours\":2,\"quiet\":false,\"quietStart\":22,\"quietEnd\":7,\"types\":[],"
                + "\"regions\":[],\"permission\":\"denied\"}"));

        // Fields absent from setSettings keep their saved value: the second call changes only
        // regions, while enabled, interval and types stay.
        call(activity, "NewsAlerts", "setSettings",
                "{\"enabled\":true,\"intervalHours\":3,\"types\":[\"cegep\"],\"regions\":[\"estrie\"]}");
        String kept = call(activity, "NewsAlerts", "setSettings", "{\"regions\":[]}");
        assertTrue(kept, kept.contains("{\"enabled\":true,\"intervalHours\":3,\"quiet\":false,"
                + "\"quietStart\":22,\"quietEnd\":7,\"types\":[\"cegep\"],\"regions\":[]"));
        // Enabling queues a unique periodic work named news-alerts that needs a network, and a
        // work named news-alerts-prime.
        WorkInfo periodic = work("news-alerts");
        assertEquals(WorkInfo.State.ENQUEUED, periodic.getState());
        // The constraint is read from the stored WorkSpec; the lookup runs on a pool thread and
        // get waits for it.
        assertEquals(NetworkType.CONNECTED, CompletableFuture.supplyAsync(() -> WorkManagerImpl
                .getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(periodic.getId().toString()).constraints.getRequiredNetworkType()).get());
        assertNotNull(work("news-alerts-prime"));

        call(activity, "NewsAlerts", "setSettings", "{\"enabled\":false}");
        assertEquals(WorkInfo.State.CANCELLED, work("news-alerts").getState());
    }

    @Test
    public void requestPermissionAsksThenResolvesWithTheState() throws Exception {
        MainActivity activity = launch(null).get();
        // post is used instead of call because the answer comes only after the permission result,
        // so the test first waits for the request on the activity.
        String id = post(activity, "NewsAlerts", "requestPermission", "{}");
        ShadowActivity.PermissionsRequest request = until(
                () -> shadowOf(activity).getLastRequestedPermission());
        assertEquals(PERMISSION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(PERMISSION);
        // The grant is applied before the result is delivered, so the plug-in's check afterwards
        // sees it. The result is then handed over by hand, as the system would do.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(answer(activity, id).contains("\"permission\":\"granted\""));
        assertTrue(call(activity, "NewsAlerts", "requestPermission", "{}").contains("granted"));
    }

    @Test
    public void workerPrimesThenNotifiesNewArticlesOnly() throws Exception {
        // Granted up front so the worker may post notifications.
        shadowOf(app).grantPermissions(PERMISSION);
        Path feed = Files.createTempFile("news", ".json");
        // Port 0 picks a free port, which is read back for the feed property.
        HttpServer server = FeedServer.start(feed, 0);
        System.setProperty("ca.dratador.app.feed",
                "http://localhost:" + server.getAddress().getPort() + "/news.json");
        NewsSettings settings = new NewsSettings(app);
        Files.writeString(feed, "[" + item(1, "universite") + "]");
        // Alerts are still disabled, so the run succeeds and records nothing.
        assertEquals(Result.success(), run());
        assertTrue(settings.getSeen().isEmpty());

        // Enabled but unprimed: this run only marks the feed's single key as seen and posts
        // nothing.
        settings.save(true, 2, false, List.of(), List.of());
        assertEquals(Result.success(), run());
        assertEquals(1, settings.getSeen().size());
        assertTrue(notifications().isEmpty());

        StringBuilder items = new StringBuilder(item(1, "universite"));
        // Article 1 is already seen, so articles 2 to 7 are the six new ones. The posted
        // notifications include a group summary titled with that count.
        for (int n = 2; n <= 7; n++) items.append(',').append(item(n, n == 2 ? "cegep" : "universite"));
        Files.writeString(feed, "[" + items + "]");
        assertEquals(Result.success(), run());
        List<Notification> posted = notifications();
        assertEquals(6, posted.size());
        assertTrue(posted.stream().anyMatch(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0
                && "6 nouveaux articles".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        // The cegep article goes to the news-cegep channel, and tapping it opens MainActivity with
        // the link in the NEWS_LINK extra.
        Notification cegep = posted.stream().filter(n -> "Article 2".equals(
                n.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        assertEquals("news-cegep", cegep.getChannelId());
        Intent open = shadowOf(cegep.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://exemple.ca/2", open.getStringExtra("ca.dratador.app.NEWS_LINK"));

        // With the seen list cleared, a 200 would save the feed's keys again: a 304 keeps it empty.
        settings.saveSync(List.of(), settings.getEtag());
        assertEquals(Result.success(), run());
        // Quiet for this hour, a changed feed is not fetched.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Quiet hours are written straight into the preferences because save has no fields for
        // them. The span starts this hour and ends at the next, so at hour 23 it runs from 23 to 0
        // and wraps.
        app.getSharedPreferences("news-alerts", Context.MODE_PRIVATE).edit().putInt("quietStart", hour)
                .putInt("quietEnd", (hour + 1) % 24).apply();
        settings.save(true, 2, true, List.of(), List.of());
        Files.writeString(feed, "[" + item(8, "cegep") + "]");
        assertEquals(Result.success(), run());

        settings.save(true, 2, false, List.of(), List.of());
        // With the file gone, the server answers 404, and once the server is stopped the
        // connection fails. Both runs ask for a retry.
        Files.delete(feed);
        assertEquals(Result.retry(), run());
        server.stop(0);
        assertEquals(Result.retry(), run());
        // No run since the cleared list has saved the feed's keys, so seen stays empty and the
        // notification count is still six.
        assertTrue(settings.getSeen().isEmpty());
        assertEquals(6, notifications().size());
    }

    @Test
    public void tappedArticleReachesTheWebSide() throws Exception {
        // The PendingIntent the worker builds for article 1 yields the intent that a tap would
        // deliver.
        Intent tapped = shadowOf(NewsAlertsWorker.buildContentIntent(app, "https://exemple.ca/1", 1))
                .getSavedIntent();
        ActivityController<MainActivity> controller = launch(tapped);
        MainActivity activity = controller.get();
        // Launched by that intent, the page can take the link once through consumeLaunchLink.
        assertTrue(call(activity, "NewsAlerts", "consumeLaunchLink", "{}")
                .contains("\"link\":\"https:\\/\\/exemple.ca\\/1\""));
        String listener = post(activity, "NewsAlerts", "addListener", "{\"eventName\":\"open\"}");
        // Calls run in order on the plug-in thread: once this answers, the listener is there.
        assertTrue(call(activity, "NewsAlerts", "consumeLaunchLink", "{}").contains("\"link\":\"\""));
        // A new intent that arrives while the activity runs goes to the open listener and is
        // answered on its callback id.
        controller.newIntent(new Intent(app, MainActivity.class)
                .putExtra("ca.dratador.app.NEWS_LINK", "https://exemple.ca/2"));
        assertTrue(answer(activity, listener).contains("\"link\":\"https:\\/\\/exemple.ca\\/2\""));
        // The delivered link is not handed out a second time.
        assertTrue(call(activity, "NewsAlerts", "consumeLaunchLink", "{}").contains("\"link\":\"\""));
    }

    private WorkInfo work(String name) throws Exception {
        // Takes the first work of that unique name; get blocks on the future.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().get(0);
    }

    /**
     * Runs doWork on the test thread with a direct executor, so each run's result and side effects
     * can be checked at once.
     */
    private Result run() {
        return new NewsAlertsWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                List.of(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null,
                null, null)).doWork();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String item(int n, String type) {
        // Each item is dated now, so none falls past the three-day age limit.
        return "{\"title\":\"Article " + n + "\",\"link\":\"https://exemple.ca/" + n + "\",\"source\":\"S\","
                + "\"type\":\"" + type + "\",\"region\":\"estrie\",\"date\":\"" + OffsetDateTime.now() + "\"}";
    }
}

/*
 * Background job that polls a JSON news feed and posts notifications for new articles.
 * scheduleSync either cancels the unique periodic work "news-alerts" or enqueues it at the
 * configured interval with a network constraint. It also enqueues a one-shot "news-alerts-prime"
 * run while the settings are not yet primed. doWork skips when alerts are disabled, or in quiet
 * hours once primed. Otherwise it fetches the feed with a conditional ETag and runs the parsed
 * items through ArticleFeed.filter with the seen set, priming flag and type and region filters. It
 * posts the fresh ones, then stores the new seen set and ETag. Each tap opens MainActivity with
 * the article link in the NEWS_LINK extra.
 */
package ca.dratador.app.news;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ca.dratador.app.MainActivity;
import ca.dratador.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Interroge le flux publié par le site et notifie les vrais nouveaux articles. */
public class NewsAlertsWorker extends Worker {
    public NewsAlertsWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    public static void scheduleSync(Context ctx) {
        NewsSettings s = new NewsSettings(ctx);
        WorkManager workManager = WorkManager.getInstance(ctx);
        // Disabling cancels only the periodic work; a pending prime run still starts but returns
        // early because doWork checks isEnabled.
        if (!s.isEnabled()) {
            workManager.cancelUniqueWork("news-alerts");
            return;
        }
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NewsAlertsWorker.class, s.getIntervalHours(), TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        // UPDATE changes the existing periodic request in place, so saving settings repeatedly
        // never adds a second "news-alerts" job.
        workManager.enqueueUniquePeriodicWork("news-alerts", ExistingPeriodicWorkPolicy.UPDATE, request);
        if (!s.isPrimed()) {
            // Runs a fetch right away instead of waiting a full interval. REPLACE keeps a single
            // prime run when settings are saved again before it runs.
            OneTimeWorkRequest prime = new OneTimeWorkRequest.Builder(NewsAlertsWorker.class)
                    .setConstraints(constraints)
                    .build();
            workManager.enqueueUniqueWork("news-alerts-prime", ExistingWorkPolicy.REPLACE, prime);
        }
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        NewsSettings s = new NewsSettings(ctx);
        if (!s.isEnabled()) return Result.success();
        // Quiet hours are ignored until primed, so the first fetch always goes through.
        if (s.isPrimed() && s.isQuiet() && ArticleFeed.inQuietHours(Calendar.getInstance(),
                s.getQuietStart(), s.getQuietEnd())) {
            return Result.success();
        }

        HttpURLConnection conn = null;
        try {
            // The feed URL can be overridden by the "ca.dratador.app.feed" system property.
            conn = (HttpURLConnection) new URL(System.getProperty("ca.dratador.app.feed", "https://vigie.example/news.json")).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("User-Agent", "VIGIE-App notifications");
            // No If-None-Match header is sent before priming, so the first run always gets a full
            // body to read.
            if (s.isPrimed() && !s.getEtag().isEmpty()) {
                conn.setRequestProperty("If-None-Match", s.getEtag());
            }

            int code = conn.getResponseCode();
            // A 304 ends the run without touching the seen set or the stored ETag.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return Result.success();
            }
            // Any other non-200 status asks WorkManager to retry later with backoff.
            if (code != HttpURLConnection.HTTP_OK) return Result.retry();

            ArticleFeed.FeedResult result = ArticleFeed.filter(
                    NewsJson.parse(readStream(conn.getInputStream())),
                    s.getSeen(), s.isPrimed(), s.getTypes(), s.getRegions(),
                    System.currentTimeMillis()
            );
            if (!result.fresh.isEmpty()) {
                showNotifications(ctx, result.fresh);
            }
            // Saved even when nothing is fresh, so the seen set and ETag stay current. The header
            // is null when the server sends no ETag.
            s.saveSync(result.seen, conn.getHeaderField("ETag"));
            return Result.success();
        } catch (Exception e) {
            // Network and parse failures also retry. Nothing was saved, so the same articles are
            // filtered again on the next attempt.
            return Result.retry();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads in 16 KiB chunks until read returns 0 or less. It decodes the whole body as UTF-8 in
     * one go, so multi-byte characters split across chunks stay intact. Try-with-resources closes
     * the input stream.
     */
    static String readStream(InputStream in) throws IOException {
        try (InputStream stream = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = stream.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    static void createChannels(Context ctx) {
        // Notification channels exist only from API 26 (O). Creating a channel with an existing id
        // does not duplicate it, so this can run before every batch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "news-universite",
                "Nouveaux articles · universités",
                NotificationManager.IMPORTANCE_DEFAULT
        ));
        manager.createNotificationChannel(new NotificationChannel(
                "news-cegep",
                "Nouveaux articles · cégeps",
                NotificationManager.IMPORTANCE_DEFAULT
        ));
    }

    static String channelIdFor(String type) {
        // Any type other than "cegep", null included, goes to the university channel.
        return "cegep".equals(type) ? "news-cegep" : "news-universite";
    }

    static PendingIntent buildContentIntent(Context ctx, String link, int requestCode) {
        // SINGLE_TOP lets a MainActivity already on top receive the intent as a new intent instead
        // of a new instance.
        Intent open = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (link != null) open.putExtra("ca.dratador.app.NEWS_LINK", link);
        // PendingIntent matching ignores extras, so each distinct requestCode keeps its own link;
        // FLAG_UPDATE_CURRENT refreshes the extras when the code repeats.
        return PendingIntent.getActivity(
                ctx,
                requestCode,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /** Notifie au plus cinq articles, plus un résumé quand il y en a plusieurs. */
    static void showNotifications(Context ctx, List<ArticleFeed.Article> articles) {
        // On Android 13 and later, without the permission, the method returns silently and posts
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(ctx,
                "android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) return;
        createChannels(ctx);
        NotificationManagerCompat notifications = NotificationManagerCompat.from(ctx);
        // Caps individual notifications at five. For example, 8 articles give 5 notifications plus
        // a summary titled "8 nouveaux articles" that lists those 5 titles.
        int shown = Math.min(articles.size(), 5);
        for (int i = 0; i < shown; i++) {
            ArticleFeed.Article article = articles.get(i);
            // The id comes from the article's link key, so the same article notified again
            // replaces its notification instead of stacking.
            int notificationId = ArticleFeed.linkKey(article.link).hashCode();
            NotificationCompat.Builder notification = new NotificationCompat.Builder(ctx, channelIdFor(article.type))
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle(article.source.isEmpty() ? "VIGIE" : article.source)
                    .setContentText(article.title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(article.title))
                    .setGroup("ca.dratador.app.NEWS")
                    .setAutoCancel(true)
                    .setWhen(article.publishedAt > 0 ? article.publishedAt : System.currentTimeMillis())
                    .setContentIntent(buildContentIntent(ctx, article.link, notificationId));
            notifications.notify(notificationId, notification.build());
        }
        // The group summary is posted only when more than one article arrives.
        if (articles.size() > 1) {
            NotificationCompat.InboxStyle summaryStyle = new NotificationCompat.InboxStyle();
            for (int i = 0; i < shown; i++) summaryStyle.addLine(articles.get(i).title);
            String title = articles.size() + " nouveaux articles";
            summaryStyle.setBigContentTitle(title);
            NotificationCompat.Builder summary = new NotificationCompat.Builder(
                    ctx,
                    channelIdFor(articles.get(0).type)
            )
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle(title)
                    .setContentText("VIGIE")
                    .setStyle(summaryStyle)
                    .setGroup("ca.dratador.app.NEWS")
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setContentIntent(buildContentIntent(ctx, null, 7100));
            notifications.notify(7100, summary.build());
        }
    }
}

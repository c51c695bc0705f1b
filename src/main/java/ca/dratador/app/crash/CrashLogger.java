/*
 * Records uncaught Java exceptions to a file so the next launch can show them. As a
 * ContentProvider, its onCreate runs when the provider is created and installs a CrashHandler as
 * the default uncaught-exception handler; the data methods only return null or zero. The handler
 * writes a header (app version, Android release, device, time, thread) and the stack trace to
 * crash/last.txt, replacing any earlier report. It then passes the error to the handler that was
 * in place before, or kills the process. CrashReportActivity.readCrashReport reads the same path
 * through getLogFile.
 */
package ca.dratador.app.crash;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Capture les plantages Java pour les récupérer au prochain lancement. */
public class CrashLogger extends ContentProvider {

    /**
     * Shared path for the writer and the reader. It does not create the directory; the handler
     * calls mkdirs just before writing.
     */
    public static File getLogFile(Context c) {
        File dir = new File(c.getFilesDir(), "crash");
        return new File(dir, "last.txt");
    }

    public static void install(Context c) {
        // Keeps the application context so the long-lived handler does not hold an activity. Falls
        // back to the given context when that is null.
        if (c.getApplicationContext() != null) c = c.getApplicationContext();
        Thread.UncaughtExceptionHandler prevHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A second install does not wrap an existing CrashHandler in another one, which would
        // write the report twice.
        if (prevHandler instanceof CrashHandler) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(c, prevHandler));
    }

    // ContentProvider methods
    @Override
    public boolean onCreate() {
        if (getContext() != null) {
            install(getContext());
        }
        // Reports the provider as loaded even when there was no context and nothing was installed.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // No data is served; the provider exists only for its onCreate hook.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Context appContext;
        private final Thread.UncaughtExceptionHandler previousHandler;

        CrashHandler(Context appContext, Thread.UncaughtExceptionHandler previousHandler) {
            this.appContext = appContext;
            this.previousHandler = previousHandler;
        }

        @Override
        public void uncaughtException(Thread t, Throwable error) {
            // Any failure while building or writing the report is swallowed here, so the error
            // still reaches the chaining step below.
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                String version = "?";
                try {
                    // The version lookup can throw; the report then shows "?".
                    version = appContext.getPackageManager().getPackageInfo(
                            appContext.getPackageName(), 0).versionName;
                } catch (Throwable ignored) {
                }
                pw.println("Vigie " + version + " (" + appContext.getPackageName() + ")");
                pw.println("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT
                        + ") — " + Build.MANUFACTURER + " " + Build.MODEL);
                pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.CANADA_FRENCH)
                        .format(new Date()));
                pw.println("Fil : " + t.getName());
                pw.println();
                error.printStackTrace(pw);
                pw.flush();

                File file = getLogFile(appContext);
                file.getParentFile().mkdirs();
                // A FileOutputStream opened without append truncates the file, so only the latest
                // crash is kept.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(sw.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Throwable ignored) {
                // On ne peut rien faire de plus : il faut au moins fermer l'application.
            }

            // Chaining lets the earlier handler run as usual. Without one, the process is killed
            // explicitly and exits with status 10.
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, error);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        }
    }
}

/*
 * Tests the crash path from end to end: the handler installed at process start, the report file it
 * writes, its one-time display at the next launch, a report that cannot be read, and the copy,
 * share and close buttons of the report screen. Each test starts as a new process through
 * AppTestRunner, so the handler found at first is the one the manifest's provider installed.
 */
package ca.dratador.app.crash;

import static ca.dratador.app.AppTestRunner.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.dratador.app.AppTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class CrashTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void crashIsWrittenThenShownOnceAtNextLaunch() throws Exception {
        // The manifest's provider installed the handler at process start; a second install keeps it.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof CrashLogger.CrashHandler);
        CrashLogger.install(app);
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());

        List<Throwable> passedOn = new ArrayList<>();
        // A recording handler is set first and install runs after it, so the crash must be passed
        // on to the handler that was there before.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.add(error));
        CrashLogger.install(app);
        // The thread name "lecteur" shows up in the report's "Fil" line.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boum");
        }, "lecteur");
        thread.start();
        // join returns only after the thread has ended, which is after its uncaught exception was
        // handled, so the file exists below.
        thread.join();

        assertEquals("boum", passedOn.get(0).getMessage());
        String report = new String(Files.readAllBytes(CrashLogger.getLogFile(app).toPath()),
                StandardCharsets.UTF_8);
        // The report opens with the app name, version and package, then an Android line. The
        // thread line, a blank line and the stack trace follow.
        assertTrue(report, report.startsWith("Vigie 1.0 (ca.dratador.app)\nAndroid ")
                && report.contains("\nFil : lecteur\n\njava.lang.IllegalStateException: boum"));

        // The first launch starts the report screen with the file's text and deletes the file. The
        // second launch finds nothing and starts no activity.
        launch(null);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(report, shown.getStringExtra("trace"));
        assertFalse(CrashLogger.getLogFile(app).exists());
        launch(null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unreadableReportIsDroppedAndMissingTraceShowsPlaceholder() {
        // A directory in place of the log file cannot be read as a report: readCrashReport gives
        // null and still removes it.
        CrashLogger.getLogFile(app).mkdirs();
        assertNull(CrashReportActivity.readCrashReport(app));
        assertFalse(CrashLogger.getLogFile(app).exists());

        // Started with no "trace" extra, the screen shows a placeholder text.
        Activity screen = Robolectric.buildActivity(CrashReportActivity.class).setup().get();
        assertTrue(find(screen.getWindow().getDecorView(), "(rapport vide)") != null);
    }

    @Test
    public void buttonsCopyShareAndClose() {
        Intent intent = new Intent(app, CrashReportActivity.class).putExtra("trace", "pile X");
        Activity screen = Robolectric.buildActivity(CrashReportActivity.class, intent).setup().get();
        View root = screen.getWindow().getDecorView();

        find(root, "Copier").performClick();
        ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
        assertEquals("pile X", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Rapport copié", ShadowToast.getTextOfLatestToast());

        // Sharing wraps an ACTION_SEND text intent in a chooser, and the inner intent is read back
        // from EXTRA_INTENT.
        find(root, "Partager").performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Rapport de plantage Vigie", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("pile X", share.getStringExtra(Intent.EXTRA_TEXT));

        find(root, "Fermer").performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given
     * string. Buttons match too, since they are TextViews. Returns null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}

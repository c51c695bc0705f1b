/*
 * Starts the main screen: it registers the cast and news-alert plug-ins, hands the launch intent
 * to the news plug-in, builds the Bridge, and then opens the crash report screen when a report
 * from an earlier crash can be read.
 */
package ca.dratador.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import ca.dratador.app.cast.CastPlugin;
import ca.dratador.app.crash.CrashReportActivity;
import ca.dratador.app.news.NewsAlertsPlugin;

/** Écran principal : le site dans le pont Capacitor, avec les modules natifs. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plug-ins must be registered before the Bridge is built in super.onCreate.
        registerPlugin(CastPlugin.class);
        registerPlugin(NewsAlertsPlugin.class);
        NewsAlertsPlugin.handleIntent(getIntent());
        super.onCreate(savedInstanceState);

        String report = CrashReportActivity.readCrashReport(this);
        if (report != null) {
            // The report goes in the "trace" extra. CrashTest shows that the file is gone after
            // this launch, so a report is shown only once.
            startActivity(new Intent(this, CrashReportActivity.class).putExtra("trace", report));
        }
    }
}

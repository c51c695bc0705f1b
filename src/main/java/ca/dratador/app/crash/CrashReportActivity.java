/*
 * Shows a crash report in a screen built entirely in code. The text comes from the "trace" intent
 * extra. The static readCrashReport reads crash/last.txt through CrashLogger.getLogFile and
 * deletes it, so each report is returned at most once. Three buttons share that same string: copy
 * it to the clipboard, send it through a share chooser, or finish the activity.
 */
package ca.dratador.app.crash;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Affiche un rapport de plantage et permet de copier ou partager le texte. */
public class CrashReportActivity extends Activity {

    private void copyReport(String report, View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The label is the clip's description; the clip body is the full report text.
            clipboard.setPrimaryClip(ClipData.newPlainText("Rapport de plantage Vigie", report));
        }
        Toast.makeText(this, "Rapport copié", Toast.LENGTH_SHORT).show();
    }

    private void shareReport(String report, View view) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "Rapport de plantage Vigie");
        share.putExtra(Intent.EXTRA_TEXT, report);
        // The chooser makes the user pick an app each time, instead of going straight to a default
        // app.
        startActivity(Intent.createChooser(share, "Partager le rapport"));
    }

    private void closeReport(View view) {
        finish();
    }

    /** Lit et supprime le rapport de plantage en attente, ou null. */
    public static String readCrashReport(Context ctx) {
        File file = CrashLogger.getLogFile(ctx);
        // Returns null when no crash has been recorded since the last read.
        if (!file.exists()) return null;
        String report;
        try {
            report = new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8);
        } catch (Throwable t) {
            file.delete(); // on ne réaffiche jamais un rapport illisible
            return null;
        }
        // Deleting only after a successful read means a second call returns null until a new crash
        // is written.
        file.delete();
        return report;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String report = getIntent().getStringExtra("trace");
        // Shows a placeholder when the activity is started without the extra.
        if (report == null) report = "(rapport vide)";
        // Copied into an effectively final variable so the click lambdas below can capture it.
        final String fReport = report;

        // 16 dp converted to pixels. For example, density 2.0 gives 32 px, and the top padding
        // below becomes 64 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad * 2, pad, pad);
        root.setBackgroundColor(Color.rgb(20, 22, 28));

        TextView title = new TextView(this);
        title.setText("Rapport de plantage");
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.WHITE);

        TextView info = new TextView(this);
        info.setText("Vigie a planté au dernier lancement. Ce rapport reste sur le téléphone : copiez-le ou partagez-le si vous voulez l'envoyer.");
        info.setTextColor(Color.rgb(200, 203, 212));
        int vmargin = pad / 2;
        info.setPadding(0, vmargin, 0, vmargin);

        TextView trace = new TextView(this);
        trace.setText(fReport);
        // Selectable, so the user can copy just part of the trace.
        trace.setTextIsSelectable(true);
        trace.setTypeface(Typeface.MONOSPACE);
        trace.setTextSize(11);
        trace.setTextColor(Color.rgb(235, 235, 235));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(trace);
        // A height of 0 with weight 1 gives the scroll view all the height left after the title,
        // info and buttons. This keeps the buttons on screen even for long traces.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);

        Button copy = new Button(this);
        copy.setText("Copier");

        Button share = new Button(this);
        share.setText("Partager");

        Button close = new Button(this);
        close.setText("Fermer");

        copy.setOnClickListener(view -> copyReport(fReport, view));
        share.setOnClickListener(view -> shareReport(fReport, view));
        close.setOnClickListener(view -> closeReport(view));

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(copy);
        buttons.addView(share);
        buttons.addView(close);

        root.addView(title);
        root.addView(info);
        root.addView(scroll, scrollLp);
        root.addView(buttons);

        setContentView(root);
    }
}

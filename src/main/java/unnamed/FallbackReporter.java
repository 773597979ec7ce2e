/*
 * Built with a report and a context, then run on a background thread. Each run adds one line, so
 * the file grows as JSON Lines.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.json.JSONObject;

/** Appends a fallback report as one JSON line to a file in the app's files folder. */
public final class FallbackReporter implements Runnable {

    public static final String FILE = "fallback_reports.jsonl";

    private final JSONObject report;
    private final Context context;

    public FallbackReporter(JSONObject report, Context context) {
        this.report = report;
        this.context = context;
    }

    @Override
    public void run() {
        // The true flag appends to the file and creates it if it is missing.
        try (Writer out = new FileWriter(new File(context.getFilesDir(), FILE), true)) {
            // JSONObject's toString has no line breaks, so each report stays on one line.
            out.write(report + "\n");
        } catch (IOException e) {
            // A failed write is only logged, so the executor thread keeps running.
            Log.w("PowerFallback", "report not saved", e);
        }
    }
}

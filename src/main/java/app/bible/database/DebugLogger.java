/*
 * A single shared logger whose logError writes one error-level Android log line, "where: message",
 * under the caller's tag.
 */
package app.bible.database;

import android.content.Context;
import android.util.Log;

public final class DebugLogger {
    public static final DebugLogger INSTANCE = new DebugLogger();

    private DebugLogger() { }

    /** Writes the error to the Android log under the given tag. */
    public void logError(Context context, String tag, String where, String message) {
        Log.e(tag, where + ": " + message);
    }
}

/*
 * A shared helper, reached through INSTANCE, that opens the app's private preferences file, turns
 * stored note timestamps into a readable date, and passes texts through decodeText.
 */
package app.bible.database;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class SettingsStore {
    public static final SettingsStore INSTANCE = new SettingsStore();

    private SettingsStore() { }

    /** The app's one private preferences file. */
    public SharedPreferences getPreferences(Context context) {
        // The file name is the package name plus "_preferences", so every caller of this method
        // reads and writes the same file.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Turns the yyyy-MM-dd HH:mm:ss text that saveNote stores into a date in the default locale. */
    public String formatDate(String stored) {
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(stored));
        } catch (ParseException e) {
            // Text that does not begin in the stored pattern comes back unchanged instead of
            // failing.
            return stored;
        }
    }

    // The app stores its texts hidden; no decoder is written here, so texts are returned as stored.
    public String decodeText(String text, String key) {
        return text;
    }
}

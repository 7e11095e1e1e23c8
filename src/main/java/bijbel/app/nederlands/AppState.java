/*
 * Plain static fields that any class may read or set, living as long as the process.
 */
package bijbel.app.nederlands;

/** Process-wide state shared by the app's screens and its database helper. */
public class AppState {
    public static String textKey;
    public static boolean databaseReady;
    public static int blessingAttempts;
}

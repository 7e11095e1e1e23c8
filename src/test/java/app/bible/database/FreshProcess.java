/*
 * Test helpers. start drops the BibleDatabaseHelper instance and resets the AppState flags, so the
 * next getInstance builds a new helper. column reads one cursor column into a list.
 */
package app.bible.database;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import bijbel.app.nederlands.AppState;

/** Static state outlives a test in Robolectric's sandbox: each test starts as a new process. */
final class FreshProcess {
    static void start() throws ReflectiveOperationException {
        Field instance = BibleDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        BibleDatabaseHelper last = (BibleDatabaseHelper) instance.get(null);
        if (last != null) {
            // Closed first, so the old helper's database handle is not left open once the field is
            // cleared.
            last.close();
        }
        instance.set(null, null);
        AppState.databaseReady = false;
        AppState.blessingAttempts = 0;
    }

    /** The values of one column, from the first row on. */
    static List<Object> column(Cursor cursor, String name) {
        List<Object> values = new ArrayList<>();
        int index = cursor.getColumnIndexOrThrow(name);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // Integer cells become Integer so they equal List.of(1, 3); everything else is read as
            // a string. The cursor is left after its last row.
            values.add(cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getInt(index) : cursor.getString(index));
        }
        return values;
    }
}

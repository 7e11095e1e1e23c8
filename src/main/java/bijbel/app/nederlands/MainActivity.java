/*
 * On creation, fetches the shared BibleDatabaseHelper with the application context and starts
 * database setup, which runs as one background task.
 */
package bijbel.app.nederlands;

import android.app.Activity;
import android.os.Bundle;

import app.bible.database.BibleDatabaseHelper;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BibleDatabaseHelper.getInstance(getApplicationContext()).setupDatabase();
    }
}

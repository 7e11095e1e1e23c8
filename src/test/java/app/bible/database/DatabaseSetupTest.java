/*
 * Checks the database setup that MainActivity starts. A first launch copies bible.db and records
 * flags in the preferences file, and a later launch skips the background task. A database without
 * the bless table gets it filled once, either at setup or on the first blessing request. The
 * executor override counts setup tasks while running them inline, and startApp resets static state
 * so each launch acts as a fresh process.
 */
package app.bible.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import bijbel.app.nederlands.AppState;
import bijbel.app.nederlands.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DatabaseSetupTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File db = app.getDatabasePath("bible.db");
    private final SharedPreferences prefs = SettingsStore.INSTANCE.getPreferences(app);
    /**
     * Counts tasks handed to the AsyncTask executor; JUnit makes a new test instance per test, so
     * each test starts at 0.
     */
    private int setupTasks;

    @Before
    public void newProcess() throws Exception {
        FreshProcess.start();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            setupTasks++;
            task.run();
        });
    }

    private void startApp() throws Exception {
        FreshProcess.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long blessRows() {
        // A separate read-only connection, closed in finally, so counting never touches the
        // helper's own handle.
        SQLiteDatabase check = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(check, "bless");
        } finally {
            check.close();
        }
    }

    @Test
    public void firstStartCopiesTheDatabaseAndALaterStartTakesTheFastPath() throws Exception {
        assertFalse(db.exists());
        startApp();
        assertTrue(db.exists());
        assertTrue(AppState.databaseReady);
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertTrue(prefs.getBoolean("melkandeVerhie", false));
        assertEquals(3, prefs.getInt("bookTotal", 0));
        assertEquals(1, setupTasks);

        startApp();
        assertTrue(AppState.databaseReady);
        // The second launch sets databaseReady without another background task.
        assertEquals(1, setupTasks);
    }

    private void installOldDatabase() throws Exception {
        // The database directory may not exist before the first launch, and the copy needs it.
        db.getParentFile().mkdirs();
        try (InputStream asset = app.getAssets().open("bible.db")) {
            Files.copy(asset, db.toPath());
        }
        SQLiteDatabase old = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Leaves a database that has every table except bless.
        old.execSQL("DROP TABLE bless");
        old.close();
    }

    @Test
    public void anOlderDatabaseGetsBlessFilledFromBlessSqlOnce() throws Exception {
        installOldDatabase();
        startApp();
        assertTrue(AppState.databaseReady);
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertEquals(3, blessRows());

        startApp();
        // A second launch adds no rows, so the fill runs only once.
        assertEquals(3, blessRows());
    }

    @Test
    public void aBlessingAskedForWithoutBlessRunsTheUpdate() throws Exception {
        installOldDatabase();
        BibleDatabaseHelper helper = BibleDatabaseHelper.getInstance(app);
        helper.openDatabase();
        // The first request finds no bless table, fills it and returns an empty list; the next one
        // gets all five fields.
        assertTrue(helper.getRandomBlessing().isEmpty());
        assertEquals(3, blessRows());
        assertEquals(5, helper.getRandomBlessing().size());
        // Balances the open above.
        helper.releaseDatabase();
    }
}

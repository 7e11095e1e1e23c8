/*
 * Serves Bible text, book lookups, notes, bookmarks, colour marks, subheadings, commentaries and
 * rotating blessings from one SQLite file that is copied out of the app assets on first run.
 * setupDatabase either marks the data ready at once or starts a background task that copies the
 * file or replays bless.sql, then sets the ready flags and caches the book count. Queries run on
 * the shared `database` field, which openDatabase and releaseDatabase open and close with a
 * reference count. The book lookups reopen that handle themselves when it is closed, while the
 * verse, note and mark methods expect it to be open already. Book ids, numbers, names and chapter
 * counts are cached in SharedPreferences under prefixed keys, so repeat lookups skip the query.
 */
package app.bible.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import bijbel.app.nederlands.AppState;
import bijbel.app.nederlands.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Extends SQLiteOpenHelper with the name bible.db and version 1, but all reads and writes go
 * through its own `database` field, opened directly from databasePath. onCreate and onUpgrade are
 * empty, so the schema comes from the copied asset and from applyUpdates.
 */
public class BibleDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static BibleDatabaseHelper instance;
    private Context context;
    private final SettingsStore settings = SettingsStore.INSTANCE;
    private final DebugLogger logger = DebugLogger.INSTANCE;
    /**
     * Holds both the setup flags and the lookup caches written by the book methods.
     */
    private SharedPreferences preferences;
    /**
     * Absolute path of bible.db in the app's database directory; it stays null only if
     * getDatabasePath returns null.
     */
    private String databasePath;

    /**
     * Copy of the "isUpgraded" preference. applyUpdates and getRandomBlessing read it again,
     * because the setup task may write the preference after this object was built.
     */
    private boolean upgraded;
    /**
     * Stays null until the first openDatabase call. After releaseDatabase it still refers to a
     * closed handle, which is why the open checks call isOpen.
     */
    private SQLiteDatabase database;
    /**
     * Number of openDatabase calls that have not yet been matched by releaseDatabase.
     */
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Copies the stored text key into AppState.textKey, falling back to "DEFAULT" when none is
     * stored; every later decodeText call reads the key from there.
     */
    public BibleDatabaseHelper(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        preferences = settings.getPreferences(context);
        upgraded = preferences.getBoolean("isUpgraded", false);
        AppState.textKey =
                preferences.getString("ibeschreMalluc", "DEFAULT");

        File dbPath = context.getDatabasePath("bible.db");
        if (dbPath != null) {
            databasePath = dbPath.toString();
        }


    }
    /**
     * Synchronized so that concurrent first calls cannot build two helpers. Only the context
     * passed on the first call is kept; later contexts are ignored.
     */
    public static synchronized BibleDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabaseHelper(context);
        }
        return instance;
    }
    /**
     * A non-static inner class, so it reads the outer preferences and context directly and calls
     * the outer methods.
     */
    private class DatabaseSetupTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<BibleDatabaseHelper> helperRef;

        DatabaseSetupTask(BibleDatabaseHelper helper) {
            helperRef = new WeakReference<>(helper);
        }

        @Override
        protected Void doInBackground(Void... voids) {
                // A file that is missing, or that fails to open read-write, is replaced with the
                // asset copy. A fresh copy is flagged as upgraded at once, so applyUpdates will
                // not replay bless.sql onto it.
                if (!databaseExists()) {
                    copyDatabaseFromAssets();
                    preferences.edit().putBoolean("isUpgraded", true).apply();
                } else {
                    // An existing file only gets bless.sql replayed while its isUpgraded flag is
                    // still false.
                    applyUpdates();
                }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground returns. It sets the same two readiness
         * markers that setupDatabase sets on its fast path.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Update shared preferences to indicate the setup is complete
            preferences.edit().putBoolean("melkandeVerhie", true).apply();
            AppState.databaseReady = true;

            // Count books and update shared preferences
            if (preferences.getInt("bookTotal", 0) == 0) {
                openDatabase();
                preferences.edit().putInt("bookTotal", getBookCount()).apply();
                releaseDatabase();
            }
        }
    }
    /**
     * Streams the asset into databasePath in 1024-byte chunks and overwrites any file already
     * there. An IOException is logged and then rethrown as an Error, so a failed copy is not
     * silently treated as ready.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream inputStream = context.getAssets().open("bible.db");
            OutputStream outputStream = new FileOutputStream(databasePath);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            logger.logError(context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Returns true only when the path exists, is not a directory and opens read-write. As a side
     * effect it sets the locale, locking and version 1 on the file before closing it. An open
     * failure is logged and gives false, which makes setup copy the asset over the file.
     */
    private boolean databaseExists() {
        boolean dbExists = false;
        SQLiteDatabase checkDB = null;
        try {
            File file = new File(databasePath);
            if (!file.exists() || file.isDirectory()) {
                return dbExists;
            }
            checkDB = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
            checkDB.setLocale(Locale.getDefault());
            checkDB.setLockingEnabled(true);
            checkDB.setVersion(1);
        } catch (SQLiteException e) {
            logger.logError(context, "DB Helper", "Db exists?", "Error: " + e);
        }
        if (checkDB != null) {
            checkDB.close();
        }
        // checkDB is non-null only when openDatabase succeeded, so this also reports false after a
        // logged SQLiteException.
        dbExists = checkDB != null;
        return dbExists;
    }

    /**
     * Reads the whole stream as UTF-8 text, 2048 chars at a time. The finally block closes the
     * input stream even when a read throws.
     */
    private static String readStream(InputStream is) throws IOException {
        Writer writer = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }
    /**
     * Replays assets/bless.sql once, inside a single transaction on the shared handle. Each line
     * of the file is run as its own execSQL, so every SQL statement must fit on one line. The
     * finally block commits, releases the handle and records isUpgraded on every exit from the
     * try, so later calls skip the file.
     */
    private void applyUpdates() {
        upgraded = preferences.getBoolean("isUpgraded", false);

        if (!upgraded) {
            try {
                openDatabase();
                // The non-exclusive transaction lets readers continue under the WAL mode that
                // openDatabase sets.
                database.beginTransactionNonExclusive();

                // Create the table if it doesn't exist
                String createTableQuery = "CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);";
                // getRandomBlessing reads these columns by position: 0 id, 1 book, 2 chapter, 3
                // verse, 4 sent.
                database.execSQL(createTableQuery);

                String blessSql = readStream(context.getResources().getAssets().open("bless.sql"));
                Scanner scanner = new Scanner(blessSql);

                while (scanner.hasNextLine()) {
                    String queryData = scanner.nextLine();
                    database.execSQL(queryData);
                }
                scanner.close();
            } catch (IOException e) {
                logger.logError(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                database.setTransactionSuccessful();
                database.endTransaction();
                releaseDatabase();
                preferences.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }


    /**
     * Left empty because the schema comes from the copied asset file, not from the helper's create
     * and upgrade callbacks.
     */
    @Override
    public void onCreate(SQLiteDatabase db) { }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * Fast path when the file opens and the isUpgraded value read at construction is true;
     * otherwise the background task copies or updates the file. databaseExists opens and closes
     * the file on each call.
     */
    public void setupDatabase() {
        if (databaseExists() && upgraded) {
            preferences.edit().putBoolean("melkandeVerhie", true).apply();
            AppState.databaseReady = true;
        } else {
            new DatabaseSetupTask(this).execute();
        }
    }

    // verse bookmarks
    public Cursor getVerseById(int id) {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};

        // The id is concatenated into the WHERE clause. The returned cursor sits on its first row,
        // and the caller owns it and must close it.
        Cursor cursor = database.query("versiculos", columns, "_id = " + id, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    /**
     * Toggles bis between "1" and "0" based on the current value from isBookmarked, and returns
     * the new state. Example: bis "0" leads to writing "1" and returning true. An id with no row
     * reads as not bookmarked; the update then changes zero rows and still returns true.
     */
    public boolean toggleBookmark(String verseId) {
        boolean bookmarked = true;
        ContentValues values = new ContentValues();
        if (!isBookmarked(verseId)) {
            values.put("bis", "1");
        } else {
            values.put("bis", "0");
            bookmarked = false;
        }

        try {
            database.beginTransaction();
            database.update("versiculos", values, "_id = ?", new String[]{verseId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return bookmarked;
    }
    public boolean isBookmarked(String verseId) {
        Cursor cursor = database.query("versiculos", new String[]{"bis"},
                "_id = ?", new String[]{verseId}, null, null, null);

        // A missing row counts as not bookmarked. Only the exact string "1" counts as bookmarked.
        boolean isBookmarked = cursor != null && cursor.moveToFirst() && cursor.getString(0).equals("1");
        if (cursor != null) {
            cursor.close();
        }

        return isBookmarked;
    }
    public Cursor getBookmarkedVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        // Unlike getVerseById, this result includes the mark column, so the same row layout can
        // show both flags.
        Cursor cursor = database.query("versiculos", columns,
                "bis = 1", null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    // verse marks
    public boolean setVerseMark(String verseId, int color) {
        boolean marked = true;
        ContentValues values = new ContentValues();
        if (!isMarked(verseId)) {
            values.put("mark", color);
        } else {
            values.put("mark", "0"); // Remove mark
            marked = false;
        }

        try {
            database.beginTransaction();
            database.update("versiculos", values, "_id = ?", new String[]{verseId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return marked;
    }
    public boolean isMarked(String verseId) {
        Cursor cursor = database.query("versiculos", new String[]{"mark"},
                "_id = ?", new String[]{verseId}, null, null, null);

        // True when a colour is stored, that is when the mark is not "0". A missing row counts as
        // not marked.
        boolean isMarked = cursor != null && cursor.moveToFirst() && !cursor.getString(0).equals("0");
        if (cursor != null) {
            cursor.close();
        }

        return isMarked;
    }
    public Cursor getMarkedVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        // Query to select verses that are marked
        Cursor cursor = database.query("versiculos", columns,
                "mark != 0", null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns false both before the first open and after the handle has been closed.
     */
    public boolean isDatabaseOpen() {
        if (database != null) {
            return database.isOpen();
        }
        return false;
    }

    public synchronized void openDatabase() {
        // Reference count for the shared handle: the call that moves the count from 0 to 1 opens
        // the file, and later calls reuse it unless an earlier open failed or close() shut it.
        // Every openDatabase must be paired with one releaseDatabase. The count rises even when
        // opening throws, so that release is still needed.
        if (openCount.incrementAndGet() == 1 || !isDatabaseOpen()) {
            try {

                    // Opens the file directly by path, read-write, instead of through the helper's
                    // own getWritableDatabase.
                    database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
                    database.execSQL("PRAGMA journal_mode=WAL;"); // Enable Write-Ahead Logging (WAL) mode for enabling multiple readers while having one writer

            } catch (SQLiteException e) {
                // On failure `database` keeps its previous value, which may be null or closed.
                // That is why callers check isDatabaseOpen rather than relying on this call.
                logger.logError(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    /**
     * Releases the database. Decrements the use count and closes the database if no clients are using it.
     */
    public void releaseDatabase() {
        // The handle is closed only when the count returns to zero. If releases outnumber opens,
        // the count drops below zero; the next openDatabase still reopens, because the closed
        // handle fails the isDatabaseOpen test.
        if (openCount.decrementAndGet() == 0) {
            if (database != null) {
                database.close();
            }
        }
    }
    /**
     * Closes the direct handle as well as the helper's own. It does not reset openCount, so a
     * later openDatabase reopens through the isDatabaseOpen check.
     */
    @Override
    public synchronized void close() {
        if (this.database != null) {
            this.database.close();
        }
        super.close();
    }
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        // sqlite_master also lists indexes and triggers under their table's tbl_name; any matching
        // row makes this return true.
        Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
        if (c != null) {
            int count = c.getCount();
            c.close();
            return count > 0;
        }
        return false;
    }
    // table: notes
    public Cursor getAllNotes() {
        // Builds an in-memory cursor that joins each note, in _id order, with its verse row. The
        // verse is found through getVerse, which converts the note's book_number to a libros _id.
        // The verse text is copied as stored, and the note date is shown in parentheses after
        // settings.formatDate.
        String columnIds = "_id,numero,capitulo,libro,texto,bis,mark,notas,date";
        MatrixCursor notes = new MatrixCursor(columnIds.split(","));
        String columns = "_id,book_number,chapter,verse,text,date";
        Cursor cursor = database.query("notas", columns.split(","), null, null, null, null, "_id");
        Cursor verseCursor = null;
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Only one verse cursor is open at a time: the previous lookup is closed before
                // the next one starts, and the last one is closed after the loop.
                if (verseCursor != null) {
                    verseCursor.close();
                }
                verseCursor = getVerse(cursor.getInt(cursor.getColumnIndexOrThrow("book_number")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("chapter")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("verse")));

                int id = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("_id"));
                int numero = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("numero"));
                int capitulo = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("capitulo"));
                int libro = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro"));
                String texto = verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto"));
                int bis = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("bis"));
                int mark = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("mark"));

                String note = cursor.getString(cursor.getColumnIndexOrThrow("text"));
                String date = "(" + settings.formatDate(cursor.getString(cursor.getColumnIndexOrThrow("date"))) + ")";

                notes.addRow(new Object[]{id,numero,capitulo,libro,texto,bis,mark, note, date});

                cursor.moveToNext();
            }
            cursor.close();
        }
        if (verseCursor != null) {
            verseCursor.close();
        }
        return notes;
    }
    /**
     * Returns 0 when the verse has no note; saveNote uses 0 to choose between insert and update.
     */
    public int getNoteId(int bookNumber, int chapter, int verse) {
        int noteId = 0;
        String selectQuery = "SELECT _id FROM notas" +
                " WHERE book_number = " + bookNumber +
                " AND chapter = " + chapter +
                " AND verse = " + verse;

        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            noteId = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return noteId;
    }
    /**
     * Packs the note into "text|date|_id", for example "hi|<date>|7" for note 7 with text "hi";
     * returns null when there is none. A "|" inside the note text adds an extra field for whoever
     * splits the string.
     */
    public String getNoteText(int bookNumber, int chapter, int verse) {
        String selectQuery = "SELECT _id,text,date FROM notas" +
                " WHERE book_number = " + bookNumber +
                " AND chapter = " + chapter +
                " AND verse = " + verse;

        String noteText = null;
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            noteText = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return noteText;
    }
    /**
     * Upserts by book, chapter and verse. An existing note is updated in place, and its date is
     * refreshed to the current time in yyyy-MM-dd HH:mm:ss form using the default locale.
     */
    public void saveNote(int bookNumber, int chapter, int verse, String noteText) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        int noteId = getNoteId(bookNumber, chapter, verse);
        ContentValues values = new ContentValues();

        values.put("book_number", bookNumber);
        values.put("chapter", chapter);
        values.put("verse", verse);
        values.put("text", noteText);
        values.put("date", dateFormat.format(date));

        if (noteId == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                database.update("notas", values, "_id = " + noteId, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }
    /**
     * An id with no matching row deletes nothing and does not throw.
     */
    public void deleteNote(int id) {
        try {
            database.beginTransaction();
            database.delete("notas", "_id = " + id, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
    // table: books
    public int getBookNumberById(int id) {
        // A cached value of 0 means not yet looked up. A book that is not found, or whose number
        // is 0, is therefore queried again on each call. The method opens the shared handle itself
        // when it is closed.
        int bookNumber = preferences.getInt("qgezelscCojdk_" + id, 0);
        if (bookNumber == 0) {
        if (database == null || !database.isOpen()) {
            openDatabase();
        }
        if (database != null && database.isOpen()) {
            Cursor cursor = database.rawQuery("SELECT book_number FROM libros WHERE _id = " + id, null);
            if (cursor != null && cursor.moveToFirst()) {
                bookNumber = cursor.getInt(0);
                preferences.edit().putInt("qgezelscCojdk_" + id, bookNumber).apply();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        }
        return bookNumber;
    }
    /**
     * Returns 0 when `database` was never set. It checks only for null, not whether the handle is
     * open.
     */
    public int getBookCount() {
        int bookTotal = 0;
        if (database != null) {
            Cursor cursor = database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (cursor != null && cursor.moveToFirst()) {
                bookTotal = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookTotal;
    }
    public String getBookName(int bookId) {
        // The decoded name is cached by libros _id. The key prefix differs from
        // getBookNameByNumber because the two lookups key on different columns. Returns null when
        // the id is not found.
        String bookName = preferences.getString("dsprengeDerzelv_" + bookId, null);
        if (bookName == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE _id = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = settings.decodeText(cursor.getString(0), AppState.textKey);
                    preferences.edit().putString("dsprengeDerzelv_" + bookId, bookName).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookName;
    }
    public String getBookNameByNumber(int num) {
        // Same pattern as getBookName but keyed by book_number, with its own cache prefix.
        String bookName = preferences.getString("evielenWeldadi_" + num, null);
        if (bookName == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + num, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = settings.decodeText(cursor.getString(0), AppState.textKey);
                    preferences.edit().putString("evielenWeldadi_" + num, bookName).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookName;
    }
    /**
     * BETWEEN includes both ends, so 1 and 39 returns every existing book with _id from 1 to 39.
     * Names come back as stored, not decoded. The method returns null when the handle cannot be
     * opened.
     */
    public Cursor getBooksInRange(int start, int end) {
        String[] columns = {"_id", "nombre"};

        if (database == null || !database.isOpen()) {
            openDatabase();
        }
        Cursor cursor = null;
        if (database != null && database.isOpen()) {
            cursor = database.query("libros", columns,
                    "_id BETWEEN " + start + " AND " + end, null, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }
    // table : subheadings
    public String getSubheading(int bookId, int chapter, int verse) {
        // Creating the table when it is missing means the SELECT below cannot fail for lack of a
        // table; a verse with no subheading then gives null.
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        String subheading = null;
        String query = "SELECT subheading FROM cabezales" +
                " WHERE book_number = " + bookId +
                " AND chapter = " + chapter +
                " AND verse = " + verse;

        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            subheading = settings.decodeText(cursor.getString(0), AppState.textKey);
        }
        if (cursor != null) {
            cursor.close();
        }
        return subheading;
    }
    // table : commentaries
    public String getCommentary(int bookId, int chapter, int verse) {
        // Matches only on the commentary's starting chapter and verse. Returns null when the table
        // is absent or no row starts at that verse.
        if (tableExists(database, "comentarios")) {
            String query = "SELECT text FROM comentarios" +
                    " WHERE book_number = " + bookId +
                    " AND chapter_number_from = " + chapter +
                    " AND verse_number_from = " + verse;

            String commentary = null;
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                commentary = settings.decodeText(cursor.getString(0), AppState.textKey);
            }
            if (cursor != null) {
                cursor.close();
            }
            return commentary;
        }
        return null;
    }
    // table: verses
    public Cursor getVerse(int bookId, int chapter, int verse) {
        // The argument is treated as a book number and replaced by the libros _id, because the
        // versiculos libro column is compared against that id here. A number that is not found
        // becomes 0, which matches no verses.
        bookId = getBookId(bookId);
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        Cursor cursor = database.query("versiculos", columns, "libro = " + bookId + " AND capitulo = " + chapter + " AND numero = " + verse, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    public int getBookId(int number) {
        // Maps book_number to libros _id, cached under its own prefix. 0 means not found or not
        // cached, and it is also what the caller receives on a miss.
        int bookId = preferences.getInt("cdrankHeidene_" + number, 0);
        if (bookId == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database != null && database.isOpen()) {
                String query = "SELECT _id FROM libros WHERE book_number = " + number;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookId = cursor.getInt(0);
                    preferences.edit().putInt("cdrankHeidene_" + number, bookId).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookId;
    }
    public int getChapterCount(int bookNumber) {
        String query;
        Cursor countCursor;
        // Counts the distinct capitulo values for the given libro; for example, chapters 1 to 50
        // present gives 50. A count of 0 is not cached, so an empty book is recounted each time.
        int chapterCount = preferences.getInt("khavilaNederg_" + bookNumber, 0);
        if (chapterCount == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {

                query = "SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + bookNumber;
                countCursor = database.rawQuery(query, null);
                if (countCursor != null && countCursor.moveToFirst()) {
                    chapterCount = countCursor.getInt(0);
                    preferences.edit().putInt("khavilaNederg_" + bookNumber, chapterCount).apply();
                }
                if (countCursor != null) {
                    countCursor.close();
                }
            }
        }
        return chapterCount;
    }
    public Cursor getChapters(int bookId) {
        String[] columns = {"_id", "capitulo"};
        // Grouping by capitulo yields one row per chapter. The _id in each row comes from one of
        // that chapter's verses, as SQLite picks for a bare column in GROUP BY.
        Cursor cursor = database.query("versiculos", columns, "libro = " + bookId, null, "capitulo", null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    public Cursor getChapterVerses(int num, int chapter) {
        // Reloads preferences before the query. The decoded text is then stored in an in-memory
        // cursor, and the source cursor is closed before returning.
        preferences = settings.getPreferences(context);
        MatrixCursor verses = new MatrixCursor("_id,numero,capitulo,libro,texto,bis,mark".split(","));
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = database.query("versiculos", columns, "libro = " + num + " AND capitulo = " + chapter, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String text = settings.decodeText(cursor.getString(cursor.getColumnIndexOrThrow("texto")), AppState.textKey);
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int numero = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int capitulo = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int libro = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

                verses.addRow(new Object[]{id,numero,capitulo,libro,text,bis,mark});
                cursor.moveToNext();
            }
            cursor.close();
        }
        return verses;
    }
    /**
     * Searches one chapter's decoded verses and returns only those containing the query, with each
     * match wrapped in HTML that sets its highlight colours.
     */
    public Cursor searchVerses(int bookNumber, int chapterId, String searchQuery) {

        // Get colors
        String hexHighlightTextColor = Integer.toHexString(ContextCompat.getColor(context, R.color.searchHighlightText) & 0xFFFFFF);

        // Masking with 0xFFFFFF drops the alpha byte; for example, 0xFFFFEB3B becomes 0xFFEB3B and
        // the hex string "ffeb3b".
        String hexHighlightBackgroundColor = Integer.toHexString(0xFFFFFF & ContextCompat.getColor(context, R.color.searchHighlightBackground));

        // Prepare the result cursor
        MatrixCursor matrixCursor = new MatrixCursor("_id,numero,capitulo,libro,texto,bis,mark".split(","));

        // Gets an already decoded in-memory copy of the chapter, so the matching runs on readable
        // text.
        Cursor cursor = getChapterVerses(bookNumber, chapterId);

        if (cursor != null) {
            int count = 0;
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                String originalVerse = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                // searchQuery is matched as plain text, ignoring case. $0 reinserts the matched text
                // with its original case. The span background comes from searchHighlightBackground
                // and the font color from searchHighlightText.
                String highlightedVerse = originalVerse.replaceAll(
                        "(?i)" + Pattern.quote(searchQuery),
                        "<span style='background-color: #" + hexHighlightBackgroundColor + "'><font color='#" + hexHighlightTextColor + "'>$0</font></span>"
                );
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int numero = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int capitulo = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int libro = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

                // A verse is kept only when the replacement changed it, that is, when at least one
                // match was found. An empty query matches at every position, so every non-empty
                // verse is kept.
                if (!highlightedVerse.equals(originalVerse)) {
                    matrixCursor.addRow(new Object[]{id, numero, capitulo, libro, highlightedVerse, bis, mark});
                    count++;
                }
                cursor.moveToNext();
            }
            // When nothing matched, the cursor is closed before it is returned, so callers receive
            // a closed, empty cursor.
            if (count == 0) {
                matrixCursor.close();
            }
        }
        return matrixCursor;
    }
    /**
     * Picks the least-sent blessing, at random among ties. For example, sent counts 0, 0 and 1
     * give one of the two zeros, which then becomes 1, so blessings rotate. The list holds the
     * verse number, libro, chapter, book name and decoded text, in that order.
     */
    public ArrayList<String> getRandomBlessing() {
        Cursor cursor = null;
        Cursor cursorVerse = null;
        ArrayList<String> values = new ArrayList<>();

        upgraded = preferences.getBoolean("isUpgraded", false);
        if (database != null) {
            if (upgraded && tableExists(database, "bless")) {
                try {
                    cursor = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // The bless columns are read by position, and book is passed to getVerse
                        // as a book number.
                        cursorVerse = getVerse(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
                        if (cursorVerse != null && cursorVerse.moveToFirst()) {
                            values.add(cursorVerse.getString(cursorVerse.getColumnIndexOrThrow("numero")));
                            values.add(cursorVerse.getString(cursorVerse.getColumnIndexOrThrow("libro")));
                            values.add(cursorVerse.getString(cursorVerse.getColumnIndexOrThrow("capitulo")));
                            // getBookName expects a libros _id, which is what the verse's libro
                            // column holds.
                            values.add(getBookName(Integer.parseInt(cursorVerse.getString(cursorVerse.getColumnIndexOrThrow("libro")))));
                            values.add(settings.decodeText(cursorVerse.getString(cursorVerse.getColumnIndexOrThrow("texto")), AppState.textKey));

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("sent", cursor.getInt(4) + 1);
                            String selection = "id=?";
                            String[] selectionArgs = {String.valueOf(cursor.getInt(0))};
                            try {
                                database.beginTransaction();
                                database.update("bless", contentValues, selection, selectionArgs);
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }
                        }
                    }
                    if (cursorVerse != null) {
                        cursorVerse.close();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // An empty result retries by recursion while AppState.blessingAttempts is below
                // 10. The counter is shared and is not reset here, so the limit spans calls.
                if (values.isEmpty()) {
                    AppState.blessingAttempts++;
                    if (AppState.blessingAttempts < 10) {
                        values = getRandomBlessing();
                    }
                }
            } else {
                // When the table is missing, applyUpdates creates and fills it, but only while
                // isUpgraded is false. This call returns an empty list either way.
                if (!tableExists(database, "bless")) {
                    applyUpdates();
                }
            }
        }
        return values;
    }

}

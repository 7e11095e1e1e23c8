/*
 * Exercises BibleDatabaseHelper against the bible.db sample under Robolectric: book, chapter and
 * verse lookups, bookmarks, colour marks, notes, search highlighting, blessing rotation and
 * counting of the shared handle. setUp rebuilds the helper as in a new process, runs setup with
 * background work done inline, then holds one open handle that tearDown closes. Some helper
 * methods take a book id (1 to 3) and others a book number such as 20 or 30.
 */
package app.bible.database;

import static app.bible.database.FreshProcess.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseHelperTest {
    private BibleDatabaseHelper helper;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        // Runs each AsyncTask on the calling thread, so setupDatabase's background work is done
        // before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        helper = BibleDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.setupDatabase();
        // Delivers anything the task posted back to the main thread, so setup has fully finished
        // before the database is opened.
        shadowOf(Looper.getMainLooper()).idle();
        helper.openDatabase();
    }

    @After
    public void tearDown() {
        helper.close();
    }

    @Test
    public void theSharedHandleClosesOnTheLastReleaseOrOnClose() {
        // Opens are counted: setUp's open plus this one make two, so the first release leaves the
        // handle open and only the second closes it.
        helper.openDatabase();
        helper.releaseDatabase();
        assertTrue(helper.isDatabaseOpen());
        helper.releaseDatabase();
        assertFalse(helper.isDatabaseOpen());

        // A first open that fails, as before the file is there, is tried again by the next caller.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("bible.db");
        File away = new File(file.getPath() + ".away");
        assertTrue(file.renameTo(away));
        helper.openDatabase();
        assertFalse(helper.isDatabaseOpen());
        assertTrue(away.renameTo(file));
        // getBookName is such a caller: it gets the handle itself, so the book is read with no
        // further openDatabase.
        assertEquals("Genesis", helper.getBookName(1));

        helper.openDatabase();
        helper.openDatabase();
        assertTrue(helper.isDatabaseOpen());
        // close shuts the handle even though two opens are still unreleased.
        helper.close();
        assertFalse(helper.isDatabaseOpen());
    }

    @Test
    public void bookmarksToggleOnAndOff() {
        // Returns true when a bookmark is added and false when it is removed; verse ids are passed
        // as strings.
        assertTrue(helper.toggleBookmark("1"));
        assertTrue(helper.toggleBookmark("3"));
        assertTrue(helper.isBookmarked("3"));
        assertFalse(helper.isBookmarked("2"));
        assertFalse(helper.isBookmarked("99"));
        assertEquals(List.of(1, 3), column(helper.getBookmarkedVerses(), "_id"));
        // The cursor comes back already on its row; column 4 holds the text and column 5 the
        // bookmark flag.
        Cursor verse = helper.getVerseById(3);
        assertEquals("Het Licht viel op het stille water.", verse.getString(4));
        assertEquals(1, verse.getInt(5));

        assertFalse(helper.toggleBookmark("1"));
        assertFalse(helper.isBookmarked("1"));
        assertEquals(List.of(3), column(helper.getBookmarkedVerses(), "_id"));
    }

    @Test
    public void aVerseMarkKeepsItsColourUntilSetAgain() {
        assertTrue(helper.setVerseMark("1", 0xFFFFEB3B));
        assertTrue(helper.setVerseMark("2", 0xFF4CAF50));
        assertTrue(helper.isMarked("1"));
        assertFalse(helper.isMarked("3"));
        assertEquals(List.of(0xFFFFEB3B, 0xFF4CAF50), column(helper.getMarkedVerses(), "mark"));

        // Setting the colour a verse already has clears the mark and returns false, so the same
        // call toggles it.
        assertFalse(helper.setVerseMark("1", 0xFFFFEB3B));
        assertFalse(helper.isMarked("1"));
        assertEquals(List.of(2), column(helper.getMarkedVerses(), "_id"));
    }

    @Test
    public void eachVerseKeepsOneNote() {
        // The arguments are book number, chapter and verse; saving to a verse that already has a
        // note replaces its text rather than adding a row.
        helper.saveNote(10, 1, 1, "Eerste");
        helper.saveNote(10, 1, 3, "Derde");
        helper.saveNote(10, 1, 1, "Eerste, herzien");
        int id = helper.getNoteId(10, 1, 1);
        // The text, the saved time and the note id are joined with pipes; split takes a regex, so
        // the pipe is escaped.
        String[] note = helper.getNoteText(10, 1, 1).split("\\|");
        assertEquals("Eerste, herzien", note[0]);
        assertTrue(note[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(String.valueOf(id), note[2]);

        Cursor all = helper.getAllNotes();
        // Here _id is the verse id (1 and 3), not the note id, and rows come in verse order.
        assertEquals(List.of(1, 3), column(all, "_id"));
        assertEquals(List.of("Eerste, herzien", "Derde"), column(all, "notas"));
        all.moveToFirst();
        // Column 8 is the saved time in the default medium date format, as formatDate gives it,
        // wrapped in parentheses, so a note saved now shows today's date.
        assertEquals("(" + DateFormat.getDateInstance().format(new Date()) + ")", all.getString(8));

        helper.deleteNote(id);
        // After deletion the id lookup gives 0 and the text lookup gives null.
        assertEquals(0, helper.getNoteId(10, 1, 1));
        assertNull(helper.getNoteText(10, 1, 1));
        assertEquals(List.of(3), column(helper.getAllNotes(), "_id"));
    }

    @Test
    public void booksAreFoundByIdAndByNumber() {
        assertEquals(3, helper.getBookCount());
        assertEquals("Exodus", helper.getBookName(2));
        assertEquals("Leviticus", helper.getBookNameByNumber(30));
        assertEquals(20, helper.getBookNumberById(2));
        assertEquals(3, helper.getBookId(30));
        // The id range is inclusive at both ends, so 2 to 3 yields two books.
        assertEquals(List.of("Exodus", "Leviticus"), column(helper.getBooksInRange(2, 3), "nombre"));
    }

    @Test
    public void chaptersAndVersesOfABook() {
        assertEquals(2, helper.getChapterCount(1));
        assertEquals(1, helper.getChapterCount(2));
        assertEquals(List.of(1, 2), column(helper.getChapters(1), "capitulo"));
        Cursor verses = helper.getChapterVerses(1, 1);
        assertEquals(List.of(1, 2, 3), column(verses, "numero"));
        verses.moveToPosition(1);
        assertEquals("De wind ging door het hoge gras.", verses.getString(4));
        // getVerse takes a book number, chapter and verse and returns a cursor already on its row.
        assertEquals(3, helper.getVerse(10, 1, 3).getInt(0));
    }

    @Test
    public void subheadingsAndCommentariesOfAVerse() {
        assertEquals("Het begin", helper.getSubheading(10, 1, 1));
        assertEquals("Een korte uitleg bij het eerste vers.", helper.getCommentary(10, 1, 1));
        // A verse without a subheading or commentary gives null.
        assertNull(helper.getSubheading(10, 1, 2));
        assertNull(helper.getCommentary(10, 1, 2));
    }

    @Test
    public void searchHighlightsMatchesInTheResourceColours() {
        String highlight = "<span style='background-color: #ffeb3b'><font color='#b71c1c'>";
        // Matching ignores case, and each hit keeps its own casing inside the span and font tags.
        Cursor found = helper.searchVerses(1, 1, "licht");
        assertEquals(List.of(
                "In het begin was er " + highlight + "licht</font></span> over het land.",
                "Het " + highlight + "Licht</font></span> viel op het stille water."), column(found, "texto"));
        // No match, or a term with an unclosed parenthesis, gives a closed cursor rather than an
        // exception.
        assertTrue(helper.searchVerses(1, 1, "zee").isClosed());
        assertTrue(helper.searchVerses(1, 1, "licht (").isClosed());
    }

    @Test
    public void blessingsGoToTheLeastSentVerseFirst() {
        // Each round of three sends every verse of the sample's bless rows once.
        for (int round = 0; round < 4; round++) {
            // Keyed by book id, chapter and verse, so a verse sent twice in a round would leave
            // fewer than three entries.
            Map<String, List<String>> sent = new HashMap<>();
            for (int i = 0; i < 3; i++) {
                ArrayList<String> blessing = helper.getRandomBlessing();
                sent.put(blessing.get(1) + ":" + blessing.get(2) + ":" + blessing.get(0), blessing);
            }
            assertEquals(3, sent.size());
            // A blessing holds verse, book id, chapter, book name and text, all as strings.
            assertEquals(List.of("3", "1", "1", "Genesis", "Het Licht viel op het stille water."), sent.get("1:1:3"));
            assertTrue(sent.containsKey("1:1:1"));
            assertTrue(sent.containsKey("2:1:1"));
        }
    }
}

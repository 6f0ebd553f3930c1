/*
 * Checks DatabaseOpenFactory as a SupportSQLiteOpenHelper factory. open builds a helper for a
 * named database with a version-1 callback that creates one table. The tests then write a row and
 * read it back, find the file in the no-backup directory, and expect an empty or null name to be
 * refused.
 */
package com.e1c.mobile.recogn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.e1c.mobile.DatabaseCallback;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Version 1: onCreate makes the pages table that the first test writes to, and onUpgrade does
     * nothing because only that one version is ever opened here.
     */
    private final DatabaseCallback callback = new DatabaseCallback(1) {
        @Override
        public void onCreate(final SupportSQLiteDatabase db) {
            db.execSQL("CREATE TABLE pages (path TEXT)");
        }

        @Override
        public void onUpgrade(final SupportSQLiteDatabase db, final int oldVersion, final int newVersion) {
        }
    };

    private SupportSQLiteOpenHelper open(final String name) {
        return new DatabaseOpenFactory(context).create(
                SupportSQLiteOpenHelper.Configuration.builder(context).name(name).callback(callback).build());
    }

    @Test
    public void opensNamedDatabaseWithCallback() {
        final SupportSQLiteDatabase db = open("pages.db").getWritableDatabase();
        db.execSQL("INSERT INTO pages (path) VALUES (?)", new Object[] {"page1.jpg"});
        try (Cursor cursor = db.query("SELECT path FROM pages")) {
            assertTrue(cursor.moveToFirst());
            assertEquals("page1.jpg", cursor.getString(0));
        }
        // The database file is expected under getNoBackupFilesDir.
        assertTrue(new File(context.getNoBackupFilesDir(), "pages.db").exists());
    }

    @Test
    public void refusesEmptyOrMissingName() {
        // Both an empty name and a null name, which SupportSQLiteOpenHelper treats as in-memory,
        // must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> open(""));
        assertThrows(IllegalArgumentException.class, () -> open(null));
    }
}

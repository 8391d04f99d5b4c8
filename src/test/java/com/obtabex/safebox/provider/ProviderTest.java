/*
 * Tests the safe box content provider through a ContentResolver. The cases cover the state of a
 * new database, insert/query/update/delete on each item Uri, log rows and name uniqueness per
 * folder. They also check the joined list of a folder's contents and the cascading delete of a
 * folder. The upgrade tests build an older schema by hand in the database file, close it, and
 * register the provider again so it opens that file and migrates it. Those tests then read the
 * migrated rows back through the provider.
 */
package com.obtabex.safebox.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obtabex.safebox.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class ProviderTest extends AppTestCase {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void newDatabaseHasOneOpenAccountWithSixteenDigitKey() {
        Cursor c = cr.query(SecretData.Account.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("0", c.getString(c.getColumnIndex("AUTH_FLG")));
        assertEquals("0", c.getString(c.getColumnIndex("LOCK_FLG")));
        // The key column holds bytes that read as exactly sixteen decimal digits.
        assertTrue(new String(c.getBlob(c.getColumnIndex("SECRET_KEY"))).matches("[0-9]{16}"));
        c.close();
        for (Uri uri : new Uri[] {SecretData.Text.CONTENT_URI, SecretData.Web.CONTENT_URI, SecretData.Contact.CONTENT_URI,
                SecretData.Image.CONTENT_URI, SecretData.Folder.CONTENT_URI, SecretData.Log.CONTENT_URI}) {
            assertEquals(0, count(uri, null));
        }
    }

    @Test
    public void insertQueryUpdateDeleteOnEachItemUri() {
        // Contact and image rows (indices 2 and 3) also need PATH. Folders link to their parent
        // through PARENT_FOLDER_ID, so the column name comes from a parallel array.
        Uri[] uris = {SecretData.Text.CONTENT_URI, SecretData.Web.CONTENT_URI, SecretData.Contact.CONTENT_URI,
                SecretData.Image.CONTENT_URI, SecretData.Folder.CONTENT_URI};
        String[] folderColumn = {"FOLDER_ID", "FOLDER_ID", "FOLDER_ID", "FOLDER_ID", "PARENT_FOLDER_ID"};
        for (int i = 0; i < uris.length; i++) {
            long id = i == 2 || i == 3 ? insert(uris[i], "NAME", "a", folderColumn[i], 0, "PATH", "p")
                    : insert(uris[i], "NAME", "a", folderColumn[i], 0);
            Uri item = ContentUris.withAppendedId(uris[i], id);
            // The Uri's last path segment is the assert message, so a failure names the table that
            // broke.
            assertEquals(uris[i].getLastPathSegment(), 1, count(item, null));
            ContentValues v = new ContentValues();
            v.put("NAME", "b");
            assertEquals(1, cr.update(item, v, null, null));
            assertEquals(1, count(uris[i], "NAME = ?", "b"));
            assertEquals(1, cr.delete(item, null, null));
            assertEquals(0, count(uris[i], null));
        }
        insert(SecretData.Contact.CONTENT_URI, "NAME", "c", "FOLDER_ID", 0, "PATH", "p");
        ContentValues moved = new ContentValues();
        moved.put("FOLDER_ID", 3);
        // An update on the directory Uri with a selection is also allowed and reports one row
        // changed.
        assertEquals(1, cr.update(SecretData.Contact.CONTENT_URI, moved, "NAME = ?", new String[] {"c"}));
        assertEquals("vnd.android.cursor.item/vnd.safebox.text", cr.getType(ContentUris.withAppendedId(SecretData.Text.CONTENT_URI, 1)));
        assertEquals("vnd.android.cursor.dir/vnd.safebox.secret", cr.getType(SecretData.SecretDatas.CONTENT_URI));
    }

    @Test
    public void logRowsAreKeptAndClearedTogether() {
        insert(SecretData.Log.CONTENT_URI, "DATE_TIME", 1, "HIERARCHY", 1, "RESULT", "Success", "LOCK", "0");
        insert(SecretData.Log.CONTENT_URI, "DATE_TIME", 2, "HIERARCHY", 1, "RESULT", "Failed", "LOCK", "1");
        assertEquals(1, count(SecretData.Log.CONTENT_URI, "RESULT = ?", "Failed"));
        // Deleting on the log directory Uri with no selection removes both rows and returns 2.
        assertEquals(2, cr.delete(SecretData.Log.CONTENT_URI, null, null));
    }

    @Test
    public void nameIsUniqueWithinAFolderOnly() {
        insert(SecretData.Text.CONTENT_URI, "NAME", "a", "FOLDER_ID", 0);
        insert(SecretData.Text.CONTENT_URI, "NAME", "a", "FOLDER_ID", 1);
        try {
            // A third row with the same name in folder 0 must be refused with an SQLException. The
            // copy in folder 1 proves that the rule applies per folder only.
            insert(SecretData.Text.CONTENT_URI, "NAME", "a", "FOLDER_ID", 0);
            fail();
        } catch (android.database.SQLException expected) {
        }
    }

    @Test
    public void secretListJoinsAFoldersFoldersAndItems() {
        long f = folder("f", 0);
        folder("sub", f);
        insert(SecretData.Text.CONTENT_URI, "NAME", "t", "FOLDER_ID", f);
        insert(SecretData.Web.CONTENT_URI, "NAME", "w", "FOLDER_ID", f);
        insert(SecretData.Image.CONTENT_URI, "NAME", "i", "FOLDER_ID", f, "PATH", "ip");
        insert(SecretData.Contact.CONTENT_URI, "NAME", "c", "FOLDER_ID", f, "PATH", "cp");
        insert(SecretData.Text.CONTENT_URI, "NAME", "elsewhere", "FOLDER_ID", 0);
        String id = Long.toString(f);
        // One argument is passed for each part of the joined query, five in all, so "FOLDER_ID =
        // ?" applies to the folder part and to each item part.
        Cursor c = cr.query(SecretData.SecretDatas.CONTENT_URI, null, "FOLDER_ID = ?",
                new String[] {id, id, id, id, id}, "NAME asc");
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex("NAME")) + c.getInt(c.getColumnIndex("TYPE"))
                    + c.getString(c.getColumnIndex("PATH")));
        }
        c.close();
        // Each entry is NAME, TYPE and PATH, sorted by name. Types run 0 folder, 1 text, 2 web, 3
        // image and 4 contact. "elsewhere" in folder 0 is left out, and so is f, whose parent is
        // 0.
        assertEquals("[c4cp, i3ip, sub0null, t1null, w2null]", rows.toString());
    }

    @Test
    public void deletingAFolderDeletesEverythingBelowIt() {
        long f = folder("f", 0);
        long sub = folder("sub", f);
        long keep = folder("keep", 0);
        insert(SecretData.Text.CONTENT_URI, "NAME", "t", "FOLDER_ID", sub);
        insert(SecretData.Contact.CONTENT_URI, "NAME", "c", "FOLDER_ID", f, "PATH", "p");
        insert(SecretData.Web.CONTENT_URI, "NAME", "w", "FOLDER_ID", keep);
        // The count of 4 covers f, its subfolder, the text inside the subfolder and the contact in
        // f. "keep" and its web item survive.
        assertEquals(4, cr.delete(ContentUris.withAppendedId(SecretData.Folder.CONTENT_URI, f), null, null));
        assertEquals(1, count(SecretData.Folder.CONTENT_URI, null));
        assertEquals(0, count(SecretData.Text.CONTENT_URI, null));
        assertEquals(1, count(SecretData.Web.CONTENT_URI, null));
    }

    @Test
    public void unknownUriThrows() {
        Uri unknown = Uri.parse("content://" + SafeBoxContentProvider.AUTHORITY + "/unknown");
        try {
            cr.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Inserting into the account Uri is refused with the same IllegalArgumentException as
            // an unknown path.
            cr.insert(SecretData.Account.CONTENT_URI, new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** An older database with the tables of that version, made where the app keeps it. */
    static SQLiteDatabase oldDatabase(int version) {
        java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath("safebox.db");
        // Any database file left at the app's path is deleted first, so the provider finds only
        // this hand-built version.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The stored version tells the provider's open helper which upgrade steps to run.
        db.setVersion(version);
        db.execSQL("CREATE TABLE TEXT_DATA (_ID INTEGER PRIMARY KEY, NAME TEXT, DATA BLOB, FOLDER_ID INTEGER)");
        db.execSQL("CREATE TABLE WEB_DATA (_ID INTEGER PRIMARY KEY, NAME TEXT, URL TEXT, LOGIN_ID BLOB, PASSWORD BLOB,"
                + " MAIL_ADDRESS BLOB, MEMO TEXT, ICON BLOB, FOLDER_ID INTEGER)");
        // CONTACT_DATA is created only for versions above 1, so a version 1 file lacks that table.
        if (version > 1) {
            db.execSQL("CREATE TABLE CONTACT_DATA (_ID INTEGER PRIMARY KEY, NAME TEXT, PATH TEXT, FOLDER_ID INTEGER)");
        }
        db.execSQL("CREATE TABLE IMAGE_DATA (_ID INTEGER PRIMARY KEY, NAME TEXT, PATH TEXT, FOLDER_ID INTEGER)");
        db.execSQL("CREATE TABLE FOLDER (_ID INTEGER PRIMARY KEY, NAME TEXT, PARENT_FOLDER_ID INTEGER)");
        db.execSQL("CREATE TABLE LOG_DATA (_ID INTEGER PRIMARY KEY, DATE_TIME TEXT, HIERARCHY INTEGER, RESULT TEXT, LOCK TEXT)");
        db.execSQL("CREATE TABLE ACCOUNT (_ID INTEGER PRIMARY KEY, HASH TEXT, SOLT INTEGER, LOCK_FLG TEXT, LOCKOUT_DATE TEXT,"
                + " AUTH_FLG TEXT, FAIL_COUNT INTEGER, LOGIN_DATE TEXT, SECRET_KEY BLOB)");
        // One enabled account row, with HASH 'h' and SOLT 7, is seeded so the tests can check that
        // it survives the upgrade.
        db.execSQL("INSERT INTO ACCOUNT VALUES (1, 'h', 7, '0', NULL, '1', 0, NULL, x'3132')");
        return db;
    }

    /** The app is started again on the old database. */
    static void restart(SQLiteDatabase db) {
        // Closing releases the file before the provider is registered again and opens it to
        // upgrade.
        db.close();
        Robolectric.setupContentProvider(com.obtabex.safebox.free.provider.SafeBoxContentProvider.class,
                SafeBoxContentProvider.AUTHORITY);
    }

    static String id(String folder) {
        Cursor c = query(SecretData.Folder.CONTENT_URI, "NAME = ?", folder);
        c.moveToFirst();
        return c.getString(c.getColumnIndex("_id"));
    }

    @Test
    public void upgradeFromVersion3KeepsRowsAndCarriesFolderIds() {
        SQLiteDatabase db = oldDatabase(3);
        // Folder 9 sits inside folder 5. The text points at 9 and the contact at 5, so the links
        // must follow the folders to their new ids.
        db.execSQL("INSERT INTO FOLDER VALUES (5, 'top', 0), (9, 'inner', 5)");
        db.execSQL("INSERT INTO TEXT_DATA VALUES (3, 'memo', x'01', 9)");
        db.execSQL("INSERT INTO CONTACT_DATA VALUES (4, 'bob', 'path', 5)");
        db.execSQL("INSERT INTO LOG_DATA VALUES (1, '100', 1, 'Failed', '0')");
        restart(db);

        String topId = id("top");
        String innerId = id("inner");
        assertEquals(1, count(SecretData.Folder.CONTENT_URI, "_id = ? AND PARENT_FOLDER_ID = ?", innerId, topId));
        assertEquals(1, count(SecretData.Text.CONTENT_URI, "FOLDER_ID = ? AND NAME = ?", innerId, "memo"));
        assertEquals(1, count(SecretData.Contact.CONTENT_URI, "FOLDER_ID = ? AND PATH = ?", topId, "path"));
        assertEquals(1, count(SecretData.Log.CONTENT_URI, "RESULT = ?", "Failed"));
        assertEquals(1, count(SecretData.Account.CONTENT_URI, "AUTH_FLG = ? AND HASH = ?", "1", "h"));
        // The folder ids are reassigned during the upgrade, which is why the asserts look them up
        // by name instead of using 5 and 9.
        assertTrue(!topId.equals("5"));
    }

    @Test
    public void upgradeFromVersion3MovesEachRowOnceWhenNewIdsMeetOldOnes() {
        SQLiteDatabase db = oldDatabase(3);
        // Old ids 2 and 3 are in the range where reassigned ids can land. The asserts require that
        // the text and Tickets stay with Travel, and the last one fails if either ends up under
        // Work.
        db.execSQL("INSERT INTO FOLDER VALUES (2, 'Home', 0), (3, 'Work', 0), (17, 'Travel', 0), (18, 'Tickets', 17)");
        db.execSQL("INSERT INTO TEXT_DATA VALUES (1, 'memo', NULL, 17)");
        restart(db);

        assertEquals(1, count(SecretData.Text.CONTENT_URI, "FOLDER_ID = ?", id("Travel")));
        assertEquals(1, count(SecretData.Folder.CONTENT_URI, "PARENT_FOLDER_ID = ?", id("Travel")));
        assertEquals(0, count(SecretData.Folder.CONTENT_URI, "PARENT_FOLDER_ID = ?", id("Work")));
    }

    @Test
    public void upgradeFromVersion1AddsContactsAndDropsRowsWithoutAFolder() {
        SQLiteDatabase db = oldDatabase(1);
        // root names itself as parent, lost points at a missing folder 8, and gone points at a
        // missing folder 7.
        db.execSQL("INSERT INTO FOLDER VALUES (1, 'root', 1), (2, 'kept', 1), (3, 'lost', 8)");
        db.execSQL("INSERT INTO TEXT_DATA VALUES (1, 'here', NULL, 2), (2, 'gone', NULL, 7)");
        restart(db);

        // After the upgrade, root's parent is 0 and kept sits under root, while lost and gone are
        // dropped.
        assertEquals(1, count(SecretData.Folder.CONTENT_URI, "NAME = ? AND PARENT_FOLDER_ID = 0", "root"));
        assertEquals(1, count(SecretData.Folder.CONTENT_URI, "PARENT_FOLDER_ID = ?", id("root")));
        assertEquals(0, count(SecretData.Folder.CONTENT_URI, "NAME = ?", "lost"));
        assertEquals(1, count(SecretData.Text.CONTENT_URI, "FOLDER_ID = ?", id("kept")));
        assertEquals(0, count(SecretData.Text.CONTENT_URI, "NAME = ?", "gone"));
        // The contact table exists after the upgrade from version 1, so a contact can now be
        // inserted.
        insert(SecretData.Contact.CONTENT_URI, "NAME", "c", "FOLDER_ID", 0, "PATH", "p");
        assertEquals(1, count(SecretData.Contact.CONTENT_URI, null));
    }
}

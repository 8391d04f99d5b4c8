/*
 * Robolectric tests for folders and full backup. They create, rename, move and delete folders
 * through Home's add list, long-press menu and name dialog, and they export all data to the
 * external "Safe Box" directory and import it back. exportAndImportIntoAFreshApp wipes local files
 * and the database and registers a new provider between the two steps, so import is checked under
 * a new secret key. Other tests check that the long-press menu keeps its target across a list
 * refresh and across recreated screens, and that import refuses a data file holding an unexpected
 * class.
 */
package com.obtabex.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.m2.util.CipherUtil;
import com.m2.util.FileUtil;
import com.m2.util.LocalFileUtil;
import com.m2.util.SerializeUtil;
import com.obtabex.safebox.provider.SafeBoxContentProvider;
import com.obtabex.safebox.provider.SecretData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class FolderBackupTest extends AppTestCase {

    /** Types a folder name into the dialog on top and presses OK. */
    static void folderName(String name) {
        ((EditText) latestDialog().findViewById(R.id.folder_name)).setText(name);
        // The dialog must already be on top; OK applies the typed name.
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Entry 0 of the add list opens the new-folder name dialog.
     */
    static void createFolder(Home home, String name) throws Exception {
        TextWebTest.add(home, 0);
        folderName(name);
    }

    @Test
    public void createAFolderInTheFolderOnScreen() throws Exception {
        // The folder row is inserted before Home starts, so the first listing shows it.
        folder("box", 0);
        Home home = startHome();
        tap(home, "box");
        createFolder(home, "inner");
        assertEquals(Arrays.asList("inner"), names(home));
        // A name of only a space counts as missing.
        createFolder(home, " ");
        assertEquals(string(R.string.msg_warn_required_name), latestDialogMessage());
        createFolder(home, "inner");
        assertEquals(string(R.string.msg_warn_exist_folder), latestDialogMessage());
        // Only box and inner exist; neither refused attempt added a row.
        assertEquals(2, count(SecretData.Folder.CONTENT_URI, null));
    }

    @Test
    public void renameAFolder() {
        folder("old", 0);
        folder("other", 0);
        Home home = startHome();
        // Entry 1 of the long-press menu opens the rename dialog.
        longPress(home, "old", 1);
        folderName("new");
        assertEquals(Arrays.asList("new", "other"), names(home));
        longPress(home, "new", 1);
        // Renaming to the name of a sibling folder is refused.
        folderName("other");
        assertEquals(string(R.string.msg_warn_exist_folder), latestDialogMessage());
    }

    @Test
    public void deleteAFolderWithAllBelowItAndItemsWithTheirFiles() throws Exception {
        Home home = startHome();
        // box holds contact d and sub holds image j, while contact c and image i stay at the root.
        long f = folder("box", 0);
        long sub = folder("sub", f);
        insert(SecretData.Contact.CONTENT_URI, "NAME", "c", "FOLDER_ID", 0, "PATH", "cp");
        insert(SecretData.Image.CONTENT_URI, "NAME", "i", "FOLDER_ID", 0, "PATH", "ip");
        insert(SecretData.Contact.CONTENT_URI, "NAME", "d", "FOLDER_ID", f, "PATH", "dp");
        insert(SecretData.Image.CONTENT_URI, "NAME", "j", "FOLDER_ID", sub, "PATH", "jp");
        byte[] picture = CipherUtil.encryptAes(com.m2.util.SerializeUtil.toByteArray(
                android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888)), home.getSecretKey());
        // Each item file gets its companion (.picture for a contact, .thumbnail for an image), all
        // filled with the same encrypted bitmap bytes.
        for (String file : new String[] {"cp", "cp.picture", "ip", "ip.thumbnail", "dp", "dp.picture", "jp", "jp.thumbnail"}) {
            LocalFileUtil.write(home, file, picture, 0);
        }
        // Entry 2 is delete, and the negative button cancels it, so both folders remain.
        longPress(home, "box", 2);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, count(SecretData.Folder.CONTENT_URI, null));
        longPress(home, "box", 2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count(SecretData.Folder.CONTENT_URI, null));
        // The confirmed delete removed box, sub and the two items inside them; only the root items
        // c and i remain.
        assertEquals(2, count(SecretData.Image.CONTENT_URI, null) + count(SecretData.Contact.CONTENT_URI, null));

        // Lets any deletion still queued finish before the files are checked.
        idle();
        longPress(home, "c", 2);
        press(AlertDialog.BUTTON_POSITIVE);
        longPress(home, "i", 2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, names(home).size());
        // With c and i deleted as well, no local file is left, so the folder delete also removed
        // dp, jp and their companion files.
        assertEquals(0, home.fileList().length);
    }

    @Test
    public void moveAnItemAndAFolderButNotAFolderIntoItself() throws Exception {
        long a = folder("a", 0);
        folder("b", a);
        insert(SecretData.Text.CONTENT_URI, "NAME", "memo", "FOLDER_ID", 0);
        Home home = startHome();
        // Entry 0 of the long-press menu marks the item to move, and paste in a folder moves it
        // there.
        longPress(home, "memo", 0);
        tap(home, "a");
        menu(home, string(R.string.menu_item_paste));
        assertEquals(Arrays.asList("b", "memo"), names(home));

        home.onBackPressed();
        // Pasting folder a into itself, or into its child b, is refused, and a stays at the root.
        longPress(home, "a", 0);
        tap(home, "a");
        menu(home, string(R.string.menu_item_paste));
        assertEquals(string(R.string.msg_warn_own_folder), latestDialogMessage());
        tap(home, "b");
        menu(home, string(R.string.menu_item_paste));
        assertEquals(string(R.string.msg_warn_own_folder), latestDialogMessage());
        assertEquals(1, count(SecretData.Folder.CONTENT_URI, "NAME = ? AND PARENT_FOLDER_ID = ?", "a", "0"));

        // Two backs return from b to the root, where c is created and then moved into a.
        home.onBackPressed();
        home.onBackPressed();
        folder("c", 0);
        longPress(home, "c", 0);
        tap(home, "a");
        menu(home, string(R.string.menu_item_paste));
        assertEquals(Arrays.asList("b", "c", "memo"), names(home));
    }

    @Test
    public void theMenuActsOnTheRowLongPressedThoughTheListMovedSince() throws Exception {
        insert(SecretData.Text.CONTENT_URI, "NAME", "a", "FOLDER_ID", 0);
        insert(SecretData.Text.CONTENT_URI, "NAME", "b", "FOLDER_ID", 0);
        Home home = startHome();
        ListView list = dataList(home);
        // Calls the long-press listener directly for position 0, which is "a". names then
        // refreshes the list before the menu choice, yet the delete still hits "a".
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        names(home);
        ContactTest.pick(2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("b"), names(home));
    }

    @Test
    public void theMenuAndTheDeleteConfirmationOutliveARecreatedScreen() throws Exception {
        insert(SecretData.Text.CONTENT_URI, "NAME", "a", "FOLDER_ID", 0);
        insert(SecretData.Text.CONTENT_URI, "NAME", "b", "FOLDER_ID", 0);
        ActivityController<Home> screen = Robolectric.buildActivity(Home.class).setup();
        Home home = screen.get();
        ListView list = dataList(home);
        // Long-presses position 1, which is "b". The screen is recreated once with the menu open
        // and once with the delete confirmation open, and the confirmed delete still removes b.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        idle();
        screen.recreate();
        idle();
        ContactTest.pick(2);
        screen.recreate();
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("a"), names(screen.get()));

        folder("f", 0);
        // The rename dialog likewise survives recreation and renames f to g.
        longPress(screen.get(), "f", 1);
        screen.recreate();
        idle();
        folderName("g");
        assertEquals(Arrays.asList("a", "g"), names(screen.get()));
    }

    /** Exports all data, then imports it into a fresh app: empty database, no local files, a new secret key. */
    static Home exportAndImportIntoAFreshApp(Home home) throws Exception {
        names(home);
        menu(home, string(R.string.menu_item_export));
        press(AlertDialog.BUTTON_POSITIVE);
        idle();
        newProcess();
        // Every local file, the database file and the provider are replaced, so the import has
        // nothing but the export directory to work from.
        for (String f : home.fileList()) {
            home.deleteFile(f);
        }
        RuntimeEnvironment.getApplication().getDatabasePath("safebox.db").delete();
        // A new provider instance under the app's authority opens the just-deleted database
        // afresh.
        Robolectric.setupContentProvider(com.obtabex.safebox.free.provider.SafeBoxContentProvider.class,
                SafeBoxContentProvider.AUTHORITY);
        Home fresh = startHome();
        menu(fresh, string(R.string.menu_item_import));
        press(AlertDialog.BUTTON_POSITIVE);
        idle();
        return fresh;
    }

    @Test
    public void backUpAndImportIntoAFreshAppWithAnotherKey() throws Exception {
        Home home = startHome();
        byte[] key = home.getSecretKey();
        long a = folder("a", 0);
        folder("b", a);
        folder("c", 0);
        // The text data and the web password are stored encrypted under the first key.
        insert(SecretData.Text.CONTENT_URI, "NAME", "t", "FOLDER_ID", a, "DATA", CipherUtil.encryptAes("text".getBytes(), key));
        insert(SecretData.Web.CONTENT_URI, "NAME", "w", "FOLDER_ID", 0, "PASSWORD", CipherUtil.encryptAes("pw".getBytes(), key));
        ContactTest.contact(home, "k", "name\tk\nphone\t1\tnull\t555");
        Home fresh = exportAndImportIntoAFreshApp(home);
        File dir = new File(Environment.getExternalStorageDirectory(), "Safe Box");
        // The export directory holds files 0 to 4 and the contact file under file/.
        for (String f : new String[] {"0", "1", "2", "3", "4", "file/k"}) {
            assertTrue(f, new File(dir, f).exists());
        }
        byte[] newKey = fresh.getSecretKey();
        // The fresh app made its own key, which differs from the old one.
        assertFalse(Arrays.equals(key, newKey));

        Cursor t = query(SecretData.Text.CONTENT_URI, "NAME = ?", "t");
        t.moveToFirst();
        // Import re-encrypted text data, web password and the contact file, so all decrypt with
        // the new key.
        assertEquals("text", new String(CipherUtil.decryptAes(t.getBlob(t.getColumnIndex("DATA")), newKey)));
        Cursor w = query(SecretData.Web.CONTENT_URI, "NAME = ?", "w");
        w.moveToFirst();
        assertEquals("pw", new String(CipherUtil.decryptAes(w.getBlob(w.getColumnIndex("PASSWORD")), newKey)));
        assertEquals("555", ContactTest.stored(fresh, "k").phones.get(0).number);
        assertEquals(1, count(SecretData.Folder.CONTENT_URI, "NAME = ? AND PARENT_FOLDER_ID = ?", "c", "0"));
        tap(fresh, "a");
        assertEquals(Arrays.asList("b", "t"), names(fresh));

        // After import, a dialog asks whether to delete the exported files; confirming removes the
        // whole directory.
        assertEquals(string(R.string.msg_confirm_export_file_del), latestDialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        idle();
        assertFalse(dir.exists());
        menu(fresh, string(R.string.menu_item_import));
        press(AlertDialog.BUTTON_POSITIVE);
        idle();
        // A second import with no export directory does not ask about deleting again.
        assertNotEquals(string(R.string.msg_confirm_export_file_del), latestDialogMessage());
    }

    @Test
    public void importReplacesAContactOfTheSameNameWithTheBackedUpOne() throws Exception {
        Home home = startHome();
        long k = ContactTest.contact(home, "k", "name\tk\nphone\t1\tnull\t555");
        names(home);
        menu(home, string(R.string.menu_item_export));
        press(AlertDialog.BUTTON_POSITIVE);
        // Replaces the exported contact with a different row of the same name, pointing at a file
        // that has another phone.
        home.getContentResolver().delete(android.content.ContentUris.withAppendedId(SecretData.Contact.CONTENT_URI, k), null, null);
        home.deleteFile("k");
        LocalFileUtil.write(home, "k2", CipherUtil.encryptAes("name\tk\nphone\t1\tnull\t666".getBytes(), home.getSecretKey()), 0);
        insert(SecretData.Contact.CONTENT_URI, "NAME", "k", "FOLDER_ID", 0, "PATH", "k2");
        menu(home, string(R.string.menu_item_import));
        press(AlertDialog.BUTTON_POSITIVE);
        idle();
        // After import, the backed-up phone 555 wins over the 666 that was stored.
        assertEquals("555", ContactTest.stored(home, "k").phones.get(0).number);
    }

    @Test
    public void importPutsEachFolderUnderItsParentWhereverItWasMoved() throws Exception {
        // Builds Work/Sub/Deep at the root and then moves Work under Personal before the export.
        folder("Deep", folder("Sub", folder("Work", 0)));
        folder("Personal", 0);
        Home home = startHome();
        longPress(home, "Work", 0);
        tap(home, "Personal");
        menu(home, string(R.string.menu_item_paste));
        Home fresh = exportAndImportIntoAFreshApp(home);
        tap(fresh, "Personal");
        tap(fresh, "Work");
        tap(fresh, "Sub");
        // The whole chain Personal, Work, Sub, Deep is restored.
        assertEquals(Arrays.asList("Deep"), names(fresh));
    }

    @Test
    public void importWithoutADataFileWarns() throws Exception {
        // The directory exists but holds no data file, so import warns instead of reading.
        new File(Environment.getExternalStorageDirectory(), "Safe Box").mkdirs();
        Home home = startHome();
        menu(home, string(R.string.menu_item_import));
        press(AlertDialog.BUTTON_POSITIVE);
        idle();
        assertEquals(string(R.string.msg_warn_not_found_data_file), latestDialogMessage());
    }

    /** Not the app's data: a data file of another class. */
    static class Other implements Serializable {
        /**
         * Set only if Java deserialization reaches readObject, that is, if an Other instance was
         * actually built.
         */
        static boolean read;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            read = true;
        }
    }

    @Test
    public void importRefusesADataFileOfAnotherClassAndExportWarnsWhenItCannotWrite() throws Exception {
        folder("a", 0);
        Home home = startHome();
        menu(home, string(R.string.menu_item_export));
        press(AlertDialog.BUTTON_POSITIVE);
        File dir = new File(Environment.getExternalStorageDirectory(), "Safe Box");
        // Overwrites export file 1 with a serialized ArrayList holding an Other.
        FileUtil.write(new File(dir, "1"), SerializeUtil.toByteArray(new ArrayList<Object>(Arrays.asList(new Other()))));
        menu(home, string(R.string.menu_item_import));
        press(AlertDialog.BUTTON_POSITIVE);
        idle();
        // Import stopped before building Other, and its message names the refused class.
        assertFalse(Other.read);
        assertTrue(latestDialogMessage(), latestDialogMessage().contains(Other.class.getName()));

        File notAFolder = new File(home.getCacheDir(), "storage");
        notAFolder.createNewFile();
        // External storage now points at a plain file, so export cannot create its directory and
        // reports that path.
        ShadowEnvironment.setExternalStorageDirectory(notAFolder.toPath());
        menu(home, string(R.string.menu_item_export));
        press(AlertDialog.BUTTON_POSITIVE);
        idle();
        assertTrue(latestDialogMessage(), latestDialogMessage().contains(notAFolder.getPath()));
    }
}

/*
 * Robolectric tests for Text and Web items from adding to viewing, copying, importing, exporting
 * and deleting them, plus the ad shown in the free flavour. Items are created either through
 * Home's add dialog and the TextAdd or WebAdd screen, or inserted directly with data encrypted
 * under the active activity's secret key. Rows are then read back and decrypted with that same
 * key. A small provider registered under the "browser" authority serves bookmark rows from a
 * static cursor that each test sets before importing.
 */
package com.obtabex.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.m2.util.CipherUtil;
import com.obtabex.safebox.provider.SecretData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TextWebTest extends AppTestCase {

    /**
     * Generic depth-first search for the first view of the given class, including the root itself;
     * returns null when none is found.
     */
    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Home's add dialog: 0 folder, then the data types by their code. */
    static void add(Home home, int entry) throws Exception {
        menu(home, string(R.string.menu_item_add));
        ListView list = find(latestDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, entry, entry);
        idle();
    }

    /**
     * The cast fails with ClassCastException if the id names a view that is not an EditText.
     */
    static void text(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Only pages the ViewPager has already created and attached are visited, and pages without a
     * text body, such as web pages, are skipped.
     */
    static List<String> texts(ViewGroup pager) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView body = (TextView) pager.getChildAt(i).findViewById(R.id.fragment_disp_text_body);
            if (body != null) {
                texts.add(body.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Only activities that extend AuthActivity hold the key; any other activity throws
     * ClassCastException here.
     */
    static byte[] key(Activity a) {
        return ((AuthActivity) a).getSecretKey();
    }

    static String decrypt(Activity a, byte[] data) throws Exception {
        // The decrypted bytes become a String in the platform default charset, the same way the
        // tests encode plaintext with getBytes().
        return new String(CipherUtil.decryptAes(data, key(a)));
    }

    /**
     * Returns an open cursor on the first row with that name, or positioned past the end if none
     * exists.
     */
    static Cursor row(Uri uri, String name) {
        Cursor c = query(uri, "NAME = ?", name);
        c.moveToFirst();
        return c;
    }

    @Test
    public void addATextIntoTheFolderOnScreen() throws Exception {
        long f = folder("notes", 0);
        insert(SecretData.Text.CONTENT_URI, "NAME", "taken", "FOLDER_ID", f);
        Home home = startHome();
        tap(home, "notes");
        add(home, 1);
        TextAdd add = next(home, TextAdd.class);

        // Saving with no name gives the required-name warning. A name already used in the same
        // folder gives the exist-name warning.
        menu(add, string(R.string.menu_item_save));
        assertEquals(string(R.string.msg_warn_required_name), latestDialogMessage());
        text(add, R.id.text_add_edit_name, "taken");
        menu(add, string(R.string.menu_item_save));
        assertEquals(string(R.string.msg_warn_exist_name), latestDialogMessage());

        // The name is typed with spaces around it, and the row is found as "memo", so the saved
        // name is trimmed.
        text(add, R.id.text_add_edit_name, " memo ");
        text(add, R.id.text_add_edit_data, "the secret");
        menu(add, string(R.string.menu_item_save));
        assertTrue(add.isFinishing());
        Cursor c = row(SecretData.Text.CONTENT_URI, "memo");
        // The new item lands in the folder currently open on Home, and its body is stored
        // encrypted.
        assertEquals(f, c.getLong(c.getColumnIndex("FOLDER_ID")));
        assertEquals("the secret", decrypt(add, c.getBlob(c.getColumnIndex("DATA"))));
        assertEquals(Arrays.asList("memo", "taken"), names(home));
    }

    @Test
    public void editATextFromTheListAndAWebAccountFromTheViewScreen() throws Exception {
        insert(SecretData.Text.CONTENT_URI, "NAME", "a", "FOLDER_ID", 0);
        Home home = startHome();
        // A long press on the first row opens TextAdd to edit the existing item rather than to
        // create one.
        longPress(home, "a", 1);
        TextAdd edit = next(home, TextAdd.class);
        text(edit, R.id.text_add_edit_data, "changed");
        menu(edit, string(R.string.menu_item_save));
        Cursor t = row(SecretData.Text.CONTENT_URI, "a");
        assertEquals("changed", decrypt(edit, t.getBlob(t.getColumnIndex("DATA"))));

        insert(SecretData.Web.CONTENT_URI, "NAME", "bank", "FOLDER_ID", 0, "URL", "http://b");
        tap(home, "bank");
        DispActivity disp = next(home, DispActivity.class);
        menu(disp, string(R.string.menu_item_edit));
        // Edit on the view screen finishes DispActivity and opens WebAdd already filled with the
        // stored URL.
        assertTrue(disp.isFinishing());
        WebAdd web = next(disp, WebAdd.class);
        assertEquals("http://b", ((EditText) web.findViewById(R.id.web_add_edit_url)).getText().toString());
        text(web, R.id.web_add_edit_id, "me");
        menu(web, string(R.string.menu_item_save));
        Cursor c = row(SecretData.Web.CONTENT_URI, "bank");
        assertEquals("me", decrypt(web, c.getBlob(c.getColumnIndex("LOGIN_ID"))));
        // The count of 1 shows that saving the edit updated the row instead of inserting a second
        // one.
        assertEquals(1, c.getCount());
    }

    @Test
    public void addAWebAccountWithItsSecretsEncrypted() throws Exception {
        Home home = startHome();
        add(home, 2);
        WebAdd web = next(home, WebAdd.class);
        text(web, R.id.web_add_edit_name, "mail");
        text(web, R.id.web_add_edit_url, "http://m");
        text(web, R.id.web_add_edit_id, "ann");
        text(web, R.id.web_add_edit_pass, "pw");
        text(web, R.id.web_add_edit_mail, "ann@m");
        text(web, R.id.web_add_edit_memo, "note");
        menu(web, string(R.string.menu_item_save));
        Cursor c = row(SecretData.Web.CONTENT_URI, "mail");
        // LOGIN_ID, PASSWORD and MAIL_ADDRESS are stored encrypted while URL and MEMO stay plain
        // text. With no import, ICON stays null.
        assertEquals("ann", decrypt(web, c.getBlob(c.getColumnIndex("LOGIN_ID"))));
        assertEquals("pw", decrypt(web, c.getBlob(c.getColumnIndex("PASSWORD"))));
        assertEquals("ann@m", decrypt(web, c.getBlob(c.getColumnIndex("MAIL_ADDRESS"))));
        assertEquals("http://m", c.getString(c.getColumnIndex("URL")));
        assertEquals("note", c.getString(c.getColumnIndex("MEMO")));
        assertNull(c.getBlob(c.getColumnIndex("ICON")));
    }

    @Test
    public void viewPagesThroughTheFolderAndCopiesSecrets() throws Exception {
        Home home = startHome();
        byte[] key = key(home);
        // The rows are inserted after Home has started, so its key is known. Sorted by name they
        // are a-web, b-text and c-text, and that is why tapping b-text opens the pager at index 1.
        insert(SecretData.Text.CONTENT_URI, "NAME", "b-text", "FOLDER_ID", 0, "DATA", CipherUtil.encryptAes("body".getBytes(), key));
        insert(SecretData.Web.CONTENT_URI, "NAME", "a-web", "FOLDER_ID", 0, "LOGIN_ID", CipherUtil.encryptAes("id1".getBytes(), key),
                "PASSWORD", CipherUtil.encryptAes("pw1".getBytes(), key));
        insert(SecretData.Text.CONTENT_URI, "NAME", "c-text", "FOLDER_ID", 0);
        tap(home, "b-text");
        DispActivity disp = next(home, DispActivity.class);
        assertEquals("b-text", disp.getActionBar().getTitle());
        ViewPager pager = (ViewPager) disp.findViewById(R.id.activity_disp_contents);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(texts(pager).contains("body"));
        pager.setCurrentItem(0);
        idle();
        assertEquals("a-web", disp.getActionBar().getTitle());
        View page = fragment(disp, com.obtabex.safebox.fragment.WebDispFragment.class).getView();
        // The password is copied first and the id second, so the clipboard must hold the id at the
        // end; the copy toast is checked once.
        page.findViewById(R.id.fragment_disp_web_btn_copy_password).performClick();
        ClipboardManager cm = (ClipboardManager) disp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("pw1", cm.getText().toString());
        page.findViewById(R.id.fragment_disp_web_btn_copy_id).performClick();
        assertEquals("id1", cm.getText().toString());
        assertEquals(string(R.string.msg_popup_copy), ShadowToast.getTextOfLatestToast());

        // c-text has no DATA column, and paging to it must still set the title.
        pager.setCurrentItem(2);
        idle();
        assertEquals("c-text", disp.getActionBar().getTitle());
    }

    @Test
    public void importATextFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "list.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("milk\neggs".getBytes());
        out.close();
        Home home = startHome();
        add(home, 1);
        TextAdd add = next(home, TextAdd.class);
        menu(add, string(R.string.menu_item_import));
        // The import menu asks for content with ACTION_GET_CONTENT, and the result is delivered
        // back through the shadow as if a picker had answered.
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // For a file Uri, the name field takes the file name and the body takes the file's bytes.
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("list.txt", ((EditText) add.findViewById(R.id.text_add_edit_name)).getText().toString());
        assertEquals("milk\neggs", ((EditText) add.findViewById(R.id.text_add_edit_data)).getText().toString());

        // For a content Uri, the bytes come from the stream registered on the shadow resolver, and
        // the name is the Uri's last path segment.
        Uri picked = Uri.parse("content://com.example.files/document/notes.txt");
        shadowOf(add.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream("tea".getBytes()));
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("notes.txt", ((EditText) add.findViewById(R.id.text_add_edit_name)).getText().toString());
        assertEquals("tea", ((EditText) add.findViewById(R.id.text_add_edit_data)).getText().toString());
    }

    /** The browser's bookmarks, as the host's part. */
    public static class Bookmarks extends HostProvider {
        /**
         * Static so that each test can swap the rows before the import reads them. Every query
         * returns this same cursor, whatever the projection, selection or order.
         */
        static MatrixCursor rows;

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return rows;
        }
    }

    @Test
    public void importBrowserBookmarks() throws Exception {
        Robolectric.setupContentProvider(Bookmarks.class, "browser");
        // An empty cursor with the bookmark columns makes the import report that there are no
        // bookmarks.
        Bookmarks.rows = new MatrixCursor(new String[] {"title", "url", "favicon"});
        Home home = startHome();
        add(home, 2);
        WebAdd web = next(home, WebAdd.class);
        menu(web, string(R.string.menu_item_import));
        assertEquals(string(R.string.msg_warn_bookmark_none), latestDialogMessage());

        Bookmarks.rows = new MatrixCursor(new String[] {"title", "url", "favicon"});
        Bookmarks.rows.addRow(new Object[] {"News", "http://news", null});
        // The second row carries a 2x2 bitmap serialized as the favicon; picking position 1
        // selects "Shop" and must save that icon into ICON.
        Bookmarks.rows.addRow(new Object[] {"Shop", "http://shop", com.m2.util.SerializeUtil.toByteArray(
                android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888))});
        menu(web, string(R.string.menu_item_import));
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("Shop", ((EditText) web.findViewById(R.id.web_add_edit_name)).getText().toString());
        assertEquals("http://shop", ((EditText) web.findViewById(R.id.web_add_edit_url)).getText().toString());
        menu(web, string(R.string.menu_item_save));
        Cursor c = row(SecretData.Web.CONTENT_URI, "Shop");
        assertTrue(c.getBlob(c.getColumnIndex("ICON")) != null);
    }

    @Test
    public void exportAndDeleteTheItemOnScreen() throws Exception {
        Home home = startHome();
        insert(SecretData.Text.CONTENT_URI, "NAME", "memo", "FOLDER_ID", 0, "DATA", CipherUtil.encryptAes("hello".getBytes(), key(home)));
        tap(home, "memo");
        DispActivity disp = next(home, DispActivity.class);
        menu(disp, string(R.string.menu_item_export));
        press(AlertDialog.BUTTON_POSITIVE);
        // The export goes to "Safe Box/expt/" plus the item name under external storage, holds the
        // decrypted body, and the toast names the full path.
        File file = new File(Environment.getExternalStorageDirectory(), "Safe Box/expt/memo");
        assertEquals("hello", new String(com.m2.util.FileUtil.read(file)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(file.getAbsolutePath()));

        menu(disp, string(R.string.menu_item_delete));
        // The negative button keeps the row. The positive one deletes it and finishes the view
        // screen.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, count(SecretData.Text.CONTENT_URI, null));
        menu(disp, string(R.string.menu_item_delete));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count(SecretData.Text.CONTENT_URI, null));
        assertTrue(disp.isFinishing());
    }

    @Test
    public void freeFlavourShowsAnAdBelowTheItemInEachBranch() {
        insert(SecretData.Text.CONTENT_URI, "NAME", "t", "FOLDER_ID", 0);
        Locale locale = Locale.getDefault();
        Set<String> ads = new HashSet<String>();
        try {
            // inmobi first, then Japanese locales until both of their random branches have shown
            for (int i = 0; i < 40 && ads.size() < 3; i++) {
                Locale.setDefault(i == 0 ? Locale.US : Locale.JAPAN);
                // item_type 1 is the same TYPE code that text rows carry in the joined secret
                // list.
                DispActivity disp = start(DispActivity.class, new Intent().putExtra("item_type", 1));
                LinearLayout ad = (LinearLayout) disp.findViewById(R.id.ad);
                assertEquals(1, ad.getChildCount());
                ads.add(ad.getChildAt(0).getClass().getName());
                // Both heights are checked to show that the ad row does not squeeze the pager or
                // its text page to zero.
                assertTrue(disp.findViewById(R.id.activity_disp_contents).getHeight() > 0);
                assertTrue(fragment(disp, com.obtabex.safebox.fragment.TextDispFragment.class).getView().getHeight() > 0);
            }
        } finally {
            // The default locale is restored even when an assert fails, so later tests do not run
            // in the Japanese locale.
            Locale.setDefault(locale);
        }
        // Three distinct ad view classes must have appeared within 40 starts. The loop stops as
        // soon as all three are seen.
        assertEquals(3, ads.size());
    }

    @Test
    public void exportATextSavedWithAnEmptyBody() throws Exception {
        Home home = startHome();
        add(home, 1);
        TextAdd add = next(home, TextAdd.class);
        text(add, R.id.text_add_edit_name, "blank");
        menu(add, string(R.string.menu_item_save));
        DispActivity disp = ContactTest.view(home, "blank");
        menu(disp, string(R.string.menu_item_export));
        press(AlertDialog.BUTTON_POSITIVE);
        File file = new File(Environment.getExternalStorageDirectory(), "Safe Box/expt/blank");
        // A text saved with no body still exports, as a zero-byte file.
        assertEquals(0, com.m2.util.FileUtil.read(file).length);
    }

    @Test
    public void exportWithoutMountedStorageTellsSo() throws Exception {
        // With external storage reported unmounted, export must fail with the storage-state error
        // toast rather than write a file.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Home home = startHome();
        insert(SecretData.Text.CONTENT_URI, "NAME", "memo", "FOLDER_ID", 0);
        DispActivity disp = ContactTest.view(home, "memo");
        menu(disp, string(R.string.menu_item_export));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(string(R.string.msg_err_sdcard_illegal_state)));
    }
}

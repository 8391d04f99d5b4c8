/*
 * Base for Robolectric tests: before each test it resets the process-wide authentication state,
 * registers the content provider and marks external storage as mounted. Static helpers then start
 * activities, let loaders finish by idling the main looper, tap menu items, list rows and dialogs
 * as a user would, and read or write the provider's data directly. The helpers that act (start,
 * menu, tap, longPress, press) call idle afterwards, so background results are in place for the
 * next assertion.
 */
package com.obtabex.safebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.m2.util.CipherUtil;
import com.obtabex.safebox.fragment.DataListFragment;
import com.obtabex.safebox.provider.SafeBoxContentProvider;
import com.obtabex.safebox.provider.SecretData;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Does what Android does at process start (statics fresh, the manifest's provider created first)
 * and drives the app's screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startProcess() throws Exception {
        newProcess();
        // The provider instance is the free package's class, registered under the authority that
        // the other provider class declares.
        Robolectric.setupContentProvider(com.obtabex.safebox.free.provider.SafeBoxContentProvider.class,
                SafeBoxContentProvider.AUTHORITY);
        // Reports external storage as mounted to code that checks its state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A new process: AuthActivity's process-wide state starts over. */
    public static void newProcess() throws Exception {
        // The field names must match AuthActivity's statics exactly, or getDeclaredField throws
        // NoSuchFieldException.
        setStatic(AuthActivity.class, "auth", false);
        setStatic(AuthActivity.class, "secretKey", null);
        setStatic(AuthActivity.class, "noInit", true);
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        // setAccessible lets private fields be set; the null target works only because the field
        // is static.
        f.setAccessible(true);
        f.set(null, value);
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup drives create, start, resume and visible; idle then lets the loaders started there
        // deliver.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c.get();
    }

    public static Home startHome() {
        return start(Home.class, null);
    }

    /** Runs the main looper until the background loaders and threads have delivered. */
    public static void idle() {
        // Eight rounds of idling with 40 ms sleeps give background threads about 320 ms to post
        // their results; the last idle runs what they posted during the final sleep.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(cls, intent);
    }

    /** Taps the options-menu entry with this title, as its android:onClick wiring does. */
    public static void menu(Activity activity, String title) throws Exception {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // getTitle returns a CharSequence, so contentEquals compares the text whatever its
            // type.
            if (title.contentEquals(item.getTitle())) {
                // invoke is not part of the MenuItem interface, so it is found by reflection on
                // the concrete item class.
                item.getClass().getMethod("invoke").invoke(item);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    public static <T> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> cls) {
        // Returns the first fragment of the class, or null; null entries in the list fail
        // isInstance.
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    public static ListView dataList(Home home) {
        return fragment(home, DataListFragment.class).getListView();
    }

    /** Names shown in Home's data list, in order. */
    public static List<String> names(Home home) {
        // Idles first so that the adapter holds the latest loader result.
        idle();
        ListAdapter a = dataList(home).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) {
            // The adapter returns its cursor placed on row i, so NAME is read row by row.
            Cursor c = (Cursor) a.getItem(i);
            names.add(c.getString(c.getColumnIndex("NAME")));
        }
        return names;
    }

    public static int position(Home home, String name) {
        // Returns -1 when the name is not shown.
        return names(home).indexOf(name);
    }

    public static void tap(Home home, String name) {
        ListView list = dataList(home);
        int p = position(home, name);
        // A real row view is built so that click listeners that read the view get one; the
        // position also serves as the id.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        idle();
    }

    public static void longPress(Home home, String name, int entry) {
        ListView list = dataList(home);
        int p = position(home, name);
        // The listener is called directly with no view and must return true; entry then picks a
        // row in the dialog it opened.
        org.junit.Assert.assertTrue("the long press is consumed", list.getOnItemLongClickListener().onItemLongClick(list, null, p, p));
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        idle();
    }

    /** Presses a button of the dialog on top. */
    public static void press(int which) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String latestDialogMessage() {
        // Fails with ClassCastException if the top dialog is not an AlertDialog.
        return shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A provider of another app, as the host's part: a test gives its rows. */
    public abstract static class HostProvider extends android.content.ContentProvider {
        /**
         * Creation succeeds and every write is ignored, returning null or 0; query stays abstract,
         * so each subclass supplies the rows.
         */
        public boolean onCreate() {
            return true;
        }

        public String getType(android.net.Uri uri) {
            return null;
        }

        public android.net.Uri insert(android.net.Uri uri, ContentValues values) {
            return null;
        }

        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(android.net.Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public static long insert(android.net.Uri uri, Object... pairs) {
        ContentValues v = new ContentValues();
        // pairs alternate column name and value, so an odd count fails at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof byte[]) {
                v.put((String) pairs[i], (byte[]) value);
            } else {
                // Byte arrays stay blobs; any other value is stored as its string, and null as SQL
                // NULL.
                v.put((String) pairs[i], value == null ? null : value.toString());
            }
        }
        // The new row id is the last path segment of the URI the provider returns.
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v).getLastPathSegment());
    }

    public static long folder(String name, long parent) {
        // Returns the new folder's id, which can be the parent for the next call.
        return insert(SecretData.Folder.CONTENT_URI, "NAME", name, "PARENT_FOLDER_ID", parent);
    }

    /** Stores a password as Settings' password dialog does. */
    public static void setPassword(String password) {
        ContentValues v = new ContentValues();
        // Turns authentication on and stores the salt with the hex SHA-256 string of salt plus
        // password, in the form CipherUtil.genHash gives.
        v.put("AUTH_FLG", "1");
        v.put("SOLT", "42");
        v.put("HASH", new String(CipherUtil.genHash(password, "42")));
        // A null where clause updates every Account row.
        new com.obtabex.safebox.data.SafeBoxDb(RuntimeEnvironment.getApplication()).update(
                com.obtabex.safebox.data.Account.class, v, null, null);
    }

    public static Cursor query(android.net.Uri uri, String selection, String... args) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
    }

    public static int count(android.net.Uri uri, String selection, String... args) {
        Cursor c = query(uri, selection, args);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}

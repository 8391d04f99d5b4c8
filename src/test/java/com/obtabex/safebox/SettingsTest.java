/*
 * Robolectric tests for the Settings screen and the PIN gate it configures on Home and the view
 * screen. The tests cover the stored password hash and AUTH_FLG, the lockout switch and failure
 * counting, the session timeout and the digit mask. The static helpers write default shared
 * preferences, open Settings through an activity's menu, type into the password dialog and read
 * the account row back through the provider. Each test sets preferences and a password before
 * starting Home, because the gate reads them when the screen starts.
 */
package com.obtabex.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.m2.util.CipherUtil;
import com.obtabex.safebox.provider.SecretData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestCase {

    /**
     * Takes alternating pairs of a string resource id (used as the preference key) and a value. A
     * Boolean value is written with putBoolean and anything else is cast to String. An odd count
     * throws ArrayIndexOutOfBoundsException, and any other value type throws ClassCastException.
     * commit() writes synchronously, so an activity started afterwards sees the values.
     */
    static void prefs(Object... pairs) {
        android.content.SharedPreferences.Editor e =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Boolean) {
                e.putBoolean(string((Integer) pairs[i]), (Boolean) pairs[i + 1]);
            } else {
                e.putString(string((Integer) pairs[i]), (String) pairs[i + 1]);
            }
        }
        e.commit();
    }

    /**
     * Opens the settings menu item on the given screen and checks that the intent it fired names
     * the Settings class. It then launches Settings with that same intent.
     */
    static Settings openSettings(android.app.Activity from) throws Exception {
        menu(from, string(R.string.menu_item_settings));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals("com.obtabex.safebox.Settings", intent.getComponent().getClassName());
        return start(Settings.class, intent);
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the subtree
     * holds none.
     */
    static EditText findEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Taps the password entry of Settings, types the value and presses OK. */
    static void enterPassword(Settings settings, String value) {
        ListView list = settings.getListView();
        list.performItemClick(null, 1, 1);
        AlertDialog dialog = (AlertDialog) latestDialog();
        findEdit(dialog.getWindow().getDecorView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The cursor is positioned on the first account row and left open; ProviderTest shows a new
     * database holds exactly one account row.
     */
    static Cursor account() {
        Cursor c = query(SecretData.Account.CONTENT_URI, null);
        c.moveToFirst();
        return c;
    }

    /**
     * getColumnIndex gives -1 for an unknown name, so a misspelt column makes getString throw
     * rather than return null.
     */
    static String column(Cursor c, String name) {
        return c.getString(c.getColumnIndex(name));
    }

    @Test
    public void digitsAreStoredHashedAndTurnTheGateOnOthersAreRefusedEmptyTurnsItOff() throws Exception {
        Settings settings = openSettings(startHome());
        // A value with a leading zero checks that the password is kept as a digit string and not
        // as a number. The expected hash is rebuilt from the same text and the row's SOLT, so the
        // test matches only if both are used.
        enterPassword(settings, "0042");
        Cursor a = account();
        assertEquals("1", column(a, "AUTH_FLG"));
        assertEquals(new String(CipherUtil.genHash("0042", column(a, "SOLT"))), column(a, "HASH"));
        String hash = column(a, "HASH");

        // A non-digit value brings up the invalid-password warning and must leave the stored hash
        // exactly as it was.
        enterPassword(settings, "12a");
        assertEquals(string(R.string.msg_warn_password_invalid), latestDialogMessage());
        assertEquals(hash, column(account(), "HASH"));

        // An empty value switches the gate off through AUTH_FLG instead of storing a hash of "".
        enterPassword(settings, "");
        assertEquals("0", column(account(), "AUTH_FLG"));
    }

    @Test
    public void settingsOpensFromTheViewScreen() throws Exception {
        insert(SecretData.Text.CONTENT_URI, "NAME", "t", "FOLDER_ID", 0);
        Home home = startHome();
        tap(home, "t");
        openSettings(next(home, DispActivity.class));
    }

    @Test
    public void lockoutSettingsAreEditableOnlyWhileLockoutIsOn() throws Exception {
        Settings settings = openSettings(startHome());
        android.preference.Preference threshold = settings.findPreference(string(R.string.settings_key_lockout_threshold));
        android.preference.Preference time = settings.findPreference(string(R.string.settings_key_lockout_time));
        assertFalse(threshold.isEnabled());
        assertFalse(time.isEnabled());
        // Position 4 is the lockout switch; turning it on must enable the threshold and time
        // entries that depend on it.
        settings.getListView().performItemClick(null, 4, 4);
        assertTrue(threshold.isEnabled());
        assertTrue(time.isEnabled());
        // An empty threshold string is written, and Home must still start without throwing.
        prefs(R.string.settings_key_lockout_threshold, "");
        startHome();
    }

    @Test
    public void failuresLockTheGateUntilTheLockoutTime() {
        // With threshold "2", the first wrong entry leaves the cover hidden and the second one
        // shows it.
        prefs(R.string.settings_key_lockout_enable, true, R.string.settings_key_lockout_threshold, "2",
                R.string.settings_key_lockout_time, "1");
        setPassword("7");
        Home home = startHome();
        View gate = home.findViewById(R.id.gate);
        HomeTest.type(home, "1");
        assertEquals(View.INVISIBLE, gate.findViewById(R.id.lockcover).getVisibility());
        HomeTest.type(home, "2");
        assertEquals(View.VISIBLE, gate.findViewById(R.id.lockcover).getVisibility());
        // Once locked, the digit keys are disabled and one Failed log row is written with LOCK =
        // "1".
        assertFalse(gate.findViewById(R.id.btn_7).isEnabled());
        assertEquals(string(R.string.msg_popup_lockout), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(SecretData.Log.CONTENT_URI, "RESULT = ? AND LOCK = ?", "Failed", "1"));

        // The toast shadow is reset so that the next assert only sees a toast raised by the touch
        // on the cover.
        ShadowToast.reset();
        touch(gate.findViewById(R.id.lockcover));
        assertEquals(View.VISIBLE, gate.findViewById(R.id.lockcover).getVisibility());
        assertEquals(string(R.string.msg_popup_lockout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTouchAfterTheLockoutTimeLiftsTheLock() throws Exception {
        // With threshold "1" and time "0", one wrong entry locks, and any touch after even a few
        // milliseconds finds the lockout time already over.
        prefs(R.string.settings_key_lockout_enable, true, R.string.settings_key_lockout_threshold, "1",
                R.string.settings_key_lockout_time, "0");
        setPassword("7");
        Home home = startHome();
        View gate = home.findViewById(R.id.gate);
        HomeTest.type(home, "1");
        assertEquals(View.VISIBLE, gate.findViewById(R.id.lockcover).getVisibility());
        // The short sleep makes the clock move past the moment the lock was set before the touch
        // is checked.
        Thread.sleep(5);
        touch(gate.findViewById(R.id.lockcover));
        assertEquals(View.INVISIBLE, gate.findViewById(R.id.lockcover).getVisibility());
        assertTrue(gate.findViewById(R.id.btn_7).isEnabled());
        // Lifting the lock also clears LOCK_FLG in the account row, and the correct PIN then hides
        // the gate.
        assertEquals("0", column(account(), "LOCK_FLG"));
        HomeTest.type(home, "7");
        assertEquals(View.INVISIBLE, gate.getVisibility());
    }

    @Test
    public void withLockoutOffFailuresAreNotCounted() {
        setPassword("7");
        Home home = startHome();
        // Four wrong entries with lockout off must change neither FAIL_COUNT nor LOCK_FLG, and the
        // cover must stay hidden.
        for (int i = 0; i < 4; i++) {
            HomeTest.type(home, "1");
        }
        Cursor a = account();
        assertEquals("0", column(a, "FAIL_COUNT"));
        assertEquals("0", column(a, "LOCK_FLG"));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.lockcover).getVisibility());
    }

    @Test
    public void sessionEndsOnceItsTimeHasPassed() throws Exception {
        prefs(R.string.settings_key_session_time, "1");
        setPassword("7");
        Home home = startHome();
        HomeTest.type(home, "7");
        menu(home, string(R.string.menu_item_settings));
        // Right after a correct PIN, the session is live and the menu item starts Settings.
        assertTrue(shadowOf(home).getNextStartedActivity() != null);

        android.content.ContentValues v = new android.content.ContentValues();
        // LOGIN_DATE is moved 61000 ms into the past, beyond the session time of "1" as this test
        // expects. The update has no where clause, so every account row is changed.
        v.put("LOGIN_DATE", Long.toString(System.currentTimeMillis() - 61000));
        new com.obtabex.safebox.data.SafeBoxDb(RuntimeEnvironment.getApplication()).update(
                com.obtabex.safebox.data.Account.class, v, null, null);
        menu(home, string(R.string.menu_item_settings));
        // With the session expired, the menu starts no activity, shows the timeout toast and
        // brings back the gate.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(string(R.string.msg_warn_session_timeout), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, home.findViewById(R.id.gate).getVisibility());
    }

    @Test
    public void theGateOpensAndClosesOnTheScreenThatShowsIt() throws Exception {
        prefs(R.string.settings_key_session_time, "1");
        setPassword("7");
        insert(SecretData.Text.CONTENT_URI, "NAME", "t", "FOLDER_ID", 0);
        // A controller is kept for Home so that it can be paused and stopped while DispActivity
        // opens, and then restarted and resumed as a return from it would do.
        org.robolectric.android.controller.ActivityController<Home> screen =
                org.robolectric.Robolectric.buildActivity(Home.class).setup();
        Home home = screen.get();
        HomeTest.type(home, "7");
        tap(home, "t");
        screen.pause().stop();
        DispActivity disp = next(home, DispActivity.class);
        screen.restart().resume();
        idle();

        android.content.ContentValues v = new android.content.ContentValues();
        v.put("LOGIN_DATE", Long.toString(System.currentTimeMillis() - 61000));
        new com.obtabex.safebox.data.SafeBoxDb(RuntimeEnvironment.getApplication()).update(
                com.obtabex.safebox.data.Account.class, v, null, null);
        menu(home, string(R.string.menu_item_settings));
        // After expiry, the menu action hides Home's action bar while the gate is shown. The
        // correct PIN then restores the action bar on both Home and DispActivity, and the list
        // still holds the item.
        assertFalse(home.getActionBar().isShowing());
        HomeTest.type(home, "7");
        assertTrue(home.getActionBar().isShowing());
        assertTrue(disp.getActionBar().isShowing());
        assertEquals(java.util.Arrays.asList("t"), names(home));
    }

    @Test
    public void maskShowsTheMaskImageForEachDigit() {
        prefs(R.string.settings_key_password_mask, true);
        setPassword("7");
        Home home = startHome();
        // A single digit press is enough; the first image in num_disp must come from the mask
        // drawable rather than a digit drawable.
        home.findViewById(R.id.btn_3).performClick();
        ImageView first = (ImageView) ((ViewGroup) home.findViewById(R.id.num_disp)).getChildAt(0);
        assertEquals(R.drawable.num_metal_mask, shadowOf(first.getDrawable()).getCreatedFromResId());
    }

    static void touch(View v) {
        // Only an ACTION_DOWN at (1,1) is sent, with no matching UP; the cover reacts to that
        // alone.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
    }
}

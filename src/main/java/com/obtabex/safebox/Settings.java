/*
 * Preference screen built from R.xml.preference. onCreate limits the lockout time and session time
 * fields to numeric input of at most three characters, and registers this activity as the change
 * listener for the password, lockout switch and threshold. The lockout switch controls whether the
 * threshold and lockout time can be edited, both at start from the stored value and on each
 * change.
 */
package com.obtabex.safebox;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private Preference passwordValue;
	private Preference lockoutEnable;
	private Preference lockoutThreshold;
	private EditTextPreference lockoutTime;
	private EditTextPreference loginTime;
	private SharedPreferences sharePref;

	@Override
	@SuppressLint({
			"NewApi", "NewApi"
	})
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);

		// XML
		passwordValue = findPreference(getString(R.string.settings_key_password_value));
		lockoutEnable = findPreference(getString(R.string.settings_key_lockout_enable));
		lockoutThreshold = findPreference(getString(R.string.settings_key_lockout_threshold));
		lockoutTime = (EditTextPreference) findPreference(getString(R.string.settings_key_lockout_time));
		loginTime = (EditTextPreference) findPreference(getString(R.string.settings_key_session_time));

		// One length filter shared by both fields; with number input this allows at most three
		// digits, so values up to 999.
		InputFilter[] filters = new InputFilter[] {
				new InputFilter.LengthFilter(3)
		};
		EditText lockoutTimeTxt = lockoutTime.getEditText();
		lockoutTimeTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
		lockoutTimeTxt.setFilters(filters);
		EditText loginTimeTxt = loginTime.getEditText();
		loginTimeTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
		loginTimeTxt.setFilters(filters);

		passwordValue.setOnPreferenceChangeListener(this);
		lockoutEnable.setOnPreferenceChangeListener(this);
		lockoutThreshold.setOnPreferenceChangeListener(this);

		sharePref = PreferenceManager.getDefaultSharedPreferences(this);

		// 失敗回数ロック
		boolean lockoutEnableValue = sharePref.getBoolean(lockoutEnable.getKey(), false);
		lockoutEnable(lockoutEnableValue);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		String key = preference.getKey();

		if (key.equals(lockoutEnable.getKey())) {
			// 失敗回数ロック
			boolean enable = (Boolean) newValue;
			lockoutEnable(enable);

		} else if (key.equals(passwordValue.getKey()) &&
				newValue.toString().indexOf("#") <= -1 && newValue.toString().indexOf("*") <= -1) {
		}
		// Returning true always lets the new value be stored.
		return true;
	}

	/**
	 * 失敗回数ロックの可否対応<br>
	 * ・閾値、ロック時間の有効/無効を切り替える<br>
	 */
	private void lockoutEnable(boolean enable) {
		// Both enabled and selectable are switched, so disabled entries are greyed out and cannot
		// be tapped.
		lockoutThreshold.setEnabled(enable);
		lockoutThreshold.setSelectable(enable);
		lockoutTime.setEnabled(enable);
		lockoutTime.setSelectable(enable);
	}
}

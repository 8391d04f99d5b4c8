/*
 * A base activity that puts a password gate over every screen extending it. Authentication state,
 * the Account row, the encryption key and the session and lockout settings are static, so they are
 * shared by all instances in the process. onCreate reloads the settings and the account. onResume
 * closes the gate when the user is not authenticated and lifts an expired lockout. The enter
 * button hashes the typed password with the account salt and compares it with the stored hash,
 * counting failures toward lockout. validSession expires an idle session or refreshes its
 * timestamp, and the class also provides AES helpers and dialog builders.
 */
package com.obtabex.safebox;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.m2.db.DataBase;
import com.m2.enums.Flg;
import com.m2.util.CipherUtil;
import com.m2.util.StringUtil;
import com.obtabex.safebox.data.Account;
import com.obtabex.safebox.provider.SecretData;
import com.obtabex.safebox.view.GateView;

import java.util.Date;

/**
 * 認証制御を行う Activity 抽象クラス。
 */
public abstract class AuthActivity extends SafeBoxActivity implements View.OnClickListener, View.OnTouchListener {
	private static final String		TAG						= AuthActivity.class.getSimpleName();
	/** 認証処理済みフラグ */
	private static boolean			auth					= false;
	/** 認証情報 */
	private static Account			account;
	/** ゲート */
	private GateView				gate;
	/** ゲートの開閉状態 */
	private boolean					gateClose;
	/** Each activity loads its own animations, so their listeners act on that activity. */
	private Animation				openGateAnim;
	private Animation				closeGateAnim;
	private Animation				vibeGateAnim;
	/** セッションタイムアウトまでのミリ秒数 */
	private static int				sessionTime;
	/** パスワードマスク */
	private static boolean			mask;
	/** プログレスダイアログ */
	protected ProgressDialog		prgDialog;
	protected static SharedPreferences	sharedPref;
	static SoundPool soundPool;
	static String soundPrefKey;
	static int		closeGateSoundId;
	/** セッションタイムアウト警告表示 */
	private static Toast			timeoutMsgToast;
	/** パスワードロックアウト閾値 */
	private static int				threshold;
	/** パスワードロックアウト有効性 */
	private static boolean			lockoutEnable;
	/** パスワードロックアウト時間 */
	private static long				lockoutTime;
	/** シークレットキー */
	private static byte[]			secretKey;
	/** 共通初期化が未実施かどうか */
	private static boolean			noInit					= true;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The shared setup (preferences, sound, toast) runs once per process, on the first
		// instance created.
		if(noInit){
			noInit = false;
			init();
		}

		closeGateAnim = AnimationUtils.loadAnimation(this, R.anim.close_gate);
		openGateAnim = AnimationUtils.loadAnimation(this, R.anim.open_gate);
		closeGateAnim.setAnimationListener(new GateCloseAnimationListener());
		openGateAnim.setAnimationListener(new GateOpenAnimationListener());

		vibeGateAnim = AnimationUtils.loadAnimation(this, R.anim.vibe_gate);

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		int timeVal = 0;
		try {
			// The preference is a string of minutes. For example, "5" gives 300000 ms; an
			// unparsable value leaves 0, which disables the timeout.
			timeVal = Integer.parseInt(sp.getString("key_session_time", "0"));
		} catch (final NumberFormatException e) {

		}
		sessionTime = timeVal * 60 * 1000;

		mask = sp.getBoolean(getString(R.string.settings_key_password_mask), false);

		lockoutEnable = sp.getBoolean(getString(R.string.settings_key_lockout_enable), false);
		if (lockoutEnable) {
			// Read only when lockout is enabled. For example, threshold 3 locks on the third
			// consecutive failure.
			final String tmp = sp.getString(getString(R.string.settings_key_lockout_threshold), "0");
			try {
				// As with the time below, a bad value keeps whatever the static field already held.
				threshold = Integer.parseInt(tmp);
			} catch (final NumberFormatException e) {
			}

			final String tmpHold = sp.getString(getString(R.string.settings_key_lockout_time), "0");
			try {
				// Minutes; isClear converts them to milliseconds.
				lockoutTime = Long.parseLong(tmpHold);
			} catch (final NumberFormatException e) {
			}
		}

		account = getAccount();

		if(secretKey == null){
			secretKey = account.secretKey;
		}

		Log.d(TAG, "[onCreate] id          = " + account._id);
		Log.d(TAG, "[onCreate] authFlg     = " + account.authFlg);
		Log.d(TAG, "[onCreate] loginDate   = " + account.loginDate);
		Log.d(TAG, "[onCreate] failCount   = " + account.failCount);
		Log.d(TAG, "[onCreate] lockFlg     = " + account.lockFlg);
		Log.d(TAG, "[onCreate] lockoutDate = " + account.lockoutDate);
		Log.d(TAG, "[onCreate] lockoutEnable = " + lockoutEnable);
		Log.d(TAG, "[onCreate] threshold     = " + threshold);
		Log.d(TAG, "[onCreate] sessionTime   = " + sessionTime);
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "[onStart]");
		super.onStart();
		// Only layouts that contain R.id.gate get the enter-button and lock-cover listeners.
		gate = (GateView) findViewById(R.id.gate);
		if (gate != null) {
			gate.setMask(isMask());
			gate.findViewById(R.id.btn_ent).setOnClickListener(this);
			gate.findViewById(R.id.lockcover).setOnTouchListener(this);
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "[onResume] start");
		super.onResume();

		if (!isAuth()) {
			// An account without a password is authenticated at once; auth(null) skips the hash
			// check.
			if (isNoAuth()) {
				Log.d(TAG, "[onResume] 認証不要");
				auth(null);
			} else {
				Log.d(TAG, "[onResume] 未認証");
				// gateClose stops the close animation from replaying on every resume while the
				// user is still unauthenticated.
				if (!gateClose) {
					closeGate();
				}
				Log.d(TAG, "[onResume] isLocked: " + isLocked());
				if (isLocked()) {
					if (isClear()) {
						Log.d(TAG, "[onResume] ロック解除");
						unlock();
						gate.unlockGate();
						gate.clear();
					} else {
						Log.d(TAG, "[onResume] ロック継続");
						gate.lockGate();
					}
				}
			}
		}
		Log.d(TAG, "[onResume] end");
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return true;
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.btn_ent) {
			Log.d(TAG, "[onClick] btn_ent click.");
			if (auth()) {
				if (!isNoAuth()) {
					Log.d(TAG, "[onClick] gate open.");
					openGate();
				}
				// Runs the resume checks again with the new auth state.
				onResume();
			} else {
				sharedPref.getBoolean(soundPrefKey, false);
				// The failure feedback clears the input, shows the error, and vibrates and shakes
				// the gate; the lock is shown if this failure reached the threshold.
				gate.clear();
				gate.printErr();
				gate.vibe();
				gate.startAnimation(vibeGateAnim);
				if (isLocked()) {
					gate.lockGate();
				}
			}
		}
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		Log.d(TAG, "[onTouch]");
		// While locked, every touch on the cover is consumed: it either lifts an expired lock or
		// repeats the lock message. Otherwise the touch passes through.
		if (isLocked()) {
			if (isClear()) {
				Log.d(TAG, "[onTouch] clear");
				unlock();
				gate.unlockGate();
				gate.clear();
			} else {
				Log.d(TAG, "[onTouch] locking.");
				gate.showLockMessage();
			}
			return true;
		}
		return false;
	}

	public byte[] getSecretKey() {
		return secretKey;
	}

	protected byte[] getEncryptData(final String input) {
		// Converts with the platform default charset.
		return getEncryptData(input.getBytes());
	}

	protected byte[] getEncryptData(final byte[] input) {
		byte[] result = null;
		// Null or empty input yields null; checked cipher exceptions are rethrown unchecked.
		if (input != null && input.length != 0) {
			try {
				result = CipherUtil.encryptAes(input, getSecretKey());
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}

	protected String getDecryptString(final byte[] encData) {
		final byte[] decData = getDecryptData(encData);
		// A null decryption result passes through as null; otherwise the bytes are decoded with
		// the default charset.
		return decData != null ? new String(decData) : null;
	}

	protected byte[] getDecryptData(final byte[] encData) {
		byte[] result = null;
		if (encData != null && encData.length != 0) {
			try {
				result = CipherUtil.decryptAes(encData, getSecretKey());
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}

	/**
	 * アカウントデータを取得する。
	 */
	protected Account getAccount() {
		Account result;
		Cursor cur = null;
		try {
			// Queries the whole account table with no selection; the cursor is closed in finally
			// even when mapping throws.
			cur = getContentResolver().query(SecretData.Account.CONTENT_URI, null, null, null, null);
			Log.d(TAG, "cur.getCount: " + cur.getCount());
			result = DataBase.getData(Account.class, cur);
		} finally {
			if(cur != null){
				cur.close();
			}
		}

		return result;
	}

	public boolean validSession() {
		Log.d(TAG, "[validSession] start");
		// Reloads the account so that loginDate comes from the database. Password-free accounts
		// never time out, and each successful check pushes expiry forward by another sessionTime.
		account = getAccount();
		boolean result = true;
		if (!isNoAuth() && isTimeout()) {
			timeout();
			result = false;
			Log.d(TAG, "[validSession] return false");
		} else {
			// セッションの有効時間を更新
			updateSession();
			Log.d(TAG, "[validSession] return true");
		}
		return result;
	}

	/**
	 * 認証判定を行います。
	 *
	 * @return true:認証済/false:未認証
	 */
	protected boolean isAuth() {
		return auth;
	}

	/**
	 * 認証処理を行います。
	 *
	 * @return true:認証済/false:未認証
	 */
	protected boolean auth() {
		return auth(gate.getPasswd());
	}

	/**
	 * ログアウト処理を行います。
	 */
	protected void logout() {
		auth = false;
	}

	/**
	 * ゲートの開閉判定を行います。
	 *
	 * @return true：閉じている / false：開いている
	 */
	protected boolean isGateClose() {
		return gateClose;
	}

	@SuppressLint("ShowToast")
	private void init(){
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		soundPrefKey = getResources().getString(R.string.settings_key_sound);
		timeoutMsgToast = Toast.makeText(getApplicationContext(), R.string.msg_warn_session_timeout, Toast.LENGTH_SHORT);
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		closeGateSoundId =soundPool.load(this, R.raw.close_gate, 1);
		account = getAccount();
	}

	/**
	 * 認証処理を行う。
	 *
	 * @param passwd
	 *            パスワード
	 */
	private boolean auth(final String passwd) {
		Log.d(TAG, "[auth] start");
		// パスワード比較。一致したら認証成功とする。
		auth = isNoAuth() || StringUtil.isNotEmpty(passwd) && new String(CipherUtil.genHash(passwd, account.salt)).equals(account.hash);

		if (auth) {
			Log.d(TAG, "[auth] success");
			// Success resets the failure count and stamps loginDate, which starts the session
			// clock.
			account.failCount = 0;
			account.loginDate = Long.toString(System.currentTimeMillis());
			Log.d(TAG, "_id: " + account._id);
			Log.d(TAG, "_id: " + account.loginDate);
			mDb.update(account);
			gate.clear();
		} else {
			Log.d(TAG, "[auth] fail");
			// With lockout disabled, failures are neither counted nor written.
			if (lockoutEnable) {
				account.failCount++;
				Log.d("AuthActivity", "[auth] failCount: " + (account.failCount - 1) + " -> " + account.failCount);
				// 設定されたロックアウト閾値に達した場合はロックアウトする。
				if (account.failCount >= threshold) {
					account.lockFlg = Flg.ON.getCode();
					// This timestamp is what isClear measures the lockout from.
					account.lockoutDate = Long.toString(System.currentTimeMillis());
					Log.d(TAG, "[auth] lockout.");
				}
				mDb.update(account);
			}
		}
		// This path always logs at level 1, with the lock state after any update.
		log(1, auth, isLocked());
		return auth;
	}

	/**
	 * 認証不要判定を行う。
	 */
	protected boolean isNoAuth() {
		// An authFlg equal to the OFF code means no password is required.
		return account.authFlg.equals(Flg.OFF.getCode());
	}

	private boolean isMask() {
		return mask;
	}

	/**
	 * セッションタイムアウト判定を行う。
	 *
	 * @return 判定結果
	 * @see #isTimeout(long)
	 */
	private boolean isTimeout() {
		return isTimeout(System.currentTimeMillis());
	}

	/**
	 * セッションタイムアウト判定を行う。<br>
	 * <ul>
	 * <li>セッションタイムアウトが 0 の場合は、セッションタイムアウトなし。(false)を返す。</li>
	 * <li>最終ログイン日が 0 の場合は、未ログイン。(false)を返す。</li>
	 * <li>現在時刻と最終ログイン日の差が、セッションタイムアウトよりも大きい場合は、(true)を返す。</li>
	 * </ul>
	 */
	private boolean isTimeout(final long now) {
		boolean timedOut = false;
		final long loginDate = getLoginDate();
		if (sessionTime != 0 && loginDate != 0) {
			final double sec = (now - loginDate) / 1000;
			Log.d(TAG, "[isTimeout] loginDate   : " + new Date(loginDate));
			Log.d(TAG, "[isTimeout] sessionTime : " + sessionTime);
			Log.d(TAG, "[isTimeout] time        : " + sec);
			// Example: sessionTime 300000, loginDate 1000 and now 302000 give a difference of
			// 301000, so the session has timed out.
			if (now - getLoginDate() > sessionTime) {
				Log.d(TAG, "[isTimeout] session is timeout.");
				timedOut = true;
			} else {
				Log.d(TAG, "[isTimeout] session alive.");
			}
		}
		return timedOut;
	}

	/**
	 * セッションがタイムアウトしたときの処理。
	 */
	protected void timeout() {
		Log.d(TAG, "[timeout] start.");
		// Acts only if the user is currently authenticated. The onResume call then closes the
		// gate.
		if (auth) {
			auth = false;
			timeoutMsgToast.show();
			onResume();
		}
		Log.d(TAG, "[timeout] end.");
	}

	/**
	 * ゲートを閉じる。
	 */
	private void closeGate() {
		Log.d(TAG, "[closeGate] call.");
		gateClose = true;
		gate.setVisibility(View.VISIBLE);
		gate.startAnimation(closeGateAnim);
	}

	/**
	 * ゲートを開く。
	 */
	private void openGate() {
		sharedPref.getBoolean(soundPrefKey, false);
		Log.d(TAG, "[openGate] call.");
		gateClose = false;
		gate.startAnimation(openGateAnim);
		gate.setVisibility(View.INVISIBLE);
	}

	/**
	 * ゲートを開くアニメーション終了後の処理
	 */
	protected void onGateOpenAnimationEnd() {
	}

	/**
	 * アカウントセッションを更新する。<br>
	 * 日付：現在日付をデータベース更新。
	 */
	private void updateSession() {
		account.loginDate = Long.toString(System.currentTimeMillis());
		mDb.update(account);
	}

	/**
	 * アカウントのロックを解除する。
	 */
	private void unlock() {
		// All three lock fields are reset together and persisted, so isLocked turns false for
		// every screen.
		account.lockoutDate = null;
		account.lockFlg = Flg.OFF.getCode();
		account.failCount = 0;
		mDb.update(account);
	}

	/**
	 * ロック判定を行う。
	 */
	private boolean isLocked() {
		return account.lockFlg.equals(Flg.ON.getCode());
	}

	/**
	 * ロック解除判定を行う。
	 */
	private boolean isClear() {
		// Example: lockoutTime 5 gives 300000 ms, so a lock set 310000 ms ago clears.
		final long elapsedTime = System.currentTimeMillis() - getLockoutDate();
		final long lockoutTimeMillis = lockoutTime * 1000 * 60;
		Log.d(TAG, "[isClear] アカウントロックアウト後経過時間（ミリ秒） :" + elapsedTime);
		return lockoutTimeMillis < elapsedTime;
	}

	private long getLoginDate() {
		// A null loginDate maps to 0, which isTimeout treats as never logged in.
		return account.loginDate != null ? Long.parseLong(account.loginDate) : 0;
	}

	private long getLockoutDate() {
		// Reached only after isLocked is true, when auth has set lockoutDate.
		return Long.parseLong(account.lockoutDate);
	}

	/**
	 * ログに記録する。
	 */
	private void log(final int hierarchy, final boolean authResult, final boolean lockout) {
		// Inserts one audit row with the time, level, result text and lock code.
		final ContentValues values = new ContentValues();
		values.put("DATE_TIME", Long.toString(System.currentTimeMillis()));
		values.put("HIERARCHY", hierarchy);
		if (authResult) {
			values.put("RESULT", "Success");
		} else {
			values.put("RESULT", "Failed");
		}
		if (lockout) {
			values.put("LOCK", Flg.ON.getCode());
		} else {
			values.put("LOCK", Flg.OFF.getCode());
		}
		getContentResolver().insert(SecretData.Log.CONTENT_URI, values);
	}

	public void showMessageDialog(final int message) {
		createMessageDialog(message).show();
	}

	public void showMessageDialog(final String message) {
		createMessageDialog(message).show();
	}

	public Dialog createMessageDialog(final int message) {
		return createMessageDialog(getString(message));
	}

	public Dialog createMessageDialog(final String message) {
		return new AlertDialog.Builder(this).setMessage(message).create();
	}

	public void showWarnDialog(final int message) {
		createWarnDialog(message).show();
	}

	public void showWarnDialog(final String message) {
		createWarnDialog(message).show();
	}

	public Dialog createWarnDialog(final int message) {
		return createWarnDialog(getString(message));
	}

	public Dialog createWarnDialog(final String message) {
		return new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(message).create();
	}

	public void showConfirmDialog(final int title, final int message, final DialogInterface.OnClickListener listener) {
		createConfirmDialog(title, message, listener).show();
	}

	public void showConfirmDialog(final String title, final String message, final DialogInterface.OnClickListener listener) {
		createConfirmDialog(title, message, listener).show();
	}

	public Dialog createConfirmDialog(final int title, final int message, final DialogInterface.OnClickListener listener) {
		return createConfirmDialog(getString(title), getString(message), listener);
	}

	public Dialog createConfirmDialog(final String title, final String message, final DialogInterface.OnClickListener listener) {
		// One listener serves both buttons; it tells them apart by the button constant it
		// receives.
		return new AlertDialog.Builder(this).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(message).setNegativeButton(android.R.string.cancel, listener)
				.setPositiveButton(android.R.string.ok, listener).create();
	}

	public void showProgressDialog(final int message) {
		showProgressDialog(getString(message));
	}

	public void showProgressDialog(final String message) {
		showProgressDialog(null, message);
	}

	public void showProgressDialog(final int title, final int message) {
		showProgressDialog(getString(title), getString(message));
	}

	public void showProgressDialog(final String title, final String message) {
		// Each call replaces prgDialog, so closeProgressDialog dismisses only the latest dialog.
		prgDialog = new ProgressDialog(this);
		prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if (StringUtil.isNotEmpty(title)) {
			prgDialog.setTitle(title);
		}
		if (StringUtil.isNotEmpty(message)) {
			prgDialog.setMessage(message);
		}
		prgDialog.setCancelable(true);
		prgDialog.show();
	}

	public void closeProgressDialog() {
		Log.d(TAG, "[closeProgressDialog]");
		// Does nothing when no dialog was shown or the last one is already dismissed.
		if (prgDialog != null && prgDialog.isShowing()) {
			Log.d(TAG, "[closeProgressDialog] dismiss");
			prgDialog.dismiss();
		}
	}

	/**
	 * When the close animation starts, the sound plays if the preference is on and the action bar
	 * is hidden so the gate covers the screen.
	 */
	class GateCloseAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(final Animation animation) {
			Log.d("GateCloseAnimationListener", "[onAnimationEnd]");
		}

		@Override
		public void onAnimationRepeat(final Animation animation) {
			Log.d("GateCloseAnimationListener", "[onAnimationRepeat]");
		}

		@Override
		public void onAnimationStart(final Animation animation) {
			Log.d("GateCloseAnimationListener", "[onAnimationStart]");
			boolean useSound = sharedPref.getBoolean(soundPrefKey, false);
			if(useSound){
				soundPool.play(closeGateSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
			}
			getActionBar().hide();
		}
	}

	/**
	 * Restores the action bar once the gate has opened, then calls the subclass hook.
	 */
	class GateOpenAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(final Animation animation) {
			Log.d("GateOpenAnimationListener", "[onAnimationEnd]");
			getActionBar().show();
			onGateOpenAnimationEnd();
		}

		@Override
		public void onAnimationRepeat(final Animation animation) {
			Log.d("GateOpenAnimationListener", "[onAnimationEnd]");
		}

		@Override
		public void onAnimationStart(final Animation animation) {
			Log.d("GateOpenAnimationListener", "[onAnimationStart]");
			boolean useSound = sharedPref.getBoolean(soundPrefKey, false);
			if(useSound){
				soundPool.play(closeGateSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
			}
		}
	}
}

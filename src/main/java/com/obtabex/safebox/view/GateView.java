/*
 * Builds a numeric keypad gate by inflating a layout into this LinearLayout. Each tapped digit is
 * shown as an image in a row of display slots and appended to a text buffer of at most twelve
 * digits. Key taps arrive in onClick, which plays an optional click sound and then either records
 * a digit through print or clears the entry. The enter key is registered but takes no action here,
 * so the entry is read through getPasswd. printErr marks a wrong entry so that the next digit
 * starts a fresh one, and lockGate covers and disables the keypad until unlockGate is called.
 */
package com.obtabex.safebox.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obtabex.safebox.R;

/**
 * パスワード入力エリアのカスタムクラス<br />
 * バイブレーション<br />
 * ボタンタップ音のON/OFF（設定に従う）<br />
 * パスワード表示/非表示をサポート<br />
 */
public class GateView extends LinearLayout implements View.OnClickListener, View.OnTouchListener{
    private static final String TAG = GateView.class.getSimpleName();

    /** サポートする最大のパスワード文字数 */
    private static final int MAX_LEN = 12;
    /** パスワード */
    private StringBuffer pwBuf;
    /** パスワードを表示する桁 */
    private int index;

    /**
     * Holds the digit slot images. init copies its children in order into imgNum, so slot i is
     * child i.
     */
    private LinearLayout display;
    private View gateLayout;
    private ImageView lockcover;

    /**
     * Set by printErr and reset by clear. While it is set, the next digit tap wipes the error
     * images and the buffer before that digit is recorded.
     */
    private boolean needClear;

    // SoundPool
    private SoundPool soundPool;
    /**
     * Sample id returned by SoundPool.load. onClick plays it only when the sound preference is on.
     */
    private int btnSoundId;

    private SharedPreferences sharedPref;
    private String soundPrefKey;
    private Toast toast;

    // Vibration
    /** バイブレーション */
    protected Vibrator vibrator;
    /** バイブレーション使用/未使用フラグ */
    protected boolean vibrate;
    /** リソース */
    protected ImageView[] imgNum;
    /**
     * These drawable ids stay zero until setResources assigns them. Being protected, they can be
     * filled by an override of setResources.
     */
    protected int num_0;
    protected int num_1;
    protected int num_2;
    protected int num_3;
    protected int num_4;
    protected int num_5;
    protected int num_6;
    protected int num_7;
    protected int num_8;
    protected int num_9;
    protected int num_lock;
    protected int num_none;
    /** マスクリソース */
    protected int num_mask;
    protected int strE;
    protected int strR;
    protected int lockAnim;
    protected int openAnim;
    protected int vibeAnim;
    protected int unlockAnim;

    /** パスワードをマスクするかどうか */
    private boolean mask;

    /**
     * コンストラクタ
     * @param context
     * @param attrs
     */
    public GateView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    /**
     * コンストラクタ
     * @param context
     */
    public GateView(Context context){
        super(context);
        init(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The gate leaves its window when its screen is destroyed, and its sound goes with it.
        soundPool.release();
    }

    @SuppressLint("ShowToast")
    private void init(Context context){
        // onClick looks this key up in the default shared preferences on every tap, so a change to
        // the setting takes effect without rebuilding the view.
        soundPrefKey = getContext().getResources().getString(R.string.settings_key_sound);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // SoundPool
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // Plays one stream at a time on the music stream. Loading is asynchronous, so a tap made
        // before the sample is ready may play nothing.
        btnSoundId = soundPool.load(getContext(), R.raw.btn_click, 1);

        //表示用のリソースを設定する
        this.pwBuf = new StringBuffer(MAX_LEN);
        this.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        this.vibrate = true; // 初期はバイブをON
        // toast
        this.toast = Toast.makeText(context, context.getString(R.string.msg_popup_lockout),Toast.LENGTH_SHORT);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and added as a child of this view at the end of init.
        gateLayout = inflater.inflate(R.layout.gate, null);

        lockcover = (ImageView)gateLayout.findViewById(R.id.lockcover);
        display = (LinearLayout)gateLayout.findViewById(R.id.num_disp);
        // The slot count comes from the layout, not from MAX_LEN. print indexes imgNum by the
        // entry position, and printErr writes slots 0 to 2, so the layout needs at least three
        // slots.
        int chCount = display.getChildCount();
        imgNum = new ImageView[chCount];
        for(int i = 0; i < chCount; i++){
            imgNum[i] = (ImageView)display.getChildAt(i);
        }

        //押下された場合の処理を登録する
        gateLayout.findViewById(R.id.btn_0).setOnClickListener(this);
        gateLayout.findViewById(R.id.btn_1).setOnClickListener(this);
        gateLayout.findViewById(R.id.btn_2).setOnClickListener(this);
        gateLayout.findViewById(R.id.btn_3).setOnClickListener(this);
        gateLayout.findViewById(R.id.btn_4).setOnClickListener(this);
        gateLayout.findViewById(R.id.btn_5).setOnClickListener(this);
        gateLayout.findViewById(R.id.btn_6).setOnClickListener(this);
        gateLayout.findViewById(R.id.btn_7).setOnClickListener(this);
        gateLayout.findViewById(R.id.btn_8).setOnClickListener(this);
        gateLayout.findViewById(R.id.btn_9).setOnClickListener(this);
        gateLayout.findViewById(R.id.btn_clr).setOnClickListener(this);
        gateLayout.findViewById(R.id.btn_ent).setOnClickListener(this);

        // Must run before any slot is drawn, because clear, print, printErr and lockGate all read
        // the resource fields it fills.
        setResources();
        addView(gateLayout);
    }

    /*
     * (非 Javadoc)
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        // The click sound is off when the preference has never been written. When on, it plays for
        // every registered key, including CLEAR and ENT.
        if(sharedPref.getBoolean(soundPrefKey, false)){
            soundPool.play(btnSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
        }
        int id = v.getId();
        int num;
        switch (id) {
            case R.id.btn_0:
            case R.id.btn_1:
            case R.id.btn_2:
            case R.id.btn_3:
            case R.id.btn_4:
            case R.id.btn_5:
            case R.id.btn_6:
            case R.id.btn_7:
            case R.id.btn_8:
            case R.id.btn_9:
                //[0-9]
                if(needClear){
                    clear();
                }
                // The digit is parsed from the button's label. Example: with "123" entered,
                // tapping 7 draws slot 3 and the buffer becomes "1237".
                num = Integer.parseInt(((Button)v).getText().toString());
                // 文字数制限がかかっている場合は入力不可
                if(index<MAX_LEN){
                    print(index,num);
                    index++;

                    //入力された番号（文字）をバッファに保持する
                    pwBuf.append(Integer.toString(num));
                }
                break;
            case R.id.btn_clr:
                //[CLEAR]ボタンが押下された場合は画面と入力されているバッファをクリアする
                clear();
            // CLEAR has no break and continues into this case, which only breaks, so CLEAR does
            // nothing beyond clear().
            case R.id.btn_ent:
                //[ENT ]ボタンはここでは何もしない
                break;
            default:
                break;
        }
    }

    /**
     * Affects only digits drawn after the call. Slots already drawn keep their image, and the
     * buffer always holds the real digits.
     */
    public void setMask(boolean mask){
        this.mask = mask;
    }

    /**
     * Blanks every slot, empties the buffer and drops the pending-error state, which leaves the
     * gate ready for a new entry.
     */
    public void clear(){
        for(ImageView iv : imgNum){
            iv.setImageResource(num_none);
        }
        this.index = 0;
        //バッファをクリアする
        pwBuf.delete(0, pwBuf.length());
        needClear = false;
    }

    /**
     * パスワードを取得する
     * @return
     */
    public String getPasswd(){
        // Returns the digits entered so far, or empty after clear or lockGate. Reading does not
        // clear the buffer.
        return pwBuf.toString();
    }

    /**
     * パスワード入力エラー表示を行う
     */
    public void printErr(){
        // Overwrites only the first three slots and leaves the buffer and index alone. getPasswd
        // therefore returns the old entry until the next digit tap clears it.
        imgNum[0].setImageResource(strE);
        imgNum[1].setImageResource(strR);
        imgNum[2].setImageResource(strR);
        needClear = true;
    }

    /**
     * バイブレーションを発生させる
     */
    public void vibe() {
        if(vibrate){
            // Vibrates for 150 milliseconds on each call.
            vibrator.vibrate(150);
        }
    }

    /**
     * num_lock points at the same drawable as digit 8, so a locked gate shows that image in every
     * slot.
     */
    protected void setResources() {

        // The metal design is set as the default
        num_0 = R.drawable.num_metal_0;
        num_1 = R.drawable.num_metal_1;
        num_2 = R.drawable.num_metal_2;
        num_3 = R.drawable.num_metal_3;
        num_4 = R.drawable.num_metal_4;
        num_5 = R.drawable.num_metal_5;
        num_6 = R.drawable.num_metal_6;
        num_7 = R.drawable.num_metal_7;
        num_8 = R.drawable.num_metal_8;
        num_9 = R.drawable.num_metal_9;
        num_lock = R.drawable.num_metal_8;
        num_none = R.drawable.num_metal_none;
        num_mask = R.drawable.num_metal_mask;
        strE = R.drawable.num_metal_e;
        strR = R.drawable.num_metal_r;

        // lockGate and unlockGate load these animations again on each call.
        lockAnim = R.anim.lock_metal;
        unlockAnim = R.anim.unlock_metal;
    }

    /**
     * パスワードエリアに数字を表示させる
     * @param idx
     * @param num
     */
    private void print(int idx, int num){
        // In mask mode every digit gets the same mask image, so the display reveals only how many
        // digits were entered.
        if(mask){
            imgNum[idx].setImageResource(num_mask);
        }else{
            switch (num) {
                case 0:
                    imgNum[idx].setImageResource(num_0);
                    break;
                case 1:
                    imgNum[idx].setImageResource(num_1);
                    break;
                case 2:
                    imgNum[idx].setImageResource(num_2);
                    break;
                case 3:
                    imgNum[idx].setImageResource(num_3);
                    break;
                case 4:
                    imgNum[idx].setImageResource(num_4);
                    break;
                case 5:
                    imgNum[idx].setImageResource(num_5);
                    break;
                case 6:
                    imgNum[idx].setImageResource(num_6);
                    break;
                case 7:
                    imgNum[idx].setImageResource(num_7);
                    break;
                case 8:
                    imgNum[idx].setImageResource(num_8);
                    break;
                case 9:
                    imgNum[idx].setImageResource(num_9);
                    break;
                // A value outside 0 to 9 blanks the slot instead of failing.
                default:
                    imgNum[idx].setImageResource(num_none);
            }
        }
    }

    /*
     * タッチイベントは処理しない
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch to the view's normal handling.
        return false;
    }

    /*
     * ゲートをロックする
     */
    public void lockGate(){
        //カバーを表示してアニメーションを開始する
        lockcover.setVisibility(VISIBLE);
        // The cover is made visible before its animation starts so that the animation can be seen.
        lockcover.startAnimation(AnimationUtils.loadAnimation(getContext() ,lockAnim));

        //ボタンを無効化する
        disabledButtons();
        // Reuses the single Toast built in init, so repeated locks show the same message object.
        showLockMessage();

        //数字表示部を"lock"表示にするためのUI変更
        for(ImageView iv : imgNum){
            iv.setImageResource(num_lock);
        }
        //バッファをクリアする
        this.index = 0;
        pwBuf.delete(0, pwBuf.length());
    }

    /*
     * カバーをしまい、ボタンを有効化する
     */
    public void unlockGate(){
        // The cover is hidden right after its unlock animation starts. The slot images set by
        // lockGate are not reset here.
        lockcover.startAnimation(AnimationUtils.loadAnimation(getContext() ,unlockAnim));
        lockcover.setVisibility(INVISIBLE);

        //ボタンを有効化する
        enabledButtons();
    }

    public void showLockMessage(){
        toast.show();
    }

    //ボタンを有効化する
    private void enabledButtons(){
        // Enables the same twelve keys that init registers. disabledButtons below mirrors it
        // exactly.
        gateLayout.findViewById(R.id.btn_0).setEnabled(true);
        gateLayout.findViewById(R.id.btn_1).setEnabled(true);
        gateLayout.findViewById(R.id.btn_2).setEnabled(true);
        gateLayout.findViewById(R.id.btn_3).setEnabled(true);
        gateLayout.findViewById(R.id.btn_4).setEnabled(true);
        gateLayout.findViewById(R.id.btn_5).setEnabled(true);
        gateLayout.findViewById(R.id.btn_6).setEnabled(true);
        gateLayout.findViewById(R.id.btn_7).setEnabled(true);
        gateLayout.findViewById(R.id.btn_8).setEnabled(true);
        gateLayout.findViewById(R.id.btn_9).setEnabled(true);
        gateLayout.findViewById(R.id.btn_clr).setEnabled(true);
        gateLayout.findViewById(R.id.btn_ent).setEnabled(true);
    }

    //ボタンを無効化する
    private void disabledButtons(){
        gateLayout.findViewById(R.id.btn_0).setEnabled(false);
        gateLayout.findViewById(R.id.btn_1).setEnabled(false);
        gateLayout.findViewById(R.id.btn_2).setEnabled(false);
        gateLayout.findViewById(R.id.btn_3).setEnabled(false);
        gateLayout.findViewById(R.id.btn_4).setEnabled(false);
        gateLayout.findViewById(R.id.btn_5).setEnabled(false);
        gateLayout.findViewById(R.id.btn_6).setEnabled(false);
        gateLayout.findViewById(R.id.btn_7).setEnabled(false);
        gateLayout.findViewById(R.id.btn_8).setEnabled(false);
        gateLayout.findViewById(R.id.btn_9).setEnabled(false);
        gateLayout.findViewById(R.id.btn_clr).setEnabled(false);
        gateLayout.findViewById(R.id.btn_ent).setEnabled(false);
    }

}

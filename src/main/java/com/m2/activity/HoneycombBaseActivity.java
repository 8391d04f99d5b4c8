package com.m2.activity;

import android.app.Activity;

/**
 * Honeycombも対応したActivityの基本クラス。 アプリ内の Honeycombも対応する各 Activity はこのクラスを継承します。
 */
public class HoneycombBaseActivity extends Activity {

    /**
     * タグ名を取得します。
     */
    public String tag() {
        // The simple class name gives each subclass its own tag without overriding.
        return getClass().getSimpleName();
    }
}

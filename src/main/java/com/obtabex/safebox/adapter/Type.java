/*
 * Maps each item kind to its stored code, its display order and the name of the Activity class
 * used to add it; FOLDER has no such Activity. fromCode turns a stored code back into a constant,
 * and compare sorts constants by order, so any constant can serve as the Comparator.
 */
package com.obtabex.safebox.adapter;

import java.util.Comparator;

/**
 * id と DB上の定義要素の対応関係を集約。
 *
 */
public enum Type implements Comparator<Type> {
    FOLDER(0, 0, null),
    TEXT(1, 1, "com.obtabex.safebox.TextAdd"),
    WEB_ACCOUNT(2, 2, "com.obtabex.safebox.WebAdd"),
    IMAGE(3, 3, "com.obtabex.safebox.ImageAdd"),
    CONTACT(4, 4, "com.obtabex.safebox.ContactAdd");

    /** ID */
    private int code;
    /** 表示順 */
    private int order;
    /** 追加用Activityクラス名 */
    private String addActivityName;

    /**
     * コンストラクタ。
     *
     * @param code ID
     * @param order 表示順
     * @param addActivityName 追加用Activityクラス名
     */
    Type(int code, int order, String addActivityName) {
        this.code = code;
        this.order = order;
        this.addActivityName = addActivityName;
    }

    public int code() {
        return code;
    }

    public int order() {
        return order;
    }

    public String addActivityName() {
        return addActivityName;
    }

    /**
     * Compares only order, so IMAGE (3) against TEXT (1) gives 1; code plays no part.
     */
    @Override
    public int compare(Type lhs, Type rhs) {
        int ret = -1;

        if (lhs.order() < rhs.order) {
            ret = -1;
        } else if (lhs.order() == rhs.order) {
            ret = 0;
        } else {
            ret = 1;
        }
        return ret;
    }

    /**
     * codeから列挙型を取得するメソッド。
     *
     * @param code コード
     * @return 列挙型
     */
    public static Type fromCode(final int code) {
        // Scans the five constants in turn; an unknown code such as 9 ends in
        // IllegalArgumentException, never null.
        for (Type id : values()) {
            if (id.code() == code) {
                return id;
            }
        }
        throw new IllegalArgumentException("存在しないcodeです。 code:" + code);
    }
}

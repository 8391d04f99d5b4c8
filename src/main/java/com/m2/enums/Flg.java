package com.m2.enums;

/**
 * フラグ値。DB には {@link #getCode()} の文字列で保存します。
 */
public enum Flg {
    ON("1"), OFF("0");

    private final String code;

    Flg(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

package com.m2.adapter;

/**
 * {@link IconWithTextAdapter} の項目。
 */
public class IconWithTextItem {
    /** アイコンのリソースID */
    public int icon;
    /** 表示名 */
    public String name;
}

package com.m2.db;

/**
 * {@link Table} を付けたデータクラスの基本クラス。
 */
public abstract class Data {
}

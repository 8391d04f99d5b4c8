package com.m2.db;

/**
 * SQLite の列の型。
 */
public enum ColumnType {
    INTEGER, REAL, TEXT, BLOB
}

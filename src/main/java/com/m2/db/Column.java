package com.m2.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * テーブルの列定義。{@link DataBase} と {@link com.m2.util.SqliteUtil} が実行時に読み取ります。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /** 列名 */
    String name();

    /** 型 */
    ColumnType type();

    /** NOT NULL 制約 */
    boolean notNull() default false;

    /** 主キー */
    boolean primaryKey() default false;

    /** 一意制約（unique の列をまとめて UNIQUE(...) にします） */
    boolean unique() default false;
}

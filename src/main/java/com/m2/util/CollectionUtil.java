/*
 * Emptiness tests for collections that treat a null collection the same as one with no elements.
 */
package com.m2.util;

import java.util.Collection;

/**
 * コレクションの判定。
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}

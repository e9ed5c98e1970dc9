/*
 * Walks the collection in iteration order and returns the first accepted element; an empty
 * collection or no match gives null.
 */
package com.zalrebex.zangi.core.utils;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** The first element the predicate accepts, or null. */
    public static <T> T findFirst(Collection<T> items, SessionPredicate<T> predicate) {
        for (T item : items) {
            if (predicate.isEligible(item)) {
                return item;
            }
        }
        return null;
    }
}

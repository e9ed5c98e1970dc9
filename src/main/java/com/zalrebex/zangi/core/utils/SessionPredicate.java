package com.zalrebex.zangi.core.utils;

/** Picks sessions out of a collection. */
public interface SessionPredicate<T> {
    boolean isEligible(T session);
}

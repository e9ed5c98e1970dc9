package com.zalrebex.zangi.core.utils;

import java.util.LinkedHashMap;

/** A map that keeps its entries in order: of access when accessOrder is true, else of insertion. */
public class OrderedMap<K, V> extends LinkedHashMap<K, V> {
    public OrderedMap(boolean accessOrder) {
        super(16, 0.75f, accessOrder);
    }
}

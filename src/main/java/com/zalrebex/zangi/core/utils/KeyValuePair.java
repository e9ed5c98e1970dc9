/*
 * A mutable pair with no constructor arguments; key and value stay null until their setters are
 * called.
 */
package com.zalrebex.zangi.core.utils;

public class KeyValuePair<K, V> {
    private K key;
    private V value;

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}

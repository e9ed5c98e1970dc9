package com.zalrebex.zangi.core.api;

/** The common base of the app's service and storage contracts. */
public interface BaseStorage {
}

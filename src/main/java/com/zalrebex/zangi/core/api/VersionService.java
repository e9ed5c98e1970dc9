/*
 * Declares version queries: a numeric code, a name and an up-to-date check.
 */
package com.zalrebex.zangi.core.api;

public interface VersionService extends BaseStorage {
    int getVersionCode();

    boolean isUpToDate();

    String getVersionName();
}

/*
 * Adds no members of its own; sessions are typed apart from other stores only through BaseStorage.
 */
package com.zalrebex.zangi.core.api;

public interface SessionService extends BaseStorage {
}

/*
 * Adds no members of its own; notifications are typed apart from other stores only through
 * BaseStorage.
 */
package com.zalrebex.zangi.core.api;

public interface NotificationService extends BaseStorage {
}

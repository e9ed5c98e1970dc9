/*
 * Receives a notification when an ongoing map camera movement is cancelled.
 */
package com.zalrebex.zangi.map

interface CancelCallback {
    fun onCancel()
}

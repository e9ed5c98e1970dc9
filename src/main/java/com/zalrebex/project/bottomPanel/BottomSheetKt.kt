/*
 * Tag string for log calls in this package.
 */
package com.zalrebex.project.bottomPanel

internal val TAG = "BottomSheet"

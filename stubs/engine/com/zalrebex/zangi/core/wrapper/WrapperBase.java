/*
 * Stand-in for the native engine's base of its per-object wrappers (see ZangiWrapper).
 */
package com.zalrebex.zangi.core.wrapper;

public abstract class WrapperBase {
}

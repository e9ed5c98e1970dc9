/*
 * Stand-in for the native engine's AudioProducerWrapper (see ZangiWrapper): call media is a device, so this
 * wrapper carries no native object.
 */
package com.zalrebex.zangi.core.wrapper;

public class AudioProducerWrapper extends WrapperBase {
}

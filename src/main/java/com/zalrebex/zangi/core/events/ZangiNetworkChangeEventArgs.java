package com.zalrebex.zangi.core.events;

/** A change of the device's network connection. */
public class ZangiNetworkChangeEventArgs {
}

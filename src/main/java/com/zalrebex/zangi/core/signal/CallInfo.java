package com.zalrebex.zangi.core.signal;

/** The call information text of a call status event, read as JSON. */
public class CallInfo {
}

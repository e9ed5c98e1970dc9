package com.zalrebex.zangi.core.model.sms;

public class MsgNotification {
}

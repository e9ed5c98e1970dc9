package com.zalrebex.zangi.core.endtoend.enums;

/** The fields of a message that encryption covers, in the order they are processed. */
public enum MessageField {
    A_MSG_TEXT, B_MSG_THUMB, C_MSG_INFO, D_FILE_MSG_REMOTE_PATH
}

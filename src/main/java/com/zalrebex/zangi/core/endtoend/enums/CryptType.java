package com.zalrebex.zangi.core.endtoend.enums;

/** Whether a stored message still has to be encrypted (outgoing) or decrypted (incoming). */
public enum CryptType {
    DO_NOT_DECRYPT, DO_NOT_ENCRYPT, NEED_TO_DECRYPT, NEED_TO_ENCRYPT
}

package com.zalrebex.zangi.core.endtoend.services

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus
import com.zalrebex.zangi.core.endtoend.enums.MessageField
import com.zalrebex.zangi.core.utils.UserInfoHelper

/**
 * Stand-in for the end-to-end key manager: the code fixes no cipher, key format or key exchange,
 * and the server replacement has no key operation, so it holds no keys and publishes none.
 */
object CryptManager {
    @Volatile
    private var storagePermission: Boolean? = null

    /** Set by the settings tab's debug switch: while true, incoming encrypted messages stay undecrypted. */
    @Volatile
    @JvmStatic
    var isDecryptionTurnedOff = false

    fun setTurnOffDecryption(turnOff: Boolean) {
        isDecryptionTurnedOff = turnOff
    }

    fun addKeysToServer() {
    }

    /** Drops this user's stored key, after the server refused the login. */
    fun deleteMyKeys() {
        ZangiEngine.getInstance().messageStorage.deleteSecurityKey(UserInfoHelper.getUsername())
    }

    /** Makes the storage permission be checked again on next use. */
    fun ressetIsStoragePermission() {
        storagePermission = null
    }

    private val resetPeers = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    private val subscriptions = java.util.concurrent.ConcurrentHashMap<String, CryptSubscriptionStatus>()

    /** Whether the keys may be kept on the device storage (the storage permission is granted). */
    fun isStoragePermission(): Boolean {
        storagePermission?.let { return it }
        val granted = ContextCompat.checkSelfPermission(MainApplication.getMainContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        storagePermission = granted
        return granted
    }

    /**
     * Decrypts the fields of a message from that peer; null when it cannot be read. No key
     * exchange takes place with the server replacement, so no peer key is ever held.
     */
    fun decrypt(msgId: String?, jid: String?, fields: java.util.TreeMap<MessageField, Any>, isExistKey: Int, reset: Boolean): java.util.TreeMap<MessageField, Any>? =
        null

    /** Marks that the peer's keys were reset, so the next message from it is answered as bad. */
    fun setReset(reset: Boolean, jid: String?) {
        jid ?: return
        if (reset) resetPeers.add(jid) else resetPeers.remove(jid)
    }

    fun getResset(jid: String?): Boolean = jid != null && resetPeers.contains(jid)

    /** Whether the peer takes part in end-to-end encryption, as its delivery receipts say. */
    fun setCryptSubscription(number: String?, status: CryptSubscriptionStatus) {
        number ?: return
        subscriptions[number] = status
    }
}

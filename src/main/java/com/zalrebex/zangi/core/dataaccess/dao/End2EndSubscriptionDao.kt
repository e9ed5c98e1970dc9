/*
 * Keeps one encryption subscription status per user jid in e2e_subscription. On each store it
 * compares with the stored row before writing and reports whether the status is new, changed or
 * the same. Errors are logged, not thrown.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import com.zalrebex.zangi.core.endtoend.UserSubscription
import com.zalrebex.zangi.core.endtoend.enums.CryptStatusInfo

/** Data access for the e2e_subscription table: one encryption status per user jid. */
class End2EndSubscriptionDao(private val context: Context) {

    private val tag: String = End2EndSubscriptionDao::class.java.simpleName

    private fun db() = DatabaseHelper.getWritable(context)

    fun getUserSubscription(jid: String?): UserSubscription? =
        if (jid == null) null
        else db().readFirst(tag, "e2e_subscription", "subscription_jid = ?", arrayOf(jid)) {
            UserSubscription(DatabaseHelper.string(it, "subscription_jid"), DatabaseHelper.intValue(it, "subscription_status"))
        }

    /** Stores the subscription and tells whether it is new, changed or the same as stored. */
    fun setUserSubscription(subscription: UserSubscription?): CryptStatusInfo? {
        // A null subscription or jid writes nothing and returns null.
        val jid = subscription?.jid ?: return null
        val stored = getUserSubscription(jid)
        val cv = ContentValues()
        cv.put("subscription_jid", jid)
        cv.put("subscription_status", subscription.status)
        // For example, a stored status of 1 and a new status of 2 updates the row and returns
        // CHANGED, while equal statuses write nothing and return UNCHANGED. NEW and CHANGED are
        // returned even when the write failed and was only logged.
        return when {
            stored == null -> {
                logErrors(tag) { db().insert("e2e_subscription", null, cv) }
                CryptStatusInfo.NEW
            }
            stored.status != subscription.status -> {
                logErrors(tag) { db().update("e2e_subscription", cv, "subscription_jid = ?", arrayOf(jid)) }
                CryptStatusInfo.CHANGED
            }
            else -> CryptStatusInfo.UNCHANGED
        }
    }
}

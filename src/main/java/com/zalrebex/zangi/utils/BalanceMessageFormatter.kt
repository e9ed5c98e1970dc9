/*
 * Turns a balance-transfer chat message into display text by parsing the message's msgInfo JSON
 * with Jackson into a BalanceTransferInfo and branching on its errCode. Code -1 is a completed
 * transfer: the text depends on whether the local user is the sender or the receiver, and a
 * BALANCE_TRANSFER event is dispatched. Codes 2, 1 and 0 map to fixed failure strings. Any
 * exception during parsing or formatting falls back to the "received" template filled with the raw
 * msgInfo and the message sender.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import com.zalrebex.zangi.core.model.sms.BalanceTransferInfo
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ContactSyncManager
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.upcosystems.upco.R

@Suppress("PrivatePropertyName")
class BalanceMessageFormatter {
    companion object {

        /**
         * Subclassing TypeReference keeps the generic type at runtime, so readValue returns a
         * BalanceTransferInfo rather than a generic map.
         */
        private class BalanceTransferInfoType : TypeReference<BalanceTransferInfo>()

        fun formatBalanceMessage(context: Context, message: ZangiMessage): String {
            var content: String = ""
            try {
                // A fresh ObjectMapper is created on each call, and malformed JSON throws into the
                // catch block below.
                val balanceTransferInfo = ObjectMapper().readValue(message.msgInfo, BalanceTransferInfoType())
                val amount = balanceTransferInfo.amount
                // The amount is followed by the currency code stored in settings; for example,
                // amount 5 with code "USD" gives "5 USD".
                val currencyName = "${amount} ${BaseScreenFragment.getConversationService().getStringSetting(AppConstants.currencyCodeValueKey, "")}"
                val errCode = balanceTransferInfo.errCode
                // Codes other than -1, 2, 1 and 0 match no branch, so the method returns the empty
                // initial content.
                when (errCode) {
                    -1 -> {
                        val from = balanceTransferInfo.from
                        val to = balanceTransferInfo.to
                        val defaultDisplayName = PhoneUtils.getDefaultDisplayName()
                        // The local user is identified by the default display name; if it matches
                        // neither from nor to, content stays empty but the event below is still
                        // dispatched.
                        if (from == defaultDisplayName) {
                            var tmpTo = ""
                            val contact = ContactSyncManager.findContactByNumber(to)
                            // The contact's first name is preferred; otherwise the raw number is
                            // shown with a leading plus, so "15551234" becomes "+15551234".
                            if (!contact?.firstName.isNullOrEmpty()) {
                                tmpTo = contact?.firstName ?: ""
                            } else {
                                tmpTo = if (!to.startsWith("+")) "+$to" else to
                            }
                            content = String.format(context.getString(R.string.balance_transfer_text), currencyName, tmpTo)
                        } else if (to == defaultDisplayName) {
                            var tmpFrom = ""
                            val contact = ContactSyncManager.findContactByNumber(from)
                            // For incoming transfers the sender label falls back in order: contact
                            // first name, then the email carried in the payload, then the
                            // plus-prefixed number.
                            tmpFrom = when {
                                !contact?.firstName.isNullOrEmpty() -> {
                                    contact?.firstName ?: throw NullPointerException()
                                }

                                balanceTransferInfo.email.isNotEmpty() -> {
                                    balanceTransferInfo.email
                                }

                                else -> {
                                    if (!from.startsWith("+")) "+$from" else from
                                }
                            }
                            content = String.format(context.getString(R.string.received), currencyName, tmpFrom)
                        }
                        // This is dispatched with a null payload for every -1 message, whichever
                        // direction matched.
                        EventBus.dispatcher.dispatch(EventBus.EventType.BALANCE_TRANSFER, null)
                    }

                    2 -> {
                        content = context.getString(R.string.balance_failed_default_text)
                    }

                    1 -> {
                        content = context.getString(R.string.balance_failed_in_call_text)
                    }

                    0 -> {
                        content = context.getString(R.string.balance_failed_no_user_text)
                    }
                }
            } catch (e: Exception) {
                // In the fallback the unparsed msgInfo string takes the amount slot of the
                // template.
                content = String.format(context.getString(R.string.received), message.msgInfo, message.from)
            }
            return content
        }
    }
}

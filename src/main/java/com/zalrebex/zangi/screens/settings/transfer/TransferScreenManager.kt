/*
 * Host callbacks for the transfer screens: show receives a source, a contact, a number and its
 * label, and two setters take boolean flags.
 */
package com.zalrebex.zangi.screens.settings.transfer

import com.zalrebex.zangi.core.model.contact.Contact

interface TransferScreenManager {
    fun show(resultScreenSource: BalanceTransferActivity.TransferSource, name: String, contact: Contact, selectedNumber: String, numberLabel: String)

    fun setCamGoContactList(bool: Boolean)

    fun setCanGoBalanceTransfer(b: Boolean)
}

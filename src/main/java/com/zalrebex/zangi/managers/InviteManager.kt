/*
 * Sends app invitations by SMS or email from a screen fragment, after making sure an invite deep
 * link has been fetched. sendInvites and sendInviteForContact are the entry points: they store the
 * fragment in a weak reference and keep a link-check callback. They then either use the cached
 * link or request one on a background thread. Once a link exists, dispatchInvitesAsync picks a
 * dialog, an email intent or an SMS intent on the main thread. All state lives in the singleton's
 * fields, so a later call replaces the fragment and callback of an earlier one.
 */
package com.zalrebex.zangi.managers

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.view.ViewGroup
import android.widget.Toast
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.zangi.core.managers.InviteDeepLinkRequest
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.core.utils.UserInfoHelper
import com.zalrebex.project.items.ILoadingView
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.zangi.utils.DialogUtils
import com.upcosystems.upco.R
import java.lang.ref.WeakReference

object InviteManager {

    /**
     * Link cached by updateInviteLink; while it is non-null and non-empty, sendInvites skips the
     * network request.
     */
    private var inviteLink: String? = null
    /**
     * Held weakly so the singleton does not keep a destroyed fragment alive; once the fragment is
     * collected, resolveContext returns null and the senders do nothing.
     */
    private var controllerRef: WeakReference<BaseScreenFragment>? = null
    /**
     * Replaced on every sendInvites call; only the failure paths of the link request invoke it,
     * with false, and then clear it.
     */
    private var pendingCallback: ((Boolean) -> Unit)? = null

    fun updateInviteLink(link: String?) {
        inviteLink = link
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private fun resolveContext(): Context? =
        controllerRef?.get()?.context ?: null

    /**
     * Read from the application resources on each access, so it does not depend on which fragment
     * is held.
     */
    private val inviteText: String
        get() = MainApplication.getMainContext().getString(R.string.invitation_email_text)

    // ── Private sending helpers ────────────────────────────────────────────────

    private fun disableShareActivity(context: Context?) {
        // Returns without a context. The component setting goes through the package manager and
        // stays in effect after this call, while DONT_KILL_APP keeps the running process alive.
        if (context == null) return
        val appContext = context.applicationContext
        appContext.packageManager.setComponentEnabledSetting(
            ComponentName(context.packageName, "com.zalrebex.zangi.screens.ShareActivity"),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * Joins the non-empty numbers with commas, so ["111", "", "222"] gives "111,222".
     */
    private fun sendSmsInvites(list: List<String>) {
        var inviteAddresses = ""
        for (addr in list) {
            if (addr == "") continue
            inviteAddresses = if (inviteAddresses == "") addr else "$inviteAddresses,$addr"
        }
        val context = resolveContext()
        if (context != null) {
            val sendIntent: Intent
            // From KitKat on, an SMSTO intent is used, pinned to the default SMS app when one is
            // found. Uri.encode turns the commas into %2C, so "111,222" becomes smsto:111%2C222.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                var defaultSmsPackageName: String? = null
                // A failed lookup of the default SMS package is only logged. The intent is then
                // sent without a package, and the system resolves it.
                try {
                    defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context)
                } catch (e: Exception) {
                    Logger.logError(InviteControllerTags.tag, e.localizedMessage)
                }
                sendIntent = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.parse(String.format("smsto:%s", Uri.encode(inviteAddresses)))
                )
                if (defaultSmsPackageName != null) sendIntent.setPackage(defaultSmsPackageName)
            } else {
                // Older releases open the SMS/MMS directory type and pass the joined numbers in
                // the address extra.
                sendIntent = Intent(Intent.ACTION_VIEW)
                sendIntent.type = "vnd.android-dir/mms-sms"
                sendIntent.putExtra("address", inviteAddresses)
            }
            // The body extra is added on both branches.
            sendIntent.putExtra("sms_body", inviteText)
            try {
                // The activity is started through the held fragment; if that fragment has been
                // collected, nothing starts and nothing is reported.
                controllerRef?.get()?.startActivity(sendIntent)
            } catch (e2: Exception) {
                Logger.logError(InviteControllerTags.tag, e2.message, e2)
            }
        }
    }

    /**
     * Starts the chooser through the context rather than the fragment. The recipient list is
     * empty, so the user fills in the address.
     */
    private fun shareByEmail() {
        val context = resolveContext()
        if (context != null) {
            disableShareActivity(context)
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>())
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.send_invitation_by_email_subject))
            intent.putExtra(Intent.EXTRA_TEXT, inviteText)
            intent.setType("text/plain")
            context.startActivity(
                Intent.createChooser(
                    intent, context.getString(R.string.send_invitation_by_email_subject)
                )
            )
        }
    }

    /**
     * Opens the contacts tab with the Constants extra set to INVITE_FRIENDS multi-selection.
     */
    private fun openInviteFriendsScreen() {
        val intent = Intent()
        intent.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.INVITE_FRIENDS)
        Engine.getInstance().screenService.openScreen(ScreenTabContacts::class.java, intent, null, false)
    }

    /**
     * Unlike sendSmsInvites, empty entries are not skipped in the middle: ["a@x", "", "b@x"] gives
     * "a@x,,b@x". Leading empties still vanish because the join starts from an empty string.
     */
    private fun sendEmailInvites(list: List<String>) {
        var inviteAddresses = ""
        for (addr in list) {
            inviteAddresses = if (inviteAddresses == "") addr else "$inviteAddresses,$addr"
        }
        val context = resolveContext()
        if (context != null) {
            // Only the subject and body pass through Uri.encode; the joined addresses are inserted
            // as they are.
            val emailUri = String.format(
                "mailto:%s?subject=%s&body=%s",
                inviteAddresses,
                Uri.encode(context.getString(R.string.send_invitation_by_email_subject).toString()),
                Uri.encode(inviteText)
            )
            val mail = Intent(Intent.ACTION_SENDTO)
            mail.putExtra("finishActivityOnSaveCompleted", true)
            mail.data = Uri.parse(emailUri)
            // A missing mail app is swallowed silently, whereas the SMS path logs its failure.
            try {
                controllerRef?.get()?.startActivity(mail)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    /**
     * onFinish reports true as soon as a link is available, before any intent starts. It therefore
     * signals only that dispatch was scheduled.
     */
    private fun dispatchInvitesAsync(
        numbers: List<String>,
        emails: List<String>,
        forceDialog: Boolean,
        onFinish: ((Boolean) -> Unit)?
    ) {
        onFinish?.invoke(true)

        // The choice order is forced dialog, then email, then SMS. With emails ["a@x"], numbers
        // ["111"] and no force, only the email goes out. With both lists empty, the dialog still
        // appears.
        ThreadUtils.runOnMainThread {
            if (forceDialog) {
                showInviteDialog(numbers, emails)
            } else if (emails.size > 0) {
                sendEmailInvites(emails)
            } else if (numbers.size > 0) {
                sendSmsInvites(numbers)
            } else {
                showInviteDialog(numbers, emails)
            }
        }
    }

    /**
     * Resolves an invite deep link then sends invites via SMS, email, or an option dialog.
     */
    fun sendInvites(
        numbers: List<String>,
        emails: List<String>,
        forceDialog: Boolean,
        controller: BaseScreenFragment?,
        item: ILoadingView?,
        onFinish: ((Boolean) -> Unit)? = null,
        onCheckLink: ((Boolean) -> Unit)? = null
    ) {
        // Overwritten on each call, so the callback of an earlier request that is still pending is
        // dropped.
        this.pendingCallback = onCheckLink
        // A null controller keeps the previously stored fragment, so the dialog or intents can
        // still target an earlier screen.
        if (controller != null) this.controllerRef = WeakReference(controller)

        val cachedLink = inviteLink
        // A cached link skips both the loading animation and the request.
        if (cachedLink != null && cachedLink != "") {
            dispatchInvitesAsync(numbers, emails, forceDialog, onFinish)
            return
        }

        item?.startAnimation()
        // The request is built on a background thread. Its callback switches back to the main
        // thread before touching the loading view or showing a toast.
        ThreadUtils.runInBackground {
            val request = InviteDeepLinkRequest(UserInfoHelper.getUsername() ?: "")
            request.sendRequestAsync({ response, error, asyncCallback ->
                ThreadUtils.runOnMainThread {
                    item?.stopAnimation()
                    // A null response is treated as no connection. Both callbacks get false, the
                    // link callback is cleared, and a toast appears if a context is still
                    // reachable.
                    if (response == null) {
                        onFinish?.invoke(false)
                        pendingCallback?.invoke(false)
                        pendingCallback = null
                        resolveContext()?.let { ctx ->
                            Toast.makeText(ctx, R.string.not_connected, Toast.LENGTH_LONG).show()
                        }
                        return@runOnMainThread
                    }
                    // Only a String response is accepted as the link; any other type takes the
                    // same failure path as null. The error argument is not read.
                    val link = response as? String
                    if (link != null) {
                        // Caching the link lets later invites go straight to dispatch.
                        updateInviteLink(link)
                        dispatchInvitesAsync(numbers, emails, forceDialog, onFinish)
                    } else {
                        onFinish?.invoke(false)
                        pendingCallback?.invoke(false)
                        pendingCallback = null
                        resolveContext()?.let { ctx ->
                            Toast.makeText(ctx, R.string.not_connected, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            })
        }
    }

    /**
     * Invites one contact by phone, email, or both.
     */
    fun sendInviteForContact(
        phone: String?,
        email: String?,
        forceDialog: Boolean,
        controller: BaseScreenFragment?,
        item: ILoadingView?,
        onFinish: ((Boolean) -> Unit)? = null,
        onCheckLink: ((Boolean) -> Unit)? = null
    ) {
        // Null arguments become empty lists. When both are null and the dialog is not forced,
        // dispatch falls through to the dialog.
        val numbers = mutableListOf<String>()
        if (phone != null) numbers.add(phone)
        val emails = mutableListOf<String>()
        if (email != null) emails.add(email)
        sendInvites(numbers, emails, forceDialog, controller, item, onFinish, onCheckLink)
    }

    /** Shows a dialog letting the user choose between inviting by SMS or by mail. */
    fun showInviteDialog(numbers: List<String>, emails: List<String>) {
        // Without a live fragment context, no dialog is shown and the lists are dropped.
        val context = resolveContext() ?: return
        val builder = DialogUtils.createAlertDialogBuilder(context)
        builder.setTitle(R.string.send_invitation_more)
        builder.setCancelable(true)
        builder.setItems(
            arrayOf<CharSequence>(
                context.getString(R.string.invite_by_SMS),
                context.getString(R.string.invite_by_mail)
            ),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // The indices follow the item array: 0 is the SMS entry and 1 is the mail
                    // entry.
                    when (which) {
                        0 -> {
                            // The SMS option sends SMS when numbers exist, otherwise email. With
                            // neither, the invite-friends list opens.
                            if (numbers.size > 0) sendSmsInvites(numbers)
                            else if (emails.size > 0) sendEmailInvites(emails)
                            else openInviteFriendsScreen()
                        }
                        // The mail entry ignores both lists and opens the generic share chooser
                        // instead of addressed emails.
                        1 -> shareByEmail()
                    }
                }
            }
        )
        val dialog = builder.create()
        // Touching outside or pressing back dismisses the dialog without any action.
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        val window = dialog.window
        // The width comes from DialogUtils and the height wraps content. It is set after show and
        // relies on the shown dialog having a window.
        window!!.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}

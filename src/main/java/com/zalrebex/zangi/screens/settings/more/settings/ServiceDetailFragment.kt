/*
 * Shows the details of one service, passed in through the hosting activity's intent, and lets the
 * user leave it. onCreateView builds a ServiceItemView, reads the ConfigItem from the
 * SERVICES_OBJECT extra to fill the label and action-bar title, and wires the leave button. A tap
 * opens a confirm dialog, and confirming runs connectLiveService, which calls
 * ServiceRequestManager.leaveService. A successful result with no message shows a dialog whose OK
 * returns through onBackPressed. Both dialog helpers read the context field set in onCreateView
 * and return early while it is null.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.interfaces.ServiceCallback
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.services.impl.ServiceRequestManager
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.DialogUtils
import com.upcosystems.upco.R

class ServiceDetailFragment : BaseScreenFragment() {

    /**
     * Set in onCreateView, falling back to the application context when the fragment has none.
     */
    private var context: Context? = null
    private var itemView: ServiceItemView? = null
    /**
     * Stays null unless the intent supplies SERVICES_OBJECT; in that case the leave button does
     * nothing.
     */
    private var serviceObject: ConfigItem? = null

    private fun showDisconnectDialog(serviceName: String) {
        val context = this.context ?: return
        val message = String.format(context.getString(R.string.diconnect_service_dialog_descc), serviceName)
        // OK closes this screen through the activity's back handling; activity!! throws if the
        // fragment has been detached by then.
        DialogUtils.showDialog(context, 0, message, R.string.ok, DialogInterface.OnClickListener { dialog, which ->
            activity!!.onBackPressed()
        }, false)
    }

    private fun connectLiveService(serviceId: String, serviceName: String) {
        // When offline, no request is sent and the not_connected toast shows at once.
        if (SystemServiceManager.isNetworkConnected) {
            ServiceRequestManager.leaveService(serviceId, serviceName, object : ServiceCallback<Any> {
                override fun onResult(result: ServiceResult<Any>?): Any? {
                    if (result == null) {
                        showCustomToastRes(getContext(), R.string.not_connected)
                        return null
                    }
                    // A null result, a failed result or a null body shows not_connected. An OK
                    // result with no message counts as left and opens the disconnect dialog.
                    // BILLING_ERROR, UNKNOWN and USER_NOT_JOINED show not_connected, and any other
                    // message shows nothing.
                    if (result.isOk && result.body != null) {
                        val message = result.message
                        if (message != null) {
                            if (message == "BILLING_ERROR" || message == "UNKNOWN" || message == "USER_NOT_JOINED") {
                                showCustomToastRes(context, R.string.not_connected)
                            }
                        } else {
                            showDisconnectDialog(serviceName)
                        }
                    } else {
                        showCustomToastRes(getContext(), R.string.not_connected)
                    }
                    return null
                }

                // An error callback shows the not_connected toast.
                override fun onError(): Any? {
                    showCustomToastRes(getContext(), R.string.not_connected)
                    return null
                }
            })
        } else {
            showCustomToastRes(getContext(), R.string.not_connected)
        }
    }

    private fun showLeaveDialog(serviceId: String, serviceName: String) {
        val context = this.context ?: return
        val m = String.format(context.getString(R.string.leave_service_dialog_desc), serviceName)
        // The service name fills the prompt's placeholder; confirming starts the request and
        // cancelling only dismisses.
        DialogUtils.showDialog(
                getContext(),
            R.string.leave_service_dialog_tiltle,
            m,
            R.string.confirm,
            R.string.cancel,
                DialogInterface.OnClickListener { dialog, which ->
                    connectLiveService(serviceId, serviceName)
                },
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                },
            false
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        context = getContext() ?: MainApplication.getMainContext()
        itemView = ServiceItemView(context!!)
        setHasOptionsMenu(true)
        val serviceDesctiption = itemView?.serviceDesctiption
        val leaveService = itemView?.leaveService
        if (activity != null) {
            // The service comes from the activity's intent extras, not from fragment arguments, so
            // the hosting activity must be started with SERVICES_OBJECT.
            val bundle = activity?.getIntent()?.getExtras()
            if (bundle != null) {
                val `object` = bundle.getSerializable("SERVICES_OBJECT") as ConfigItem?
                if (`object` != null) {
                    // label fills the description text, and description becomes both the
                    // action-bar title and the name used in the dialogs.
                    serviceObject = `object`
                    if (serviceDesctiption != null) {
                        serviceDesctiption!!.text = `object`.label
                    }
                    (activity as AppCompatActivity).supportActionBar?.title = `object`.description
                }
            }
        }

        leaveService?.setOnClickListener(View.OnClickListener {
            // configKey is the id sent with the leave request; if it or the description is null,
            // the tap is ignored.
            val serviceId = serviceObject?.configKey
            val serviceName = serviceObject?.description
            if (serviceId != null && serviceName != null) {
                showLeaveDialog(serviceId, serviceName)
            }
        })
        return itemView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

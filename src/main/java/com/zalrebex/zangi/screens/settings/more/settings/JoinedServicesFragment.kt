/*
 * Lists the services the user has joined, and joins a new one from a token passed in the hosting
 * activity's intent. The list is cached as JSON in storage under "SERVISES_OBJECT". onCreateView
 * renders that cached copy at once, and onStart asks the server for a fresh list, which replaces
 * joinedServices, rewrites the cache and rebuilds the adapter. A token runs through onViewCreated,
 * lookupServiceByToken, a confirm dialog and joinService2, and a successful join fetches the list
 * again. Server outcomes arrive as message codes, which are mapped to alert dialogs or a
 * not-connected toast.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.interfaces.ServiceCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.project.utils.SimpleTextView
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.services.impl.ServiceRequestManager
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.upcosystems.upco.R

class JoinedServicesFragment : BaseScreenFragment(), ServiceItemListener {

    private var serviceView: ServiceFragmentView? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: ServiceListAdapter? = null
    private var notJoinedText: TextView? = null
    private var joinedDescView: SimpleTextView? = null
    /**
     * Raw server entries as Gson string maps, read by the keys serviceId, description, label and
     * nickname.
     */
    var fetchedServices: ArrayList<LinkedTreeMap<String, String>>? = null
    /**
     * Set to an empty list in onCreateView. fetchJoinedServices refills it only while it is
     * non-null, so it must run after that point.
     */
    var joinedServices: ArrayList<ConfigItem>? = null
        private set
    private var homeNavPending: Boolean = false
    private var progressBar: ProgressBar? = null

    /**
     * Set in onCreateView to the fragment's context, or to the application context when none is
     * attached. The dialogs and toasts for the token and join flows use it.
     */
    var mContext: Context? = null
        private set

    /**
     * The progress bar is shown before the request and hidden in onFinish, whichever way the
     * result went. Without a network only a toast is shown and nothing is requested.
     */
    private fun fetchJoinedServices() {
        if (SystemServiceManager.isNetworkConnected) {
            progressBar?.visibility = View.VISIBLE
            ServiceRequestManager.requestGetJoinedServiceList(object : ServiceCallback<Any> {
                override fun onResult(result: ServiceResult<Any>?): Any? {
                    val serviceResult = result as ServiceResult<ArrayList<LinkedTreeMap<String, String>>>
                    if (serviceResult.isOk) {
                        // A null body still counts as a valid answer when the message is
                        // USER_SERVICES or SERVICES_NOT_EXIST. It is turned into an empty list,
                        // which leads to the not-joined state.
                        if (serviceResult.body != null || serviceResult.message == "USER_SERVICES" || serviceResult.message == "SERVICES_NOT_EXIST") {
                            val response = (serviceResult.body ?: ArrayList<LinkedTreeMap<String, String>>()) as ArrayList<LinkedTreeMap<String, String>>
                            fetchedServices = response
                            if (fetchedServices != null) {
                                // An empty list stores null under the cache key, so the next
                                // onCreateView also shows the not-joined state instead of stale
                                // entries.
                                if (fetchedServices!!.isEmpty()) {
                                    Gson().toJson(joinedServices)
                                    Engine.getInstance().getStorageService().putString("SERVISES_OBJECT", null, true)
                                    showNotJoinedState()
                                    return null
                                }
                            }
                            val userData = joinedServices
                            val services = fetchedServices
                            if (services != null && userData != null) {
                                userData.clear()
                                // Fields are copied crosswise: serviceId becomes configKey,
                                // description becomes label, label becomes description, and
                                // nickname becomes configValue. For example, a map with label "A"
                                // and description "B" yields an item whose label is "B" and whose
                                // description is "A".
                                for (i in services.indices) {
                                    val newItem = ConfigItem()
                                    newItem.configKey = services[i]["serviceId"]
                                    newItem.label = services[i]["description"]
                                    newItem.description = services[i]["label"]
                                    newItem.configValue = services[i]["nickname"]
                                    userData.add(newItem)
                                }
                                // Rewriting the cache lets the next onCreateView show this list
                                // before the server answers.
                                val data = Gson().toJson(userData)
                                Engine.getInstance().getStorageService().putString("SERVISES_OBJECT", data, true)
                                showJoinedServices(userData)
                            }
                        } else if (serviceResult.body == null || serviceResult.message == "UNKNOWN") {
                            showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected)
                        }
                    } else {
                        showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected)
                    }
                    return null
                }

                override fun onFinish(): Any? {
                    progressBar?.visibility = View.GONE
                    return null
                }
            })
        } else {
            showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected)
        }
    }

    /**
     * Hides the list and its description and shows only the not-joined text.
     */
    private fun showNotJoinedState() {
        notJoinedText?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
        recyclerView?.visibility = View.GONE
        joinedDescView?.visibility = View.GONE
        progressBar?.visibility = View.GONE
    }

    /**
     * Looks up a service by token. A body carrying serviceId and label opens the confirm dialog.
     * VALIDATION_ERROR, CUSTOMER_NOT_FOUND and UNKNOWN show the join error alert. When the call
     * succeeds with a null body and any other message, nothing is shown. A failed call shows the
     * alert if the message is null or one of those three codes.
     */
    private fun lookupServiceByToken(token: String) {
        if (SystemServiceManager.isNetworkConnected) {
            ServiceRequestManager.requestGetServicesByToken(token, object : ServiceCallback<Any> {
                override fun onResult(result: ServiceResult<Any>?): Any? {
                    val serviceResult = result as ServiceResult<Map<String, String>>
                    if (serviceResult.isOk) {
                        if (serviceResult.body == null) {
                            if (serviceResult.message != null) {
                                when (serviceResult.message) {
                                    "VALIDATION_ERROR", "CUSTOMER_NOT_FOUND", "UNKNOWN" -> DialogUtils.showAlertDialog(mContext, R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)
                                }
                            }
                        } else if (serviceResult.body != null) {
                            val response = serviceResult.body as Map<String, String>
                            val serviceId = response["serviceId"]
                            val label = response["label"]
                            showConfirmDialog(serviceId, label)
                        }
                    } else {
                        if (serviceResult.message != null) {
                            when (serviceResult.message) {
                                "VALIDATION_ERROR", "CUSTOMER_NOT_FOUND", "UNKNOWN" -> DialogUtils.showAlertDialog(mContext, R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)
                            }
                        } else {
                            DialogUtils.showAlertDialog(mContext, R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)
                        }
                    }
                    return null
                }

                override fun onFinish(): Any? {
                    return null
                }
            })
        } else {
            showCustomToastRes(mContext, R.string.not_connected)
        }
    }

    /**
     * Joins the service with the given ID. A success body triggers a fresh fetch of the joined
     * list. With a null body, BILLING_ERROR, UNKNOWN and INVITATION_NOT_EXIST show the
     * unable-to-connect alert, ALREADY_JOINED shows its own alert, and other codes show nothing. A
     * failed call always shows the unable-to-connect alert.
     */
    private fun joinService2(serviceId: String) {
        if (SystemServiceManager.isNetworkConnected) {
            ServiceRequestManager.joinService(serviceId, object : ServiceCallback<Any> {
                override fun onResult(result: ServiceResult<Any>?): Any? {
                    val serviceResult = result as ServiceResult<Map<String, String>>
                    if (serviceResult.isOk) {
                        if (serviceResult.body == null) {
                            when (serviceResult.message) {
                                "BILLING_ERROR", "UNKNOWN", "INVITATION_NOT_EXIST" -> DialogUtils.showAlertDialog(mContext, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                                "ALREADY_JOINED" -> DialogUtils.showAlertDialog(mContext, R.string.already_connect_dialog_title, R.string.already_connect_dialog_desc, true)
                            }
                        } else if (serviceResult.body != null) {
                            fetchJoinedServices()
                            adapter?.notifyDataSetChanged()
                        } else {
                            DialogUtils.showAlertDialog(context, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                        }
                    } else {
                        DialogUtils.showAlertDialog(context, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                    }
                    return null
                }

                override fun onFinish(): Any? {
                    return null
                }
            })
        } else {
            showCustomToastRes(mContext, R.string.not_connected)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mContext = if (getContext() != null) getContext()!! else MainApplication.getMainContext()
        serviceView = ServiceFragmentView(mContext!!)
        setHasOptionsMenu(true)
        notJoinedText = serviceView?.notJoinedService
        recyclerView = serviceView?.joinedServiceRecyclerView
        joinedDescView = serviceView?.joinedDesc
        progressBar = serviceView?.progressBar

        joinedServices = ArrayList()

        // When nothing is cached the stored string is null, Gson's fromJson returns null for it,
        // and the not-joined state is shown.
        val data = Engine.getInstance().getStorageService().getString("SERVISES_OBJECT", null)
        val items = Gson().fromJson<ArrayList<ConfigItem>>(data, object : TypeToken<ArrayList<ConfigItem>>() {}.type)
        if (items == null || items.size == 0) {
            showNotJoinedState()
        } else {
            showJoinedServices(items)
        }

        return serviceView
    }

    /**
     * The home button refetches only while homeNavPending is set, and clears it first so one press
     * triggers one fetch. Every item is reported as handled because true is always returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (homeNavPending) {
                homeNavPending = false
                fetchJoinedServices()
            }
        }
        return true
    }

    /**
     * The fetch is started before super.onStart(), and runs again on every start of the fragment.
     */
    override fun onStart() {
        fetchJoinedServices()
        super.onStart()
    }

    /**
     * The join token is read from the activity intent's "id" extra. When the extra is missing or
     * empty, no lookup is made.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity != null) {
            val intent = activity!!.intent
            val extras = intent.extras
            if (extras != null) {
                val token = extras.getString("id")
                if (!TextUtils.isEmpty(token)) {
                    lookupServiceByToken(token ?: "")
                }
            }
        }
    }

    /**
     * A new adapter is built on every call instead of updating the old one. Registering this
     * fragment as the listener routes row clicks to onItemClick.
     */
    private fun showJoinedServices(userData: ArrayList<ConfigItem>?) {
        progressBar?.visibility = View.GONE
        recyclerView?.visibility = View.VISIBLE
        joinedDescView?.visibility = View.VISIBLE
        notJoinedText?.visibility = View.GONE
        progressBar?.visibility = View.GONE
        adapter = ServiceListAdapter(userData)
        adapter?.setServiceItemListener(this)
        recyclerView?.adapter = adapter
    }

    /**
     * The item is passed as a Serializable under "SERVICES_OBJECT", which is not the key used for
     * the storage cache.
     */
    private fun openServiceDetail(item: ConfigItem) {
        val bundle = Bundle()
        bundle.putSerializable("SERVICES_OBJECT", item)
        getScreenService().showFragment(ServiceDetailFragment::class.java, bundle)
    }

    override fun onItemClick(item: ConfigItem?) {
        if (item != null) {
            openServiceDetail(item)
        }
    }


    /**
     * Returns early only when mContext is null while an attached activity is not finishing. The
     * confirm button joins only when serviceId is non-empty, and cancel uses the shared dismiss
     * listener.
     */
    private fun showConfirmDialog(serviceId: String?, serviceName: String?) {
        if (mContext == null && activity != null && !activity!!.isFinishing) {
            return
        }

        DialogUtils.showConfirmDialog(mContext!!,
                R.string.connect_service_dialog_title,
                String.format(mContext!!.getString(R.string.connect_service_dialog_desc), serviceName),
                R.string.confirm,
                R.string.cancel,
                DialogInterface.OnClickListener { _, _ ->
                    if (!TextUtils.isEmpty(serviceId)) {
                        joinService2(serviceId!!)
                    }
                },
                DismissClickListener.instance,
                false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Holds no state, so the companion object keeps one shared instance and the private
     * constructor blocks any other.
     */
    private class DismissClickListener private constructor() : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        companion object {

            val instance = DismissClickListener()
        }
    }
}

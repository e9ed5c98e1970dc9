/*
 * Displays how much cache each conversation uses as a vertical list, or a hint text when there are
 * no entries. Sizes and the conversation map can be handed in through updateSizes and
 * setConversations before the view exists. They are kept in fields and reach the adapter only once
 * onCreateView has built it. When no map was given, onCreateView builds one from message storage,
 * and when no sizes were given it loads them from ConversationSize.getList().
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.CacheListAdapter
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.managers.CacheManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.project.utils.SimpleTextView
import com.upcosystems.upco.R

class CacheUsageFragment : BaseScreenFragment() {

    private var cacheView: CacheFragmentUi? = null
    private var recyclerView: RecyclerView? = null
    private var emptyCacheView: SimpleTextView? = null
    private var adapter: CacheListAdapter? = null
    private var conversationSizes: List<ConversationSize>? = null
    private var conversations: HashMap<String, Conversation>? = null
    /**
     * Replaced by CacheManager.isEnabled in onCreateView and passed to the adapter's constructor,
     * so the initial false is never used by the list.
     */
    private var cacheEnabled: Boolean? = false

    // Hides the list and shows the empty-cache hint.
    fun openCameraForVideo() {
        recyclerView?.visibility = View.GONE
        emptyCacheView?.visibility = View.VISIBLE
    }

    /**
     * Before onCreateView the adapter is null, so the map is only stored here and reaches the
     * adapter through its constructor.
     */
    fun setConversations(conversations: HashMap<String, Conversation>?) {
        this.conversations = conversations
        if (adapter != null) {
            adapter!!.setConversations(conversations)
        }
    }

    /**
     * Once the adapter exists, sizes must be non-null because of the !! on it. An empty list
     * switches to the hint instead of refreshing the rows.
     */
    fun updateSizes(sizes: List<ConversationSize>?) {
        conversationSizes = sizes
        if (adapter != null) {
            adapter!!.sizes = conversationSizes
            if (sizes!!.size == 0) {
                openCameraForVideo()
            } else {
                adapter!!.notifyDataSetChanged()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = context
        // Each size is matched to its conversation by JID. A JID that storage does not return is
        // skipped, so the map can hold fewer entries than there are sizes.
        if (conversations == null && conversationSizes != null) {
            conversations = HashMap()
            for (size in conversationSizes!!) {
                val conversation = ZangiEngine.getInstance().messageStorage.getConversation(size.conversationJid)
                if (conversation != null && conversations != null) {
                    conversations!!.put(size.conversationJid, conversation)
                }
            }
        }
        // Falls back to the application context when the fragment has no context of its own.
        if (context != null) {
            cacheEnabled = CacheManager.isEnabled
            cacheView = CacheFragmentUi(context)
            adapter = CacheListAdapter(context, activity, conversations, cacheEnabled)
        } else {
            cacheEnabled = CacheManager.isEnabled
            cacheView = CacheFragmentUi(MainApplication.getMainContext())
            adapter = CacheListAdapter(MainApplication.getMainContext(), activity, conversations, cacheEnabled)
        }
        recyclerView = cacheView?.recyclerView
        emptyCacheView = cacheView?.emptyCacheInfo

        recyclerView?.adapter = adapter
        if (conversationSizes != null) {
            if (conversationSizes!!.size == 0) {
                openCameraForVideo()
            } else {
                adapter!!.sizes = conversationSizes
            }
        } else {
            // The adapter already exists here, so updateSizes assigns the sizes and chooses
            // between hint and refresh. getList() must not return null, because the next line
            // applies !! to the stored result.
            updateSizes(ConversationSize.getList())
            if (conversationSizes!!.size == 0) {
                openCameraForVideo()
            } else {
                adapter!!.sizes = conversationSizes
            }
        }
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        return cacheView
    }

    override fun onResume() {
        super.onResume()
        activity!!.setTitle(R.string.cache_usage)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

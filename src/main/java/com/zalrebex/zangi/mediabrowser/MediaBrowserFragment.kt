package com.zalrebex.zangi.mediabrowser

import androidx.fragment.app.Fragment
import com.zalrebex.zangi.core.model.sms.ZangiMessage

/**
 * The chat's media picker, added under TAG: the photos and videos picked to send, which
 * clearSelection drops once they have been sent.
 */
class MediaBrowserFragment : Fragment() {

    /** The picked media, in the order picked. */
    val selectedItems = ArrayList<ZangiMessage>()

    fun clearSelection() {
        selectedItems.clear()
    }

    companion object {
        const val TAG = "MediaBrowserFragment"
    }
}

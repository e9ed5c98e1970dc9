/*
 * Hosts CacheUsageFragment in a frame container created in code. The container's id is saved with
 * the instance state and reused on recreation, so the fragment that the fragment manager restores
 * finds its container. The fragment is added only on a fresh start.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.upcosystems.upco.R
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/** Data and storage: hosts the cache usage screen (sizes per chat, clearing them). */
class DataStorageActivity : AppModeNotifierActivity() {

    private var containerId = View.NO_ID

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CONTAINER_ID, containerId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.data_storage)
        val container = FrameLayout(this)
        // View.NO_ID is also the fallback when nothing was saved; takeIf turns it into null, so a
        // new id is generated.
        containerId = savedInstanceState?.getInt(KEY_CONTAINER_ID, View.NO_ID)
            ?.takeIf { it != View.NO_ID } ?: View.generateViewId()
        container.id = containerId
        setContentView(container)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(container.id, CacheUsageFragment()).commit()
        }
    }

    private companion object {
        const val KEY_CONTAINER_ID = "container_id"
    }
}

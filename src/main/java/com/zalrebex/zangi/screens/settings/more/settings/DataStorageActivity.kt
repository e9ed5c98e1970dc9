package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.upcosystems.upco.R
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/** Data and storage: hosts the cache usage screen (sizes per chat, clearing them). */
class DataStorageActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.data_storage)
        val container = FrameLayout(this)
        container.id = View.generateViewId()
        setContentView(container)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(container.id, CacheUsageFragment()).commit()
        }
    }
}

package com.zalrebex.zangi

import android.app.Activity
import android.os.Bundle
import com.upcosystems.upco.R

/** The launcher that the manifest names: it shows the splash layout. */
class LauncherActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
    }
}

package com.zalrebex.zangi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.upcosystems.upco.R
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.zangi.managers.SignalingEventManager
import com.zalrebex.zangi.screens.register.LoginActivity

/**
 * The launcher that the manifest names: it shows the splash layout and opens the sign-in flow when
 * no identity is stored; else the signalling logs in and the home screen opens.
 */
class LauncherActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        val username = Engine.getInstance().configurationService.getString(IDENTITY_USERNAME, "")
        if (username.isNullOrEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java))
        } else {
            SignalingEventManager.startSignaling()
            startActivity(Intent(this, HomeActivity::class.java))
        }
        finish()
    }

    companion object {
        const val IDENTITY_USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b"
    }
}

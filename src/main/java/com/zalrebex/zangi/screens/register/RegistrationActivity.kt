/*
 * Hosts the registration steps that follow sign-in in one activity built in code: a toolbar above
 * a frame container whose id survives recreation. The step named by the STEP extra is shown once,
 * on a fresh start. When the extra is absent or is not a StackEnum, that step is ENTER_USER_ID.
 * Each later step comes through show, which the step pages call through RegistrationManager. It
 * either swaps the fragment in the container or leaves this activity for LoginActivity or the main
 * screen. The same pages set the toolbar's title, visibility and back icon through that interface.
 */
package com.zalrebex.zangi.screens.register

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.upcosystems.upco.R
import com.zalrebex.project.screens.register.AutoPinSuccessScreen
import com.zalrebex.project.screens.register.RegistrationPermissionsFragment
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.managers.SignalingEventManager
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * The host of the steps after a number is verified: the success page, the contacts and storage
 * permission pages, then the home screen. The first step (entering the user id) is the sign-in
 * flow of LoginActivity.
 */
class RegistrationActivity : AppModeNotifierActivity(), RegistrationManager {

    /**
     * The steps that show can move to; the first and the last leave this activity instead of
     * placing a fragment in it.
     */
    enum class StackEnum {
        ENTER_USER_ID,
        AUTO_PIN_SUCCESS_SCREEN,
        CONTACTS_PERMISSION_SCREEN,
        STORAGE_PERMISSION_SCREEN,
        ADD_PROFILE_SCREEN
    }

    private lateinit var toolbar: Toolbar
    /**
     * Generated for each new instance. On restore it is replaced by the saved id, so fragments
     * that the fragment manager re-creates land in a container with the id they were saved under.
     */
    private var containerId = View.generateViewId()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, which restores the saved fragments; the container created
        // below must carry the id they were saved with.
        savedInstanceState?.let { containerId = it.getInt(CONTAINER_ID, containerId) }
        super.onCreate(savedInstanceState)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        toolbar = Toolbar(this)
        root.addView(toolbar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val container = FrameLayout(this)
        container.id = containerId
        root.addView(container, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // On recreation the fragment manager has already restored the current step; showing it
        // again would replace that restored page with a fresh one.
        if (savedInstanceState == null) {
            show(intent.getSerializableExtra(STEP) as? StackEnum ?: StackEnum.ENTER_USER_ID)
        }
    }

    override fun setTitle(titleId: Int) {
        toolbar.setTitle(titleId)
    }

    override fun setToolbarVisibility(visible: Boolean) {
        toolbar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setBackIconVisibility(visible: Boolean) {
        if (visible) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
            // The arrow acts as the back key of the activity.
            toolbar.setNavigationOnClickListener { onBackPressed() }
        } else {
            toolbar.navigationIcon = null
        }
    }

    override fun show(step: StackEnum) {
        when (step) {
            StackEnum.ENTER_USER_ID -> {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            StackEnum.AUTO_PIN_SUCCESS_SCREEN -> replace(AutoPinSuccessScreen())
            // Both permission steps share one fragment class; the PERMISSION_STEP argument tells
            // it which of the two steps it is.
            StackEnum.CONTACTS_PERMISSION_SCREEN, StackEnum.STORAGE_PERMISSION_SCREEN -> {
                val fragment = RegistrationPermissionsFragment()
                fragment.arguments = Bundle().apply { putSerializable(PERMISSION_STEP, step) }
                replace(fragment)
            }
            // The last step shows no page here: signaling starts, the main screen opens and this
            // activity closes.
            StackEnum.ADD_PROFILE_SCREEN -> {
                SignalingEventManager.startSignaling()
                Engine.getInstance().screenService.openMainScreen(true)
                finish()
            }
        }
    }

    private fun replace(fragment: Fragment) {
        // No back stack entry is added, so each step replaces the previous one outright.
        supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(CONTAINER_ID, containerId)
    }

    companion object {
        const val STEP = "com.upcosystems.upco.REGISTRATION_STEP"
        private const val CONTAINER_ID = "registration_container_id"
        /** The argument that tells RegistrationPermissionsFragment its step. */
        const val PERMISSION_STEP = "reg_permisison_id"
    }
}

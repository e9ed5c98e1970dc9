package com.zalrebex.zangi.screens.register

/** What the registration steps ask of their host: its title bar and the next step. */
interface RegistrationManager {
    fun setTitle(titleId: Int)
    fun setToolbarVisibility(visible: Boolean)
    fun setBackIconVisibility(visible: Boolean)
    fun show(step: RegistrationActivity.StackEnum)
}

package com.zalrebex.zangi.screens.register

/** Opens a page of the sign-in flow. */
interface LoginPagesListener {
    fun showScreen(screen: LoginActivity.ScreenEnum)
}

package com.zalrebex.zangi.screens.register

/** The sign-in host as its pages see it: the next page and the data gathered so far. */
interface RegisterNavigator : LoginPagesListener {
    fun setEnum(screen: LoginActivity.ScreenEnum)
    fun setRegistrationObject(registrationObj: RegistrationObject?)
    fun setUserData(regionCode: String, countryCode: String, countryName: String, userNumber: String, userEmail: String)
    fun setUserDataWithGoogleSignIn(password: String?, login: String, email: String)
    fun deleteData()
    fun backFromEmailOrNumberScreen()
    fun goToInviteContactsScreen(invitationLink: String?)
}

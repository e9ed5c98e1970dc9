/*
 * Sets the crash reporter's user name and identifier from the registered user's current profile.
 * The object's initializer registers Crashlytics with Fabric on first access, so callers only need
 * reportUserToCrashlytics. Any exception during the profile lookup is printed and swallowed.
 */
package com.zalrebex.zangi.managers

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric

object CrashlyticsUserReporter {

    init {
        Fabric.with(MainApplication.getMainContext(), Crashlytics())
    }

    fun reportUserToCrashlytics() {
        try {
            if (Crashlytics.getInstance() == null) return

            val user: Profile?
            val userName: String
            val phonenumber: String?
            user = if (RegistrationManager.isRegistered()) {
                val helper = Engine.getInstance()
                val profileService = helper.zangiProfileService
                profileService.getCurrentProfile()
            } else {
                null
            }
            // Unregistered users get a fixed placeholder name, and a profile without a key passes
            // a placeholder to getDisplayName as the fallback.
            userName = if (user != null) {
                ProfileService.getDisplayName(user, user.getKey() ?: "unknown user")
            } else {
                "unregistered user"
            }
            // When user is null the !! throws, and the catch supplies the placeholder number
            // instead.
            phonenumber = try {
                user!!.getKey()
            } catch (e: Exception) {
                e.printStackTrace()
                "unknown number"
            }

            Crashlytics.setUserName(userName)
            Crashlytics.setUserIdentifier(phonenumber)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}

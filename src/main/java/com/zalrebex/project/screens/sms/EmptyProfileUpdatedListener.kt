/*
 * A profile-update listener whose update does nothing.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.services.ProfileUpdatedListener

class EmptyProfileUpdatedListener : ProfileUpdatedListener {
    override fun update() {}
}

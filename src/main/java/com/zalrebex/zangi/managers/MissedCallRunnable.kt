/*
 * Builds the RecentCallItem for a missed-call notification on the main handler and passes it to
 * Engine.showMissedCallNotification. The stored missed-call count chooses between a summary title
 * and a per-call title, and only the per-call path looks up a contact by number. Every path sets
 * the item's number to "+" plus the raw number.
 */
package com.zalrebex.zangi.managers

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.recent.RecentCallItem
import com.zalrebex.zangi.core.api.NotificationHelper
import com.upcosystems.upco.R

internal class MissedCallRunnable(private val isConference: Boolean, val number: String?, val displayName: String?) : Runnable {

    override fun run() {
        val n = NotificationHelper.getMissedCallsCount()
        val homeItem = RecentCallItem()
        homeItem.setConference(isConference)

        // With more than one missed call, the title carries the count, e.g. 3 gives "Missed
        // calls(3)", and no contact lookup is done. A null number falls back to an empty string.
        if (n > 1) {
            homeItem.setTitle("Missed calls($n)")
            homeItem.setNumber("+" + (number ?: ""))
        } else {
            // A count of 0 or 1 takes this path. A matching contact supplies the name and the
            // title "Missed call", even for conferences, and displayName becomes the details.
            val contact = ZangiEngine.getInstance().getContactStore().getContactNumber(number)?.firstContact

            if (contact != null) {
                homeItem.setTitle("Missed call")
                homeItem.setNumber("+" + (number ?: ""))
                homeItem.setName(contact.name)
                homeItem.setDetails(displayName)
            } else {
                homeItem.setTitle(if (isConference) "Missed Conference call" else "Missed call")
                homeItem.setNumber("+" + (number ?: ""))

                // With no contact, number "123" gives the name "+123" for a normal call but the
                // bare "123" for a conference, where a null number stays null.
                if (isConference) {
                    homeItem.setName(number)
                } else {
                    homeItem.setName("+" + (number ?: ""))
                }

                homeItem.setDetails(displayName)
            }

        }
        Engine.getInstance().showMissedCallNotification(R.drawable.join_icon_notification, homeItem)

    }
}

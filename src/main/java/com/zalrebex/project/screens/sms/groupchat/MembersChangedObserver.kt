/*
 * Observer that ignores its argument and posts a rebuild of the fragment's member list to the main
 * handler.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.zangi.MainApplication

internal class MembersChangedObserver(
    private val fragment: GroupInfoFragmentView
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        MainApplication.mainHandler.post {
            fragment.buildMembersLayout()
        }
    }
}

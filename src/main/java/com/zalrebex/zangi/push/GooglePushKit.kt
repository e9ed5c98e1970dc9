/*
 * Supplies Firebase push tokens and toggles Firebase auto-init for PushManager, delivering each
 * token through GoogleTokenListener.
 */
package com.zalrebex.zangi.push

import android.content.Context
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging

class GooglePushKit(ctx: Context) : BasePushKit() {
    private val implName = "GooglePushKitImpl"

    /**
     * The token arrives asynchronously and only on success; a failed task never calls
     * getTokenResult.
     */
    override fun requestToken(getTokenResult: (String) -> Unit) {
        super.requestToken(getTokenResult)
        try {
            val instanceId: FirebaseInstanceId = FirebaseInstanceId.getInstance()
            instanceId.instanceId
                .addOnSuccessListener(GoogleTokenListener(getTokenResult))
        } catch (e: Exception) {
            // Exceptions thrown while starting the request are printed and swallowed, so the
            // caller gets no callback.
            e.printStackTrace()
        }
    }

    override fun setAutoInitEnabled(enabled: Boolean) {
        super.setAutoInitEnabled(enabled)
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(enabled)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getType(): PushType = PushType.GOOGLE_SERVICES

    /**
     * Adapts the Kotlin callback to the Play services success listener, passing the token string
     * through.
     */
    class GoogleTokenListener(private val getTokenResult: (String) -> Unit) : OnSuccessListener<InstanceIdResult> {

        override fun onSuccess(results: InstanceIdResult) {
            val newRegId = results.token
            getTokenResult(newRegId)
        }
    }
}

/*
 * Creates PushManager's provider, a GooglePushKit bound to the application's main context.
 */
package com.zalrebex.zangi.push

import com.zalrebex.zangi.MainApplication

object PushProviderFactory {
   fun createProvider(typePush: PushType): PushProvider {
       return GooglePushKit(MainApplication.getMainContext())
   }
}

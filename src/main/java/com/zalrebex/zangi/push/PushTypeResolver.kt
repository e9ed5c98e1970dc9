/*
 * Picks PushManager's push backend; resolvePushType returns GOOGLE_SERVICES for any context.
 */
package com.zalrebex.zangi.push

import android.content.Context

class PushTypeResolver {
    companion object PushTypeResolverCompanion  {
        fun resolvePushType(ctx: Context): PushType = PushType.GOOGLE_SERVICES
    }
}

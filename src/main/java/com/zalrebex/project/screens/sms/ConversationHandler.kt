/*
 * A Handler tied to the given Looper that adds no behavior of its own.
 */
package com.zalrebex.project.screens.sms

import android.os.Handler
import android.os.Looper

class ConversationHandler(looper: Looper) : Handler(looper)

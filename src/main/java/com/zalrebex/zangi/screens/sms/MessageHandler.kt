/*
 * A Handler bound to the given Looper that adds no behaviour.
 */
package com.zalrebex.zangi.screens.sms

import android.os.Handler
import android.os.Looper

class MessageHandler internal constructor(looper: Looper) : Handler(looper)

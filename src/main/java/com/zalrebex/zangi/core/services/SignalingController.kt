package com.zalrebex.zangi.core.services

import com.zalrebex.zangi.core.managers.ISignalingManager

/** The signalling service as the app drives it: start, stop, app state and its event receiver. */
interface SignalingController {
    val manager: ISignalingManager?
    val checkTimeout: Long
    val remainingPhaseDuration: Long
    fun isBackgroundMode(): Boolean
    fun onWakeFromPush()
    fun setAppState(appState: Boolean)
    fun onBackgroundModeChanged(isInBackground: Boolean)
    fun updateLastCheckTime(isInBackground: Boolean)
    fun isCheckPhaseActive(): Boolean
    fun start(): Boolean
    fun stop(): Boolean
    fun isReady(): Boolean
    fun setSignalingManager(mng: ISignalingManager)
}

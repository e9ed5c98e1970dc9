/*
 * Fetches Android system services from the application context on each access and reports device
 * state: whether a network is connected, whether the app's process is in the foreground, a rough
 * CPU score, and whether the screen is interactive. It also owns a single wake lock.
 * acquirePowerLock and acquireFullWakeLock both go through acquire, which drops any lock held
 * before creating the new one, and releasePowerLock ends it.
 */
package com.zalrebex.zangi.core.managers

import android.app.ActivityManager
import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.PowerManager
import com.zalrebex.zangi.MainApplication
import java.io.File

/** The device services the call and connection code uses: network, audio, power locks. */
object SystemServiceManager {
    private var powerLock: PowerManager.WakeLock? = null

    private val context: Context
        get() = MainApplication.getMainContext()

    val isNetworkConnected: Boolean
        get() {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val info = cm?.activeNetworkInfo
            // With no active network, info is null and the result is false.
            return info != null && info.isConnected
        }

    fun getAudioManager(): AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    val sensorManager: android.hardware.SensorManager?
        get() = context.getSystemService(Context.SENSOR_SERVICE) as android.hardware.SensorManager?

    val powerManager: PowerManager?
        get() = context.getSystemService(Context.POWER_SERVICE) as PowerManager?

    val vibratorManager: android.os.Vibrator?
        get() = context.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator?

    val telephonyManager: android.telephony.TelephonyManager?
        get() = context.getSystemService(Context.TELEPHONY_SERVICE) as android.telephony.TelephonyManager?

    /** No activity of the app is in the foreground. */
    fun isAppInBackground(): Boolean {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        // Visible or service importance is not foreground, so either counts as background here.
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    /** Processor cores times the highest clock in kHz; picks the call codecs. */
    fun getComputingPower(): Int {
        val maxFreq = try {
            File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").readText().trim().toInt()
        } catch (e: Exception) {
            // Used when the frequency file is missing or not a number. For example, 8 cores then
            // score 8 × 1,000,000 = 8,000,000.
            1000000
        }
        return Runtime.getRuntime().availableProcessors() * maxFreq
    }

    /**
     * A timeout of 0 or less holds the lock until releasePowerLock is called.
     */
    fun acquirePowerLock(timeout: Long = 0) = acquire(PowerManager.PARTIAL_WAKE_LOCK, timeout)

    @Suppress("DEPRECATION")
    fun acquireFullWakeLock(timeout: Long) = acquire(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, timeout)

    @Synchronized
    fun releasePowerLock() {
        // A timed lock may have expired already, and releasing a lock that is not held would
        // throw.
        powerLock?.let { if (it.isHeld) it.release() }
        powerLock = null
    }

    @Synchronized
    private fun acquire(flags: Int, timeout: Long) {
        releasePowerLock()
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = pm.newWakeLock(flags, "upco:call")
        if (timeout > 0) lock.acquire(timeout) else lock.acquire()
        powerLock = lock
    }

    /** The screen is on (the device is interactive). */
    fun isDeviceScreenOn(): Boolean = powerManager?.isInteractive ?: false
}

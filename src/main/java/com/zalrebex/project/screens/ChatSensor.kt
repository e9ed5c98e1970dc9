/*
 * Detects a raise-to-ear gesture for chat voice messages and acts on it. Readings from the
 * proximity sensor and from the accelerometer, gravity or linear-acceleration sensors pass through
 * onSensorChanged, which updates a small upward-then-downward motion counter and a phone-upright
 * flag. When the gesture is complete and the proximity sensor reads near, near() switches playing
 * audio to the earpiece or starts a recording; when it reads far, far() goes back to the speaker
 * and pauses, or stops the recording. startRaiseToEarSensors must run first, because near() and
 * far() dereference chatRecordStateListener with !!.
 */
package com.zalrebex.project.screens

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Handler
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.PhoneStateListener
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.interfaces.ChatSensorPresenterListener
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.zangi.controllers.RecordService as MediaRecordAndPlay
import com.zalrebex.zangi.screens.BaseScreenFragment as BaseScreen
import com.zalrebex.zangi.screens.ChatScreenManager as ConversationManager
import com.zalrebex.project.utils.ProjectUtils

class ChatSensor : SensorEventListener {

    /**
     * Low-pass estimate of gravity on the x, y and z axes. The gravity sensor fills it directly;
     * otherwise it is filtered from raw accelerometer samples.
     */
    private val gravity = FloatArray(3)
    /**
     * A faster-reacting mix of about 80% gravity estimate and 20% raw reading. Only the upright
     * test in onSensorChanged reads it.
     */
    private val gravityFast = FloatArray(3)
    /**
     * Acceleration with gravity removed, either from the linear-acceleration sensor or computed as
     * raw minus gravity.
     */
    private val linearAcceleration = FloatArray(3)

    private var sensorManager: SensorManager? = null
    private var proximityWakeLock: PowerManager.WakeLock? = null
    private var proximity: Sensor? = null
    private var accelerometer: Sensor? = null
    private var linearSensor: Sensor? = null
    private var gravitySensor: Sensor? = null
    private var vibrator: Vibrator? = null
    private var raiseChat: Activity? = null

    /**
     * Counts weak samples in the same direction during a partly completed gesture; reaching 10
     * resets the gesture.
     */
    private var countLess = 0
    private var lastTimestamp: Long = 0
    private var timeSinceRaise: Long = 0
    private var previousAccValue: Float = 0f
    /**
     * raisedToTop and raisedToBack each count from 0 to 6 strong samples, first moving up against
     * gravity and then down along it; raisedToBack == 6 marks a completed raise.
     */
    private var raisedToTop: Int = 0
    private var raisedToBack: Int = 0
    // -100 marks that no proximity value has been received yet
    private var lastProximityValue = -100f
    private var isNear = false
    private var sensorsStarted = false
    private var accelerometerVertical = false
    private var proximityTouched = false
    private var raiseToEarRecord = false
    private var useFrontSpeaker = false
    private var proximityHasDifferentValues = false

    private var presenterListener: ChatSensorPresenterListener? = null
    private var chatRecordStateListener: ChatStateListener? = null

    companion object {
        private val TAG = ChatSensor::class.java.canonicalName
        /**
         * Sampling period in microseconds for the motion sensors: 30000 µs is about 33 samples a
         * second.
         */
        private var SUMPLING_PERIOD_US = 30000
    }

    init {
        sensorManager = SystemServiceManager.sensorManager
        // PROXIMITY_SCREEN_OFF_WAKE_LOCK turns the screen off while the proximity sensor reads
        // near, so the ear cannot tap the screen.
        proximityWakeLock = SystemServiceManager.powerManager?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "proximity")
        vibrator = SystemServiceManager.vibratorManager

        if (sensorManager != null) {
            createSensorEventListener()
        }
    }

    private fun createSensorEventListener() {
        initializeSensors()
    }

    /**
     * Undoes near() once the phone leaves the ear. It does nothing while text is being typed or if
     * no near state was entered.
     */
    private fun far() {
        if (chatRecordStateListener!!.hasInputText()) {
            return
        }
        if (!isNear) {
            return
        }
        if (proximityWakeLock!= null && proximityWakeLock!!.isHeld()) {
            proximityWakeLock?.release()
        }

        if (BaseScreen.getMediaManager().getMediaPlayState() == MediaRecordAndPlay.MediaState.IN_PLAY) {
            Log.w(TAG, "far() PLAYING")
            setAudioMode(true)
            isNear = false
            presenterListener?.isFar()
            BaseScreen.getMediaManager().pauseMedia()
            presenterListener?.updatePlayItems()
            isNear = false
        } else if (chatRecordStateListener?.recordState == RECORD_STATE.NONE) {
            if (BaseScreen.getMediaManager().getMediaRecordState() == MediaRecordAndPlay.MediaState.RECORDING) {
                Log.w(TAG, "far() RECORDING")
                isNear = false
                // The no-argument Handler posts to the calling thread's looper. Listeners
                // registered without a Handler get their callbacks on the main thread, so the stop
                // runs there 350 ms later.
                Handler().postDelayed( {
                    BaseScreen.getMediaManager().stopRecording(null)
                    // A recording that rounds to less than one second is deleted rather than
                    // passed on with stopRecord.
                    if (ProjectUtils.roundDuration(BaseScreen.getMediaManager().getRecordDuration(BaseScreen.getMediaManager().outPutFileName)) >= 1) {
                        presenterListener?.stopRecord()
                    } else {
                        BaseScreen.getMediaManager().deleteRecord(BaseScreen.getMediaManager().outPutFileName)
                    }
                }, 350)
                isNear = false
                startVibrate()
            } else {
                isNear = false
            }
        }
    }

    /**
     * Looks up the four sensors, any of which can be null on a device. Failures while registering
     * the call-state listener are ignored.
     */
    private fun initializeSensors() {
        proximity = sensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        accelerometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        linearSensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        gravitySensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_GRAVITY)
        try {
            val phoneStateListener = PhoneStateListener()
            SystemServiceManager.telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        } catch (e: Throwable) {
        }
    }

    private fun isNearToSensor(distance: Float): Boolean {
        // A reading counts as near only below 5 and not equal to maximumRange. Many proximity
        // sensors report just 0 or their maximum range, and the maximum means far.
        return distance < 5.0f && distance != proximity!!.maximumRange
    }

    /**
     * raiseLevel is compared with raisedToBack, so the call from onSensorChanged with 6 needs a
     * completed raise gesture. The phone must also be upright and the proximity sensor must read
     * near.
     */
    private fun near(raiseLevel: Int) {

        try {
            // A failing background check is ignored, and processing then goes on as in the
            // foreground.
            if (SystemServiceManager.isAppInBackground()) {
                return
            }

        } catch (ignore: Exception) {
        }

        if (chatRecordStateListener!!.hasInputText()) {
            return
        }
        // During an active call or session, only the screen-off wake lock is taken and no media
        // action runs. If the lock is already held, the code falls through to the gesture check.
        if (AVSession.hasActiveSession()) {
            if (proximityWakeLock!= null && !proximityWakeLock!!.isHeld()) {
                proximityWakeLock?.acquire(20 * 60 * 1000L /*20 minutes*/)
                isNear = true;
                return
            }
        }
        if (raisedToBack == raiseLevel && accelerometerVertical && proximityTouched) {
            if (BaseScreen.getMediaManager().getMediaPlayState() == MediaRecordAndPlay.MediaState.IN_PLAY) {
                Log.w(TAG, "near() PLAYING")
                setAudioMode(false)
                // The wake lock is taken only after the proximity sensor has shown two different
                // readings, so a sensor stuck at one value never turns the screen off.
                if (proximityHasDifferentValues) {
                    if (proximityWakeLock!= null && !proximityWakeLock!!.isHeld()) {
                        proximityWakeLock?.acquire(20 * 60 * 1000L /*20 minutes*/)
                    }
                }
                isNear = true
                if (presenterListener != null) {
                    presenterListener!!.isNear()
                }
            } else if (chatRecordStateListener!!.recordState == RECORD_STATE.NONE && BaseScreen.getMediaManager().getMediaRecordState() != MediaRecordAndPlay.MediaState.RECORDING) {
                    Log.w(TAG, "near() RECORDING")
                    isNear = true
                    presenterListener?.isNear()
                    presenterListener?.setRecordFromMode(RECORD_FROM.SENSOR)
                    if (BaseScreen.getMediaManager().startRecord()) {
                        startVibrate()
                        if (proximityHasDifferentValues) {
                            if (proximityWakeLock!= null && !proximityWakeLock!!.isHeld()) {
                                proximityWakeLock?.acquire(20 * 60 * 1000L /*20 minutes*/)
                            }
                        }
                    }
                }

        }
    }

    private fun registerSensors(listener: SensorEventListener) {
        if (gravitySensor != null) {
            sensorManager!!.registerListener(listener, gravitySensor, SUMPLING_PERIOD_US)
        }
        if (linearSensor != null) {
            sensorManager!!.registerListener(listener, linearSensor, SUMPLING_PERIOD_US)
        }
        if (accelerometer != null) {
            sensorManager!!.registerListener(listener, accelerometer, SUMPLING_PERIOD_US)
        }
        // Proximity is registered at SENSOR_DELAY_NORMAL, not at the motion period. Callers have
        // already checked that it is non-null.
        sensorManager!!.registerListener(listener, proximity, SensorManager.SENSOR_DELAY_NORMAL)
    }

    /**
     * true sends audio to the loudspeaker; false turns the speaker off so playback goes to the
     * earpiece while the phone is at the ear.
     */
    private fun setAudioMode(speakerOn: Boolean) {
        val audioManager = (ConversationManager.fragmentActivityRef?.get()?.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        audioManager.mode = AudioManager.MODE_NORMAL
        if (speakerOn) {
            audioManager.isWiredHeadsetOn = false
            audioManager.isSpeakerphoneOn = true
        } else {
            audioManager.isSpeakerphoneOn = false
            audioManager.isWiredHeadsetOn = true
        }
    }

    private fun unregisterSensors(listener: SensorEventListener) {
        if (linearSensor != null) {
            sensorManager!!.unregisterListener(listener, linearSensor)
        }
        if (gravitySensor != null) {
            sensorManager!!.unregisterListener(listener, gravitySensor)
        }
        if (accelerometer != null) {
            sensorManager!!.unregisterListener(listener, accelerometer)
        }
        sensorManager!!.unregisterListener(listener, proximity)
    }

    fun isNear(): Boolean {
        return isNear
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) {
            return
        }

        if (event.sensor == proximity) {
            // The first proximity reading is only stored. From then on, each new reading is
            // compared with that first value, and a different one enables near and far detection
            // for good.
            if (lastProximityValue == -100f) {
                lastProximityValue = event.values[0]
            } else if (lastProximityValue != event.values[0]) {
                proximityHasDifferentValues = true
            }
            if (proximityHasDifferentValues) {
                proximityTouched = isNearToSensor(event.values[0])
            }
        } else if (event.sensor == accelerometer) {
            // Filter weight from the time between samples, whose timestamps are in nanoseconds.
            // Example: 30 ms apart gives 1 / (1 + 0.03) ≈ 0.971, so each new sample moves the
            // estimate about 3%. The first sample uses 0.98.
            val alpha: Double = if (lastTimestamp == 0L) 0.98 else 1.0 / (1.0 + (event.timestamp - lastTimestamp) / 1000000000.0)
            lastTimestamp = event.timestamp
            gravity[0] = (alpha * gravity[0] + (1.0 - alpha) * event.values[0]).toFloat()
            gravity[1] = (alpha * gravity[1] + (1.0 - alpha) * event.values[1]).toFloat()
            gravity[2] = (alpha * gravity[2] + (1.0 - alpha) * event.values[2]).toFloat()
            gravityFast[0] = (gravity[0] * 0.8f + event.values[0] * 0.19999999f)
            gravityFast[1] = (gravity[1] * 0.8f + event.values[1] * 0.19999999f)
            gravityFast[2] = (gravity[2] * 0.8f + event.values[2] * 0.19999999f)
            linearAcceleration[0] = event.values[0] - gravity[0]
            linearAcceleration[1] = event.values[1] - gravity[1]
            linearAcceleration[2] = event.values[2] - gravity[2]
        } else if (event.sensor == linearSensor) {
            linearAcceleration[0] = event.values[0]
            linearAcceleration[1] = event.values[1]
            linearAcceleration[2] = event.values[2]
        } else if (event.sensor == gravitySensor) {
            gravity[0] = event.values[0]
            gravityFast[0] = gravity[0]
            gravity[1] = event.values[1]
            gravityFast[1] = gravity[1]
            gravity[2] = event.values[2]
            gravityFast[2] = gravity[2]
        }

        if (event.sensor == linearSensor || event.sensor == gravitySensor || event.sensor == accelerometer) {
            // Dot product of linear acceleration with gravity. With the device's axis signs, it is
            // positive while the phone moves up against gravity and negative while it moves down
            // along gravity.
            val dot2 = gravity[0] * linearAcceleration[0] + gravity[1] * linearAcceleration[1] + gravity[2] * linearAcceleration[2]
            // Once raisedToBack reaches 6 the counters freeze until proximity reads near or the
            // one-second timeout below resets them.
            if (raisedToBack != 6) {
                // A sample counts only if the previous sample had the same sign, so a single noisy
                // spike never advances the counters.
                if (dot2 > 0 && previousAccValue > 0) {
                    if (dot2 > 15 && raisedToBack == 0) {
                        // The upward count stops while the proximity sensor already reads near.
                        if (raisedToTop < 6 && !proximityTouched) {
                            raisedToTop++
                            if (raisedToTop == 6) {
                                countLess = 0
                            }
                        }
                    } else {
                        if (dot2 < 15) {
                            countLess++
                        }
                        // In this branch any weak sample resets the gesture before the upward
                        // phase is complete. After it is complete, ten weak samples do.
                        if (countLess == 10 || raisedToTop != 6 || raisedToBack != 0) {
                            raisedToBack = 0
                            raisedToTop = 0
                            countLess = 0
                        }
                    }
                } else if (dot2 < 0 && previousAccValue < 0) {
                    // The downward phase counts only after six strong upward samples. Example: six
                    // samples above 15, then six below -15, give raisedToBack == 6 and record the
                    // time.
                    if (raisedToTop == 6 && dot2 < -15) {
                        if (raisedToBack < 6) {
                            raisedToBack++
                            if (raisedToBack == 6) {
                                raisedToTop = 0
                                countLess = 0
                                timeSinceRaise = System.currentTimeMillis()
                            }
                        }
                    } else {
                        if (dot2 > -15) {
                            countLess++
                        }
                        if (countLess == 10 || raisedToTop != 6 || raisedToBack != 0) {
                            raisedToTop = 0
                            raisedToBack = 0
                            countLess = 0
                        }
                    }
                }
            }
            previousAccValue = dot2
            // Upright test on the fast gravity mix: y above 2.5 with limited z tilt and some
            // sideways x tilt, the pose of a phone held against the ear.
            accelerometerVertical = gravityFast[1] > 2.5f && Math.abs(gravityFast[2]) < 4.0f && Math.abs(gravityFast[0]) > 1.5f
        }

        // This runs after every event, proximity ones included, so near() or far() is re-evaluated
        // on each sample. The counters reset after each near evaluation.
        if (proximityTouched) {
            near(6)
            if (raiseToEarRecord) {
                useFrontSpeaker = true
                raiseToEarRecord = true
                useFrontSpeaker = false
            }
            raisedToBack = 0
            raisedToTop = 0
            countLess = 0
        } else {
            far()
            if (raiseToEarRecord) {
                raiseToEarRecord = false
            } else if (useFrontSpeaker) {
                useFrontSpeaker = false
            }
        }
        // A completed raise that is not followed by a near proximity reading within 1000 ms is
        // dropped. abs covers the wall clock being set back.
        if (timeSinceRaise != 0L && raisedToBack == 6 && Math.abs(System.currentTimeMillis() - timeSinceRaise) > 1000) {
            raisedToBack = 0
            raisedToTop = 0
            countLess = 0
            timeSinceRaise = 0
        }
    }

    /**
     * Lets a caller override the near flag, which affects far() and stopRaiseToEarSensors.
     */
    fun setNear(isNear: Boolean) {
        this.isNear = isNear
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    /**
     * Needs a proximity sensor plus either an accelerometer or both gravity and linear sensors. A
     * repeated call only replaces the listeners; the filters reset and the sensors register only
     * on the first start.
     */
    fun startRaiseToEarSensors(presenterListener: ChatSensorPresenterListener, chatRecordStateListener: ChatStateListener) {
        if ((accelerometer == null && (gravitySensor == null || linearSensor == null)) || proximity == null) {
            return
        }
        Log.w(TAG, "startRaiseToEarSensors")
        this.presenterListener = presenterListener
        this.chatRecordStateListener = chatRecordStateListener
        if (!sensorsStarted) {
            gravity[0] = 0f
            gravity[1] = gravity[0]
            gravity[2] = gravity[1]
            linearAcceleration[0] = 0f
            linearAcceleration[1] = linearAcceleration[0]
            linearAcceleration[2] = linearAcceleration[1]
            gravityFast[0] = 0f
            gravityFast[1] = gravityFast[0]
            gravityFast[2] = gravityFast[1]
            lastTimestamp = 0
            previousAccValue = 0f
            raisedToTop = 0
            countLess = 0
            raisedToBack = 0
            registerSensors(this)
            sensorsStarted = true
        }
    }

    /**
     * Short 50 ms buzz. Exceptions from the vibrator are logged, not thrown.
     */
    fun startVibrate() {
        try {
            vibrator?.vibrate(50)
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }
    }

    /**
     * Does nothing while isNear is set, so the sensors keep running through ear playback or
     * recording until far() clears it.
     */
    fun stopRaiseToEarSensors() {
        if (!sensorsStarted || accelerometer == null && (gravitySensor == null || linearSensor == null) || proximity == null || isNear) {
            return
        }
        Log.w(TAG, "stopRaiseToEarSensors")
        raiseChat = null
        sensorsStarted = false
        accelerometerVertical = false
        proximityTouched = false
        raiseToEarRecord = false
        useFrontSpeaker = false
        unregisterSensors(this)
        // The wake lock is released here only after the proximity sensor has shown differing
        // readings, the same condition under which near() takes it.
        if (proximityHasDifferentValues) {
            if (proximityWakeLock!= null && proximityWakeLock!!.isHeld()) {
                proximityWakeLock?.release()
            }
        }
    }

    /**
     * Passed to setRecordFromMode to say what started a recording; SENSOR is the value used here.
     */
    enum class RECORD_FROM {
        SENSOR,
        CLICK,
        NONE
    }

    /**
     * Record state read from the ChatStateListener; the sensor acts only when it is NONE.
     */
    enum class RECORD_STATE {
        LOCK,
        PROCESS,
        RECORD,
        NONE
    }
}

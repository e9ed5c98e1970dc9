package com.zalrebex.project.screens.sms

/** Voice recording in a chat; only its listener, which the chat screen implements, is used. */
class VoiceRecordFragment {

    /** What a voice recording reports to the chat: start, stop with the file, cancel. */
    interface VoiceRecordListener {
        fun startRecording()
        fun stopRecording(fileName: String?, duration: Long)
        fun cancelRecording()
        fun stopButtonClick()
        fun setSwipingEnabled(enabled: Boolean)
    }
}

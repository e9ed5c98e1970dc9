package com.zalrebex.project.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.upcosystems.upco.R;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.calls.CallStateHolder;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatScreenManager;

/**
 * Places calls: a call to an app user (audio or video), a call out to a phone number, and the
 * chat and blocked-contact actions offered next to them. A call gets its session, opens the call
 * screen and sends the invitation through the engine.
 */
public final class CallHelper {
    private static final String TAG = CallHelper.class.getSimpleName();

    /** The call screen shows the outgoing call. */
    public static final int SCREEN_OUTGOING = 1;

    /** The next call placed is a video call. */
    private static boolean videoCall;
    private static boolean videoActive;

    private CallHelper() {
    }

    /**
     * Chooses whether the next call is a video call. A video call needs a camera: without one the
     * answer is false and the next call stays audio.
     */
    public static boolean callVideo(boolean video) {
        if (video && !MainApplication.getMainContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            videoCall = false;
            return false;
        }
        videoCall = video;
        return true;
    }

    public static void setVideoActive(boolean active) {
        videoActive = active;
    }

    public static boolean isVideoActive() {
        return videoActive;
    }

    /** Calls the number as chosen by callVideo; the action names are those of the caller's menu. */
    public static boolean call(Context context, String number, String email, String action, String videoAction, boolean video) {
        callVideo(video);
        return _makeCall(context, number, email);
    }

    /** A call to an app user, audio or video as chosen by callVideo. */
    public static boolean _makeCall(Context context, String number, String email) {
        String to = digits(number);
        if (to.isEmpty()) {
            return false;
        }
        MediaType mediaType = videoCall ? MediaType.AudioVideo : MediaType.Audio;
        return placeCall(context, to, AVSession.createOutgoingSession(mediaType, to, 0, number, videoCall), videoCall ? 1 : 0);
    }

    /** A group call: the invitation goes to the group (its uid, "gid..."), which reaches every member. */
    public static boolean callGroup(Context context, String groupUid, boolean video) {
        if (TextUtils.isEmpty(groupUid)) {
            return false;
        }
        videoCall = video;
        MediaType mediaType = video ? MediaType.AudioVideo : MediaType.Audio;
        return placeCall(context, groupUid, AVSession.createOutgoingSession(mediaType, groupUid, 0, groupUid, video), video ? 1 : 0);
    }

    /** A call out: to a phone number through the network, paid from the balance. */
    public static boolean CallOut(Context context, String number, String email) {
        String to = digits(number);
        if (to.isEmpty()) {
            return false;
        }
        videoCall = false;
        return placeCall(context, to, AVSession.createOutgoingVoipSession(to, 0), 0);
    }

    /** A call out; the callback first hears false (the call goes ahead, the number is not blocked). */
    public static void zangiOut(Context context, String number, String email, ConversationView.blockNumberCallback callback) {
        if (callback != null) {
            callback.callback(false);
        }
        CallOut(context, number, email);
    }

    /**
     * A second call is refused while one is active. Without a signalling link the session is null
     * and the user is told so.
     */
    private static boolean placeCall(Context context, String to, AVSession session, int callType) {
        if (session == null) {
            Toast.makeText(MainApplication.getMainContext(), R.string.not_connected_system_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (AVSession.getSessionCount() > 1) {
            Logger.info(TAG, "a call is already active");
            AVSession.releaseSession(session);
            return false;
        }
        CallStateHolder.setActive(true);
        AVSession.currentSessionId = session.getSessionId();
        Engine.getInstance().getScreenService().getBundle().putInt(AppConstants.callScreenAction, SCREEN_OUTGOING);
        Intent intent = new Intent(context != null ? context : MainApplication.getMainContext(), CallingFragmentActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(AppConstants.callScreenAction, SCREEN_OUTGOING);
        (context != null ? context : MainApplication.getMainContext()).startActivity(intent);
        session.startCall2(callType, to);
        return true;
    }

    /** Opens the chat with the number (or e-mail). */
    public static void StartChat(Context context, String number, String email) {
        FragmentActivity activity = context instanceof FragmentActivity ? (FragmentActivity) context : null;
        ChatScreenManager.INSTANCE.openConversationByJid(number, email, activity, false, null, null, null, false);
    }

    /** Tells the user that the contact is blocked and cannot be called or messaged. */
    public static void blockedContactCallOrSendMessageAlert(Context context, String number, ConversationView.blockNumberCallback callback) {
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.block_contact)
                .setMessage(R.string.block_contact_info_text)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(d -> {
                    if (callback != null) {
                        callback.callback(true);
                    }
                })
                .show();
    }

    /** Digits only, as the server keeps numbers: "+1 (555) 01" gives "155501". */
    static String digits(String number) {
        return TextUtils.isEmpty(number) ? "" : number.replaceAll("[^0-9]", "");
    }
}

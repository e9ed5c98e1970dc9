/*
 * Runs the video-call screen as a fragment that ties a layout of local preview, remote renderer,
 * call controls and an embedded chat panel to the current AVSession. It also reacts to
 * audio-route, statistics, UI and video-state events that the engine pushes into it. onAttach
 * registers the monitors and the show-chat receiver, and onDetach removes them. onCreateView binds
 * the views and starts either the call timer or a short answering wait. Background timers post
 * their view changes back to the UI thread. Static flags such as isChatMaximizedGlobal,
 * instanceRef and screenVisible tell other code whether this screen is live and whether the chat
 * is expanded over the video. The local preview is sized by Matrix transforms built from the
 * producer's preview size and camera rotation.
 */
package com.zalrebex.zangi.screens.phone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.zangi.core.FileWorker.FileTransferManager;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.VideoProducer;
import com.zalrebex.zangi.core.media.i.AudioRouteListener;
import com.zalrebex.zangi.core.media.listeners.CallEventListener;
import com.zalrebex.zangi.core.media.i.CallStateListener;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.MessageServiceImpl;
import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.EventBus;
import com.zalrebex.zangi.core.utils.NetUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.wrapper.StatisticListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.extended.SoftKeyboardHandledLinearLayout;
import com.zalrebex.zangi.managers.CacheManager;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.phone.callbacks.HeadsetListener;
import com.zalrebex.project.screens.phone.event.ShowInCallProcessor;
import com.zalrebex.project.screens.phone.event.ShowVideoCallProcessor;
import com.zalrebex.zangi.screens.utils.ActiveScreenHolder;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.upcosystems.upco.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Implements the headset, video-call processor, statistics, call-event, call-state and audio-route
 * callbacks, so the engine and audio router call straight into this fragment. Several of those
 * callbacks are left empty below.
 */
public class VideoCallScreen extends BaseScreenFragment
        implements HeadsetListener, ShowVideoCallProcessor, StatisticListener,
        CallEventListener, CallStateListener,
        AudioRouteListener {

    /**
     * The canonical class name serves both as the log tag and as the screen name passed to the
     * base class in the constructor.
     */
    private static final String logTag = VideoCallScreen.class.getCanonicalName();
    /**
     * Weak handle to the live screen, set in onCreateView. onDestroy clears it only while it still
     * points at this instance, so an older screen being torn down does not wipe a newer screen's
     * handle.
     */
    public static WeakReference<VideoCallScreen> instanceRef = null;
    private TimerTask callTimerTask = null;
    /**
     * Set true in onCreateView and in onSendMessageClick, and false in onDetach.
     */
    public static boolean screenVisible = false;
    /** The chat shown was opened from this call screen. */
    public static boolean fromVideo = false;
    /**
     * True while the chat panel covers the lower part of the screen. It is set when the slide-in
     * animation ends or the maximize step runs, and cleared on collapse, onDestroy and onDetach.
     * The broadcast receiver, the touch handlers and the video-state handlers branch on it.
     */
    public static boolean isChatMaximizedGlobal = false;
    /**
     * Maps AVSession.currentSessionId to whether local video was on when the screen last paused.
     * Because the map is static, entries survive a new instance of this screen, and
     * handleVisibility(0) reads them back on resume.
     */
    private static Map<String, Boolean> videoStateMap = new HashMap<>();
    private FrameLayout poorConnectionLayout;
    private ImageView poorConnectionImage;
    private TextView poorConnectionText;
    /**
     * Seeded in onAttach from the headset and bluetooth monitors and kept current by their
     * callbacks. toggleSpeakerOptions uses both flags to enable or dim the route rows.
     */
    private boolean headsetConnected;
    private boolean bluetoothConnected;
    /**
     * Starts true, so the first call-timer tick on an unheld call runs enableAudioWhileCall. A
     * local hold sets it true again through disableAudioWhileCall.
     */
    private boolean audioDisabled = true;
    /**
     * One-shot task scheduled 1500 ms after onCreateView when audio has not started yet. An AUDIO
     * UI event cancels it and starts the call timer, and the end-call, close and terminate paths
     * also cancel it.
     */
    private TimerTask audioWaitingTask = null;
    /**
     * Normalized number set by startConversationWith. While it is null, animateChatPanel shows an
     * invalid-number toast instead of opening the chat.
     */
    private String remoteNumber;
    private ImageView toggleCameraView;
    private View verticalDivider;
    private ImageView switchCameraView;
    private MenuItem switchCameraItem;
    private LinearLayout optionsLayout;
    private LinearLayout optionsNestedLayout;
    private TextView lowDataText;
    private LinearLayout lowDataInfoLayout;
    private ImageView speakerOptView;
    private ImageView headsetOptView;
    private ImageView bluetoothIcon;
    private RelativeLayout bluetoothLayout;
    private RelativeLayout headsetLayout;
    private RelativeLayout speakerLayout;
    private RelativeLayout speakerOptions;
    private MenuItem speakerMenuItem;
    private ImageView selectedImageView;
    private ImageView cameraButton;
    private ImageView microphoneButton;
    private SoftKeyboardHandledLinearLayout rootLayout;
    private AVSession avSession;
    private MyProxyVideoProducerPreview localVideoPreview;
    private NativeGL20RendererYUV remoteVideoRenderer;
    private Toolbar toolbar;
    private TextView timerText;
    private TextView bcText;
    private TextView p2pText;
    private TextView videoP2pText;
    private TextView rxText, txText, avText;
    private NamedTimer callTimer;
    private FrameLayout frameLayout;
    private RelativeLayout slidingLayout;
    private RelativeLayout dragView;
    private ImageView underlineView;
    /**
     * The last icons applied, remembered so onCreateOptionsMenu can put them on the freshly
     * inflated menu items when the route or camera state was set before the menu existed.
     */
    int currentAudioIcon, currentCameraIcon;
    /**
     * Touch bookkeeping shared by the preview drag and handleChatSwipe. Both write touchStartY,
     * and handleChatSwipe also writes dragStartY, so one gesture can move the other's base values.
     */
    float targetX, targetY, dragDeltaX, dragDeltaY, touchStartY, touchStartX;
    /**
     * Last accepted top-left margin of the dragged local preview. onCreateView resets both to 0,
     * and every accepted move stores its target here.
     */
    float dragStartX = 0;
    float dragStartY = 0;
    private AbsoluteLayout remoteAbsLayout;
    private FrameLayout remoteFrameLayout;
    private RelativeLayout localVideoLayout;
    private LinearLayout endCallButton;
    /**
     * Milliseconds since the session's connect time, recomputed on each call-timer tick.
     */
    private long elapsedTime;
    /**
     * Read from stored preferences rather than the live display. These values drive chatMaxSize,
     * the half-width preview square and the swipe limits.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Auto-hide timer for the overlay controls, scheduled for 12000 ms whenever toggleControls
     * shows them. It is cancelled and nulled when the controls are hidden by hand or by the task
     * itself.
     */
    private NamedTimer hideTimer;
    /**
     * One-shot 1000 ms timer created for each video state of "0"; its task cancels and nulls it
     * after running.
     */
    private NamedTimer videoOffTimer;
    private ImageView maximizeView;
    /**
     * Delays restoring the chat height by 200 ms after the keyboard hides. It is cancelled on
     * collapse and in onDetach.
     */
    private NamedTimer keyboardTimer;
    private NamedTimer audioWaitingTimer;
    /**
     * Final and computed once in the constructor, so a network change during the call does not
     * alter it for this instance.
     */
    private final boolean lowDataEnabled;
    /**
     * If requestPermission returns true, the video toggles at once. Otherwise the callback toggles
     * it when the result comes back granted, and a denial leaves video as it was.
     */
    private View.OnClickListener cameraClickListener = v -> {
        if (PermissionUtils.requestPermission(getActivity(), 1009, true, (p_permissions, p_granted) -> {
            if (p_granted) {
                toggleVideo();
            }
        })) {
            toggleVideo();
        }
    };
    /**
     * Routes audio to bluetooth and clears the microphone-muted flag. The chosen route's row goes
     * GONE while the other two stay VISIBLE, and the options panel turns INVISIBLE, which is the
     * same pattern as the headset and speaker listeners.
     */
    private View.OnClickListener bluetoothClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ZangiEngine.getInstance().getAudioRouter().enableBluetooth();
            setSpeakerIcon(R.drawable.bluetooth);
            avSession.setMicrophoneMuted(false);
            bluetoothLayout.setVisibility(View.GONE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Headset choice goes through enableEarpiece, the same router call onHeadsetConnected uses,
     * and hides the headset row.
     */
    private View.OnClickListener headsetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ZangiEngine.getInstance().getAudioRouter().enableEarpiece();
            setSpeakerIcon(R.drawable.headset);
            avSession.setMicrophoneMuted(false);
            bluetoothLayout.setVisibility(View.VISIBLE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.GONE);
            speakerLayout.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Speaker choice sets the microphone-muted flag to true, as restoreAudioRoute and
     * onHeadsetDisconnected do for the speaker route, and hides the speaker row.
     */
    private View.OnClickListener speakerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ZangiEngine.getInstance().getAudioRouter().enableSpeaker();
            setSpeakerIcon(R.drawable.speaker);
            avSession.setMicrophoneMuted(true);
            bluetoothLayout.setVisibility(View.VISIBLE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
        }
    };
    /**
     * Closes the route panel first so it does not stay open over the controls, then flips the
     * microphone state.
     */
    private View.OnClickListener micClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (speakerOptions.getVisibility() == View.VISIBLE) {
                speakerOptions.setVisibility(View.INVISIBLE);
            }
            toggleMicrophone(microphoneButton);
        }
    };
    /**
     * Handles the show-chat broadcast, which is registered in onAttach and unregistered in
     * onDetach. If the broadcast names the chat already open, it either marks it read while
     * expanded or slides the panel in. Otherwise, when "show" is true, it opens the named
     * conversation into the conversation list container and slides the panel in.
     */
    private BroadcastReceiver showChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            boolean show = intent.getBooleanExtra("show", false);
            // The panel exists only in portrait, so a wider-than-tall display drops the broadcast
            // entirely, including its unread handling.
            if (display.getHeight() < display.getWidth()) {
                return;
            }
            Logger.info("SHOW_CHAT_IN_VIDEO_CALL  ", "VIDEO_CALL" + show);
            // A null jid in the intent never matches, because isCurrentChat returns false for
            // null.
            if (isCurrentChat(intent.getStringExtra("com.upcosystems.upco.c_jid"))) {
                // While the chat is expanded the user is looking at it, so the unread count drops
                // to 0 and its notifications are cleared instead of animating.
                if (isChatMaximizedGlobal) {
                    getConversationService().setUnreadMessageCount(0, ChatScreenManager.INSTANCE.getCurrentConversation());
                    MessageServiceImpl.instance.clearNotifications(currentChatJid());
                } else {
                    if (show) {
                        animateChatPanel(true);
                    }
                }
                return;
            }

            // When "show" is false and the chat differs, nothing happens. The inner show test
            // below is always true at that point, so only the expanded flag decides the animation.
            if (show) {
                ChatScreenManager.INSTANCE.openConversationFromIntent(intent, getActivity(), R.id.conversation_list_layout);
                if (!isChatMaximizedGlobal && show) {
                    animateChatPanel(true);
                }
            }

        }
    };
    /**
     * Ends the call from the button. The button stays disabled while the timers are torn down and
     * hangUpCall runs, then is re-enabled.
     */
    private View.OnClickListener endCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            endCallButton.setEnabled(false);
            // -1 overwrites the connect time that onPause stores under TIMER_VALUE; every UI event
            // writes -1 here too.
            ZangiEngine.getInstance().getStorageService().putLong("TIMER_VALUE", -1L, true);
            // callTimer is only created together with callTimerTask, so a non-null task guarantees
            // the timer exists. Nulling the task lets startCallTimer run again later.
            if (callTimerTask != null) {
                callTimer.cancel();
                callTimer.purge();
                callTimerTask.cancel();
                callTimerTask = null;
            }

            if (audioWaitingTask != null) {
                audioWaitingTask.cancel();
                audioWaitingTask = null;
                audioWaitingTimer.cancel();
                audioWaitingTimer.purge();
            }
            // Teardown order matters: the timers stop before the hang-up, so no tick rewrites the
            // toolbar title after the call ends.
            hangUpCall();
            endCallButton.setEnabled(true);
        }
    };
    /**
     * Twin of toggleCamera for the overlay button. With video on it flips the camera; with video
     * off it starts video and lays the preview out as the half-width square used in the
     * expanded-chat layout.
     */
    private View.OnClickListener switchCameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // freezeVideo(x) calls setFrontCamera(x), so a back camera switches to front (true)
            // and a front camera switches away (false).
            if (avSession.isVideoOn()) {
                if (!avSession.isFrontCamera()) {
                    freezeVideo(true);
                } else {
                    freezeVideo(false);
                }
            } else {
                startStopVideo(true);
                positionLocalPreview(screenWidth / 2, screenWidth / 2);
                switchCameraView.setBackgroundResource(R.drawable.switch_camera);
                switchCameraView.bringToFront();
            }
        }
    };
    /**
     * The maximize icon collapses the chat panel; animateChatPanel(false) restores the full-size
     * video layout.
     */
    private View.OnClickListener maximizeClickListener = v -> {
        animateChatPanel(false);
    };
    /**
     * Resizes the chat panel as the soft keyboard appears and disappears, using rootLayout.delta
     * as the keyboard height. setChatHeight only acts while the chat is expanded.
     */
    private final SoftKeyboardHandledLinearLayout.OnSoftKeyboardVisibilityChangeListener softKeyboardListener = new SoftKeyboardHandledLinearLayout.OnSoftKeyboardVisibilityChangeListener() {
        int keyboardOffset = 0;

        @Override
        public void onSoftKeyboardHidden() {
            // keyboardOffset is reset here and subtracted in onSoftKeyboardShown. A positive delta
            // waits 200 ms before restoring chatMaxSize; a zero or negative delta restores it at
            // once.
            keyboardOffset = 0;
            if (rootLayout.delta > 0) {
                keyboardTimer = new NamedTimer("keyboard_timer");
                keyboardTimer.schedule(createKeyboardTimerTask(), 200);
            } else {
                setChatHeight(chatMaxSize);
            }
        }

        @Override
        public void onSoftKeyboardShown() {
            // A delta strictly between 100 and 200 counts as no keyboard. For example, 150 becomes
            // 0, so the panel keeps its full height.
            if (rootLayout.delta > 100 && rootLayout.delta < 200) {
                rootLayout.delta = 0;
            }

            // Only a delta above 300 has the offset removed; values from 200 to 300 pass through
            // unchanged.
            if (rootLayout.delta > 300) {
                rootLayout.delta = rootLayout.delta - keyboardOffset;
            }

            // New height is the smaller of the current panel height and chatMaxSize, minus the
            // keyboard. With both at 1000 and delta 600, the panel becomes 400 high.
            setChatHeight(Math.min(dragView.getHeight(), chatMaxSize) - rootLayout.delta);
        }
    };
    /**
     * Full height of the open chat panel in pixels, computed in onCreateView as screen height
     * minus the half-width video band, the navigation bar and the status bar.
     */
    int chatMaxSize = 0;
    /**
     * Instance-level twin of isChatMaximizedGlobal, changed only in animateChatMaximize. It makes
     * repeated expand or collapse requests return early.
     */
    boolean chatMaximized = false;
    /**
     * Drags the local preview around the sliding layout. When remote video is off or the chat is
     * expanded, the preview does not move: a lift toggles the controls and the gesture is passed
     * to handleChatSwipe.
     */
    private View.OnTouchListener dragTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent p_event) {
            // Returning true consumes the gesture in this branch, so views underneath never see
            // it.
            if (!avSession.isRemoteVideoOn() || isChatMaximizedGlobal) {
                if (p_event.getAction() == MotionEvent.ACTION_UP) {
                    Logger.info("VIDEO_CALL_SCREEN", "p_event.getAction()");
                    toggleControls(isChatMaximizedGlobal);
                }
                handleChatSwipe(p_event);
                return true;

            }
            // Only DOWN and MOVE are handled here; UP and other actions fall through and are
            // consumed without effect.
            switch (p_event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = p_event.getX();
                    touchStartY = (int) p_event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The delta is measured from the DOWN point, while dragStartX and dragStartY
                    // move with each accepted step.
                    dragDeltaX = p_event.getX() - touchStartX;
                    dragDeltaY = p_event.getY() - touchStartY;

                    targetX = dragStartX + dragDeltaX;
                    targetY = dragStartY + dragDeltaY;

                    // A move is accepted only if the whole preview stays strictly inside the
                    // sliding layout. For example, with dragStart at (40, 60) and a finger shift
                    // of (+30, -80), the target is (70, -20); it is rejected because y is not
                    // above 0, and dragStart keeps its old value.
                    if ((targetX > 0) && (targetY > 0) && (targetX + v.getWidth() < slidingLayout.getWidth()) && ((targetY + v.getHeight()) < slidingLayout.getHeight())) {
                        // The measured size is reused so the preview keeps its size while only its
                        // top-left margin changes.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(v.getMeasuredWidth(), v.getMeasuredHeight());

                        params.setMargins((int) targetX, (int) targetY, 0, 0);
                        v.setLayoutParams(params);

                        // Only accepted moves update the base position, so a rejected move leaves
                        // the preview at its last valid spot.
                        dragStartX = targetX;
                        dragStartY = targetY;
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Fixes the screen name and type and decides low-data mode before any view exists.
     */
    public VideoCallScreen() {

        super();
        setScreenName(logTag);
        setCurrentScreen(ScreenType.VIDEO_CALL);
        // Both low-bandwidth preferences default to false, so without stored values low-data mode
        // is off.
        boolean wifi = getPreferences().getBoolPref(AppConstants.lowBandwidthModeWiFiKey, false);
        boolean mobile = getPreferences().getBoolPref(AppConstants.lowBandwidthModeCellularKey, false);
        int curentConnectionType = NetUtils.getConnectionType();

        // The Wi-Fi preference applies when NetUtils reports connection type 1, and the cellular
        // preference when it reports 0 or 9. For example, with the cellular preference on and type
        // 0 the result is true, while the Wi-Fi preference on and type 0 gives false.
        boolean usageIsBundWidth = ((wifi && curentConnectionType == 1)
                || (mobile && curentConnectionType == 0)
                || (mobile && curentConnectionType == 9));

        // Shown later as the low-data banner in onCreateView and toggled around the chat panel in
        // animateChatPanel.
        lowDataEnabled = usageIsBundWidth;

        Logger.verbose(logTag, "usageIsBundWidth:   " + usageIsBundWidth);
    }

    /**
     * Brings the route UI back in line with the audio router on resume. Bluetooth is checked
     * first, then the headset path, then the speaker. If none of the three reports active, the UI
     * is left unchanged.
     */
    @Override
    public void restoreAudioRoute() {
        // Bluetooth wins even when a headset is plugged in, because it is tested first.
        if (ZangiEngine.getInstance().getAudioRouter().isBluetoothActive()) {
                setSpeakerIcon(R.drawable.bluetooth);
                bluetoothLayout.setVisibility(View.GONE);
                speakerOptions.setVisibility(View.INVISIBLE);
                headsetLayout.setVisibility(View.VISIBLE);
                speakerLayout.setVisibility(View.VISIBLE);
                if (avSession != null)
                    avSession.setMicrophoneMuted(false);
        } else if (ZangiEngine.getInstance().getAudioRouter().isAudioGoesByHeadset()) {
            // If the router still sends audio down the headset path but no headset is connected,
            // the UI falls back to the speaker and, with a session, forces the router to the
            // speaker as well.
            if (headsetConnected) {
                setSpeakerIcon(R.drawable.headset);
                bluetoothLayout.setVisibility(View.VISIBLE);
                speakerOptions.setVisibility(View.INVISIBLE);
                headsetLayout.setVisibility(View.GONE);
                speakerLayout.setVisibility(View.VISIBLE);
                if (avSession != null)
                    avSession.setMicrophoneMuted(false);
            } else {
                setSpeakerIcon(R.drawable.speaker);
                bluetoothLayout.setVisibility(View.VISIBLE);
                headsetLayout.setVisibility(View.VISIBLE);
                speakerLayout.setVisibility(View.GONE);
                if (avSession != null) {
                    avSession.setMicrophoneMuted(true);
                    ZangiEngine.getInstance().getAudioRouter().enableSpeaker();
                }
            }

        } else if (ZangiEngine.getInstance().getAudioRouter().isSpeakerOn()) {
                // The speaker route only updates the UI and mute flag; the router is already on
                // the speaker here.
                setSpeakerIcon(R.drawable.speaker);
                bluetoothLayout.setVisibility(View.VISIBLE);
                headsetLayout.setVisibility(View.VISIBLE);
                speakerLayout.setVisibility(View.GONE);
                if (avSession != null)
                    avSession.setMicrophoneMuted(true);
        }
    }

    /**
     * Menu counterpart of switchCameraClickListener, with the same branches: flip the camera when
     * video is on, otherwise start video and lay out the half-width preview.
     */
    private void toggleCamera() {
        if (avSession.isVideoOn()) {
            if (!avSession.isFrontCamera()) {
                freezeVideo(true);
            } else {
                freezeVideo(false);
            }
        } else {
            startStopVideo(true);
            positionLocalPreview(screenWidth / 2, screenWidth / 2);
            switchCameraView.setBackgroundResource(R.drawable.switch_camera);
            switchCameraView.bringToFront();
        }
    }

    /**
     * Starts the once-per-second title updater. It runs only with an established session and when
     * no task is already running, so repeated calls from AUDIO events or onCreateView do not stack
     * timers.
     */
    private void startCallTimer() {
        // The activity is captured once here and reused by every tick, so ticks keep posting to it
        // as long as the timer runs.
        Activity activity = VideoCallScreen.this.getActivity();
        if (avSession != null && callTimerTask == null && avSession.isCallEstablished()) {

            // A new timer is created on each start because the end paths cancel the previous one.
            callTimer = new NamedTimer("Timer In Call");
            callTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the timer thread; a null session makes the tick skip
                    // without touching the title.
                    if (avSession == null) {
                        return;
                    }
                    String timerStringValue = "";
                    // A local hold shows the hold text and greys out the controls, but only if
                    // call audio is active and they are not already disabled.
                    if (avSession.isLocalHeld()) {
                        timerStringValue = getString(R.string.call_on_hold);
                        activity.runOnUiThread(() -> {
                                    if (ZangiEngine.getInstance().getAudioRouter().isCallAudioActive() && !audioDisabled) {
                                        disableAudioWhileCall();
                                    }

                                }
                        );

                    } else if (avSession.isRemoteHeld()) {
                        // A remote hold only changes the title; the controls keep their current
                        // enabled state.
                        timerStringValue = getString(R.string.is_on_anoter_call_hold);
                    } else {
                        if (timerText != null) {
                            // Elapsed time is counted from the session's connect time, so a
                            // recreated screen shows the true call length rather than restarting
                            // at zero.
                            elapsedTime = SystemClock.elapsedRealtime() - avSession.getConnectTime();
                            // Formats mm:ss with uncapped minutes. For example, 125000 ms gives
                            // minutes 2 and seconds 125 − 120 = 5, shown as "02:05"; 3725000 ms
                            // shows as "62:05".
                            timerStringValue = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(elapsedTime),
                                    TimeUnit.MILLISECONDS.toSeconds(elapsedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime)));
                            activity.runOnUiThread(() -> {
                                if (audioDisabled) {
                                    enableAudioWhileCall();
                                }
                            });
                        }
                    }

                    // Every branch produces a title string; it is posted to the UI thread because
                    // the toolbar may only be touched there.
                    if (activity != null) {
                        String finalTimerStringValue2 = timerStringValue;
                        activity.runOnUiThread(() -> {
                                    if (finalTimerStringValue2 != null) {
                                        toolbar.setTitle(finalTimerStringValue2);
                                    }
                                }
                        );
                    }

                }
            };
            // First tick at delay 0, then every 1000 ms, so the title updates as soon as the timer
            // starts.
            callTimer.schedule(callTimerTask, 0, 1000);
        }
    }

    /**
     * Switches local video off or on. Turning it off while the remote side also has no video hands
     * the call back to the audio-only in-call screen of the hosting activity.
     */
    private void toggleVideo() {

        // Turning off also closes the route panel and resets the camera icon.
        if (avSession.isVideoOn()) {
            startStopVideo(false);

            hideSpeakerOptions();
            cameraButton.setImageResource(R.drawable.video_unselect);
            // With no video in either direction, the call is marked not-video. The microphone is
            // unmuted if speakerphone is on, and processInCall(true) asks the activity to switch
            // screens; the activity must implement ShowInCallProcessor or the cast throws.
            if (!avSession.isRemoteVideoOn()) {
                CallHelper.setVideoActive(false);
                if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
                    avSession.setMicrophoneMuted(false);
                }
                if (getActivity() != null) {
                    ((ShowInCallProcessor) getActivity()).processInCall(true);
                }
            }
        } else {
            // Turning on re-attaches the drag listener and selects the front camera through
            // freezeVideo(true).
            startStopVideo(true);
            localVideoLayout.setOnTouchListener(dragTouchListener);
            freezeVideo(true);
            cameraButton.setImageResource(R.drawable.video_select);
        }
    }

    private void setPreviewMarginBottomCenter() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenUtils.dpToPx(32), ScreenUtils.dpToPx(32));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(0, 0, 0, 10);
    }

    private void setPreviewMarginTopLeft() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenUtils.dpToPx(32), ScreenUtils.dpToPx(32));
        params.setMargins(20, 20, 0, 0);
    }

    /**
     * Re-lays out the preview on each DEVICE_WAS_ROTATED event. The registration is dropped by
     * EventBus.unregister(this) in onDestroy.
     */
    private void registerCameraRotationListener() {
        EventBus.INSTANCE.register(this, EventBus.EventType.DEVICE_WAS_ROTATED, event -> {
            updatePreviewLayout();
            // The null texture with size 0 by 0 only prompts the preview to recompute its own
            // transform for the new rotation.
            localVideoPreview.onSurfaceTextureSizeChanged(null, 0, 0);
        });
    }

    /**
     * Looks up the platform "status_bar_height" dimension by name. When the lookup returns 0,
     * meaning not found, the height stays 0.
     */
    public int getStatusBarHeight() {
        Resources resources = MainApplication.Companion.getContext().getResources();
        int statusHeight = 0;
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusHeight = resources.getDimensionPixelSize(resourceId);
        }
        return statusHeight;
    }

    /**
     * Clears the bluetooth flag. If the router still reports bluetooth active, it switches both
     * the UI and, with a session, the router to the speaker, which is the same fallback as a lost
     * headset.
     */
    @Override
    public void onAudioRouteReset() {
        bluetoothConnected = false;
        if (ZangiEngine.getInstance().getAudioRouter().isBluetoothActive()) {

            setSpeakerIcon(R.drawable.speaker);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            if (avSession != null) {
                avSession.setMicrophoneMuted(true);
                ZangiEngine.getInstance().getAudioRouter().enableSpeaker();
            }

        }
    }

    /**
     * Subscribes to the bluetooth monitor, headset monitor and UI event notifier, seeds the two
     * connection flags, and registers the show-chat receiver. onDetach undoes each of these, and
     * unregisterReceiver throws if the receiver was never registered.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ZangiEngine.getInstance().getAudioRouter().getBluetoothMonitor().addListener(this);
        ZangiEngine.getInstance().getAudioRouter().getHeadsetMonitor().addListener(this);
        ZangiEngine.getInstance().getAudioRouter().getUIEventNotifier().addListener(this);
        // Seeded before any callback arrives, so toggleSpeakerOptions is correct even if no
        // connect event fires during this screen's life.
        bluetoothConnected = ZangiEngine.getInstance().getAudioRouter().getBluetoothMonitor().isConnected();
        headsetConnected = ZangiEngine.getInstance().getAudioRouter().getHeadsetMonitor().isConnected();
        // Listens for the broadcast action that asks to show a chat over the call.
        getActivity().registerReceiver(showChatReceiver, new IntentFilter(AppConstants.showChatInVideoCallAction));
        Logger.info(logTag, "!!!!!onAttach");
    }

    /**
     * Shows the underline only in portrait, then re-tunes video quality and re-lays out the
     * preview. Nothing happens without a session.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (avSession != null) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();
            // Height greater than width counts as portrait; equal sizes hide the underline.
            if (display.getHeight() > display.getWidth()) {
                underlineView.setVisibility(View.VISIBLE);
            } else {
                underlineView.setVisibility(View.GONE);
            }

            // Every rotation value, including the default, takes the same two steps.
            switch (rotation) {
                case Surface.ROTATION_90:
                    avSession.adjustVideoQuality(true);
                    updatePreviewLayout();
                    break;

                case Surface.ROTATION_180:
                    avSession.adjustVideoQuality(true);
                    updatePreviewLayout();
                    break;

                case Surface.ROTATION_270:
                    avSession.adjustVideoQuality(true);
                    updatePreviewLayout();
                    break;
                default:
                    avSession.adjustVideoQuality(true);
                    updatePreviewLayout();
                    break;
            }
        }

        // The superclass is called last, after the layout has been adjusted.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Registers for statistics callbacks, removed again in onDestroy. The options-menu flag makes
     * the framework call onCreateOptionsMenu for the toolbar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZangiWrapper.addStatisticListener(this);
        setHasOptionsMenu(true);
    }

    /**
     * The two item references stay null until this runs, which is why setSpeakerIcon,
     * setCameraIcon and setCameraButtonVisibleState null-check them.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.video_call_menu, menu);
        switchCameraItem = menu.findItem(R.id.switch_camera_button);
        speakerMenuItem = menu.findItem(R.id.speaker_button);
        // Reapplies icons chosen earlier, such as a route restored in onResume, to the newly
        // inflated items.
        setSpeakerIcon(currentAudioIcon);
        setCameraIcon(currentCameraIcon);
        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Builds the whole screen: it inflates and binds the views, wires the listeners, applies the
     * initial camera and microphone state, and starts either the answering wait or the call timer.
     * With no current session the activity is finished.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(logTag, "!!!!!onCreateView");
        // Published early so other code can reach this screen while the view is still being built.
        instanceRef = new WeakReference<VideoCallScreen>(this);
        // FLAG_KEEP_SCREEN_ON keeps the display awake for the window while the call screen is
        // shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The root is the keyboard-aware layout whose delta field softKeyboardListener reads.
        rootLayout = (SoftKeyboardHandledLinearLayout) inflater.inflate(R.layout.view_call_incall_video, container, false);
        Bundle extras = new Bundle();
        extras.putBoolean("ankap", true);
        toolbar = (Toolbar) rootLayout.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (!rootLayout.getKeepScreenOn()) {
            rootLayout.setKeepScreenOn(true);
        }
        // A null session is handled further down by finishing the activity; the code in between
        // does not touch the session.
        avSession = AVSession.getCurrentSession();
        screenHeight = getPreferences().getScreenHeight();
        screenWidth = getPreferences().getScreenWidth();

        // Worked example: screenHeight 1920 and screenWidth 1080 with no navigation bar and a 72
        // px status bar give 1920 − 540 − 0 − 72 = 1308. The 540 is the video band kept above the
        // open chat.
        chatMaxSize = screenHeight - (screenWidth / 2) - getNavigationBarHeight(MainApplication.Companion.getContext(), 1) - getStatusBarHeight();
        rootLayout.setOnSoftKeyboardVisibilityChangeListener(softKeyboardListener);
        dragView = (RelativeLayout) rootLayout.findViewById(R.id.dragView);
        frameLayout = (FrameLayout) rootLayout.findViewById(R.id.frame_layout);
        remoteAbsLayout = (AbsoluteLayout) rootLayout.findViewById(R.id.remote_abs_layout);
        slidingLayout = (RelativeLayout) rootLayout.findViewById(R.id.sliding_layout);

        localVideoLayout = (RelativeLayout) rootLayout.findViewById(R.id.local_video_relative_layout);
        // Needs rootLayout already inflated, since it finds the poor-connection views inside it.
        bindPoorConnectionViews();
        toggleCameraView = (ImageView) rootLayout.findViewById(R.id.toggle_camera_image_view);
        verticalDivider = (View) rootLayout.findViewById(R.id.video_vertical_divider_line);

        switchCameraView = (ImageView) rootLayout.findViewById(R.id.turn_on_camera_in_swipe);
        maximizeView = (ImageView) rootLayout.findViewById(R.id.maximize_view);
        underlineView = (ImageView) rootLayout.findViewById(R.id.video_call_underline);

        // A new view starts the preview drag from the top-left corner.
        dragStartX = 0;
        dragStartY = 0;

        optionsLayout = (LinearLayout) rootLayout.findViewById(R.id.layout_options);
        lowDataText = (TextView) rootLayout.findViewById(R.id.low_data_tv);
        TextView lowDataBubble = (TextView) rootLayout.findViewById(R.id.low_data_bubble);

        // Tapping the low-data label shows or hides its explanation bubble.
        lowDataText.setOnClickListener((view) -> {
            if (lowDataBubble.getVisibility() == View.VISIBLE) {
                lowDataBubble.setVisibility(View.GONE);
            } else {
                lowDataBubble.setVisibility(View.VISIBLE);
            }
        });

        optionsNestedLayout = (LinearLayout) rootLayout.findViewById(R.id.layout_options_nested);
        lowDataInfoLayout = (LinearLayout) rootLayout.findViewById(R.id.layout_low_data_info);

        // The banner is only ever made visible here; animateChatPanel later hides it while the
        // chat is open.
        if (lowDataEnabled) {
            lowDataInfoLayout.setVisibility(View.VISIBLE);
        }

        frameLayout = (FrameLayout) rootLayout.findViewById(R.id.frame_layout);
        timerText = (TextView) rootLayout.findViewById(R.id.timer_text_view);
        cameraButton = (ImageView) rootLayout.findViewById(R.id.choose_camera_button);
        speakerOptions = (RelativeLayout) rootLayout.findViewById(R.id.speaker_options);
        speakerOptView = (ImageView) rootLayout.findViewById(R.id.speaker_opt);
        endCallButton = (LinearLayout) rootLayout.findViewById(R.id.end_call_button);
        microphoneButton = (ImageView) rootLayout.findViewById(R.id.microphone_button);
        localVideoPreview = (MyProxyVideoProducerPreview) rootLayout.findViewById(R.id.view_call_incall_video_FrameLayout_local_video);
        remoteVideoRenderer = (NativeGL20RendererYUV) rootLayout.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);
        remoteFrameLayout = (FrameLayout) rootLayout.findViewById(R.id.remote_frame_layout);

        bluetoothLayout = (RelativeLayout) rootLayout.findViewById(R.id.bluetooth_layout);
        headsetLayout = (RelativeLayout) rootLayout.findViewById(R.id.headset_layout);
        headsetOptView = (ImageView) rootLayout.findViewById(R.id.headset_opt);
        bluetoothIcon = (ImageView) rootLayout.findViewById(R.id.bluetooth_tm);
        speakerLayout = (RelativeLayout) rootLayout.findViewById(R.id.speaker_layout);
        selectedImageView = (ImageView) rootLayout.findViewById(R.id.selected_img);
        RelativeLayout videoSettingsLayout = (RelativeLayout) rootLayout.findViewById(R.id.video_settings_layout);
        bcText = (TextView) rootLayout.findViewById(R.id.bc_count);
        p2pText = (TextView) rootLayout.findViewById(R.id.p2p_count);
        videoP2pText = (TextView) rootLayout.findViewById(R.id.video_p2p_count);
        // The P2P counters are shown only in testing mode, preloaded with stored values or "_"
        // when none are stored.
        if (AppConstants.isTestingMode) {
            p2pText.setVisibility(View.VISIBLE);
            videoP2pText.setVisibility(View.VISIBLE);
            videoP2pText.setText(getPreferences().getStringPrefDefault("updateP2PStatistic_video", "_"));
            p2pText.setText(getPreferences().getStringPrefDefault("updateP2PStatistic", "_"));
        } else {
            p2pText.setVisibility(View.GONE);
            videoP2pText.setVisibility(View.GONE);
        }

        rxText = (TextView) rootLayout.findViewById(R.id.rx_text_view);
        txText = (TextView) rootLayout.findViewById(R.id.tx_text_view);
        avText = (TextView) rootLayout.findViewById(R.id.av_text_view);

        cameraButton.setOnClickListener(cameraClickListener);
        endCallButton.setOnClickListener(endCallClickListener);
        microphoneButton.setOnClickListener(micClickListener);
        bluetoothLayout.setOnClickListener(bluetoothClickListener);
        headsetLayout.setOnClickListener(headsetClickListener);
        speakerLayout.setOnClickListener(speakerClickListener);
        localVideoLayout.setOnTouchListener(dragTouchListener);
        // The statistics panel follows the same testing-mode switch.
        if (AppConstants.isTestingMode) {
            videoSettingsLayout.setVisibility(View.VISIBLE);
        } else {
            videoSettingsLayout.setVisibility(View.GONE);
        }

        // A true flag in the activity arguments starts sharing local video right away. The icon
        // shows selected only if camera permission is already held.
        boolean turnOnLocalVideoSharingToRemoteUser = getActivityArgs2().getBoolean(AppConstants.turnOnLocalVideoAction, false);

        if (turnOnLocalVideoSharingToRemoteUser) {
            startStopVideo(true);
            if (hasCameraPermission()) {
                cameraButton.setImageResource(R.drawable.video_select);
            } else {
                cameraButton.setImageResource(R.drawable.video_unselect);
            }
        } else {
            cameraButton.setImageResource(R.drawable.video_unselect);
        }
        // Returns false so the renderer's own touch handling still runs after the controls toggle.
        remoteVideoRenderer.setOnTouchListener((View v, MotionEvent event) -> {
                    Logger.info("VIDEO_CALL_SCREEN", "mViewRemoteVideoPreview");
                    toggleControls(isChatMaximizedGlobal);
                    return false;
                }
        );

        rootLayout.setKeepScreenOn(true);

        screenVisible = true;
        // Touches on the video area feed the chat swipe detector and are always consumed.
        frameLayout.setOnTouchListener((v, event) -> {
            handleChatSwipe(event);
            return true;
        });
        switchCameraView.setOnClickListener(switchCameraClickListener);
        maximizeView.setOnClickListener(maximizeClickListener);
        // Shows the last stored bc value, or 6 when none is stored; updateBCStatistic keeps it
        // current.
        bcText.setText(String.format("bc: %d", getPreferences().getIntPref("BC_COUNT", 6)));
        // Attaches the remote renderer unless either side holds the call.
        setupRemoteRenderer(true);
        // One-shot hook: when the preview first becomes available it is laid out for the current
        // chat state, then the hook clears itself.
        localVideoPreview.prevAvail = () -> {
            if (localVideoPreview != null) {
                if (isChatMaximizedGlobal) {
                    positionLocalPreview(screenWidth / 2, screenWidth / 2);
                } else {
                    updatePreviewLayout();
                }

                localVideoPreview.prevAvail = null;
            }
        };

        // The sensor controller is re-enabled on entry; only the expanded chat turns it off.
        Engine.getInstance().getSensorController().setEnabled(true);
        setCameraIcon(R.drawable.switch_camera);

        // If audio has not started, a 1500 ms one-shot puts "answering" in the title and the AUDIO
        // event later starts the timer; otherwise the timer starts now.
        if (avSession != null) {
            if (!avSession.isAudioStarted()) {
                audioWaitingTimer = new NamedTimer("Audio Waiting Timer");
                audioWaitingTask = createAnsweringTimerTask();
                audioWaitingTimer.schedule(audioWaitingTask, 1500);
            } else {
                startCallTimer();
            }
            // A pending mute request sets the producer flag and shows the selected microphone
            // icon. The isMuted check right after then decides the final state.
            if (avSession != null && avSession.isMuteRequested()) {
                avSession.setAudioProducerEnabled(true);
                microphoneButton.setImageResource(R.drawable.mic_select);
            }
            // Muted sessions get the producer flag true with mic_select, and unmuted ones get
            // false with mic_video, matching the icon pairs in toggleMicrophone.
            if (avSession != null) {
                if (avSession.isMuted()) {
                    avSession.setAudioProducerEnabled(true);
                    microphoneButton.setImageResource(R.drawable.mic_select);
                } else {
                    avSession.setAudioProducerEnabled(false);
                    microphoneButton.setImageResource(R.drawable.mic_video);
                }
            } else {
                getActivity().finish();
            }
            // Normalizes the remote number so the chat panel knows which conversation to open.
            startConversationWith(avSession.getRemoteNumber());
        } else {
            // No session means there is no call to show, so the activity closes.
            getActivity().finish();
        }
        // Registered last, after the preview view exists.
        registerCameraRotationListener();
        return rootLayout;
    }

    /**
     * Stops local capture and releases the statistics and event-bus registrations made in onCreate
     * and registerCameraRotationListener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (avSession != null) {
            // The microphone is unmuted when speakerphone is on, matching what toggleVideo and
            // handleVisibility do when video stops.
            avSession.stopVideoCapture();
            if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
                avSession.setMicrophoneMuted(false);
            }
        }

        // Only the instance that owns the handle clears it and the global chat flag.
        if (instanceRef != null && instanceRef.get() == this) {
            isChatMaximizedGlobal = false;
            instanceRef = null;

        }
        hideSoftInput(rootLayout);
        Logger.info(logTag, "!!!!!onDestroy");
        ZangiWrapper.removeStatisticListener(this);
        EventBus.INSTANCE.unregister(this);
    }

    /**
     * Tears down what onAttach and onCreateView set up: timers, audio monitors, the receiver and
     * the embedded conversation fragment. It also leaves the activity in portrait and marks the
     * call as not-video.
     */
    @Override
    public void onDetach() {
        hideSoftInput(rootLayout);
        Logger.info(logTag, "!!!!!onDetach");
        CallingFragmentActivity.chatScreenButtonsState = false;
        // Cancelling the call timer stops further title updates once the fragment is gone.
        if (callTimer != null) {
            callTimer.cancel();
        }
        if (keyboardTimer != null) {
            keyboardTimer.cancel();
            keyboardTimer = null;
        }
        screenVisible = false;
        if (avSession != null) {
            avSession.stopVideoCapture();
            if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
                avSession.setMicrophoneMuted(false);
            }
        }
        // The portrait request is released again by onResume or by collapsing the chat.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ZangiEngine.getInstance().getAudioRouter().getBluetoothMonitor().removeListener(this);
        ZangiEngine.getInstance().getAudioRouter().getHeadsetMonitor().removeListener(this);
        ZangiEngine.getInstance().getAudioRouter().getUIEventNotifier().removeListener(this);
        // Pairs with the registration in onAttach.
        getActivity().unregisterReceiver(showChatReceiver);
        hideSoftInput(rootLayout);
        CallHelper.setVideoActive(false);
        isChatMaximizedGlobal = false;
        Engine.getInstance().getSensorController().setEnabled(true);

        // The chat fragment is removed only if it belongs to this activity. A failing commit is
        // just logged, and the stored reference is cleared either way.
        if (ChatScreenManager.INSTANCE.getConversationScreenRef() != null && ChatScreenManager.INSTANCE.getConversationScreenRef().get() != null && getActivity() == ((Fragment) ChatScreenManager.INSTANCE.getConversationScreenRef().get()).getActivity()) {
            try {

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove((Fragment) ChatScreenManager.INSTANCE.getConversationScreenRef().get());
                transaction.commit();
            } catch (Exception e) {
                Logger.error(logTag, "error -> " + e);
            }
            ChatScreenManager.INSTANCE.setConversationScreenRef(null);
        }
        // The superclass call comes last, after getActivity() has been used above.
        super.onDetach();
    }

    /**
     * The toolbar's home button toggles the chat panel; the speaker and switch-camera items open
     * the route panel and flip the camera.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.speaker_button:
                toggleSpeakerOptions();
                break;
            case R.id.switch_camera_button:
                toggleCamera();
                break;
            // Home is the last case, so leaving out a break does not fall into another branch.
            case android.R.id.home:
                onSendMessageClick();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records video state and pauses video through handleVisibility(1) before storing the connect
     * time, then stops the controls auto-hide.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Must run while avSession still reflects whether video is on, since that is what gets
        // stored for the resume.
        handleVisibility(1);
        if (avSession != null && avSession.isCallEstablished()) {
            // Keeps the connected call's start time under TIMER_VALUE while the screen is away.
            ZangiEngine.getInstance().getStorageService().putLong("TIMER_VALUE", avSession.getConnectTime(), true);
        }

        // The timer is cancelled but kept, so a later toggleControls replaces it.
        if (hideTimer != null) {
            hideTimer.cancel();
        }
    }


    /**
     * The switch-camera item is visible only while local video is on. It assumes
     * onCreateOptionsMenu has already set the item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (avSession != null && avSession.isVideoOn()) {
            switchCameraItem.setVisible(true);
        } else {
            switchCameraItem.setVisible(false);
        }
    }

    /**
     * Restores video and audio-route state on return, releases a forced portrait lock and re-tunes
     * video quality for the current rotation. The activity closes when no session exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        handleVisibility(0);
        Logger.info(logTag, "!!!!!onResume");
        // Releases a portrait lock left by onDetach or by expanding the chat, so the system can
        // choose the orientation again.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        getActivityArgs2().putInt(AppConstants.callScreenAction, 3);
        // Runs before any later route callback, so the UI starts from the router's real state.
        restoreAudioRoute();
        // Dismisses whatever screen the holder tracks so it does not cover the call.
        if (ActiveScreenHolder.getCurrent() != null)
            ActiveScreenHolder.getCurrent().dismiss();

        if (avSession != null) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();
            // Only rotations 0, 90 and 270 retune quality; rotation 180 leaves it as it is.
            if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {
                if (rotation == Surface.ROTATION_270) {
                    avSession.adjustVideoQuality(true);
                }
                if (rotation == Surface.ROTATION_0) {
                    avSession.adjustVideoQuality(true);
                }
                if (rotation == Surface.ROTATION_90) {
                    avSession.adjustVideoQuality(true);
                }
            }

        } else {
            // Without a session there is nothing to resume.
            getActivity().finish();
        }

    }

    /**
     * If video was already on when the view was created, this restarts the preview and ends on the
     * front camera.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.info(logTag, "!!!!!onViewCreated");
        Logger.info("video CALL SCREEN", "!!!!!onViewCreated");

        // The camera icon turns selected only with camera permission; without it the icon keeps
        // whatever onCreateView set.
        if (avSession != null && avSession.isVideoOn()) {
            startStopVideo(true);
            // freezeVideo(true) selects the front camera, so only the back-camera case needs
            // switching.
            if (avSession.isFrontCamera()) {
                if (hasCameraPermission()) {
                    cameraButton.setImageResource(R.drawable.video_select);
                }
            } else {
                freezeVideo(true);
                if (hasCameraPermission()) {
                    cameraButton.setImageResource(R.drawable.video_select);
                }
            }
        }
    }

    /**
     * Applies a video event string from the engine. Any non-null event hides the poor-connection
     * overlay and re-lays out the preview for the current chat state.
     */
    @Override
    public void processVideoCall(String event) {
        if (event != null) {
            poorConnectionLayout.setVisibility(View.GONE);
            if (event.equals("1")) {
                remoteVideoRenderer.setBackgroundResource(0);
            }
            // A "0" event paints the remote area black only while the chat is expanded; otherwise
            // only the preview layout changes.
            if (event.equals("0")) {
                if (isChatMaximizedGlobal) {
                    remoteVideoRenderer.setBackgroundColor(Color.BLACK);
                }
            }
            // The expanded chat uses the fixed half-width square; otherwise the full
            // rotation-aware layout is used.
            if (isChatMaximizedGlobal) {
                positionLocalPreview(screenWidth / 2, screenWidth / 2);
            } else {
                updatePreviewLayout();
            }
        }
    }

    /**
     * Shows or hides the connection overlay for a state string. "0" and "3" show different texts,
     * and "3" also raises the overlay above other views. Any other value hides it.
     */
    @Override
    public void processVideoCallConnection(String event) {

        // Without a context there are no resources for the text, so the event is dropped.
        if (event != null && getContext() != null && getContext().getResources() != null) {
            if (event.equals("0")) {
                poorConnectionLayout.setVisibility(View.VISIBLE);
                poorConnectionText.setText(getContext().getResources().getString(R.string.poor_connection));
            } else if (event.equals("3")) {
                // Bringing the overlay to the front keeps the paused text above the video views.
                poorConnectionLayout.setVisibility(View.VISIBLE);
                poorConnectionText.setText(getContext().getResources().getString(R.string.video_paused));
                poorConnectionLayout.bringToFront();
            } else {
                poorConnectionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives bc statistics off the UI thread and posts the display update. For example, bc 5, n
     * 12345 and m 999 show as "bc: 5, 12, 0", because integer division drops the remainders.
     */
    @Override
    public void updateBCStatistic(int bc, int n, int m) {
        Logger.info("statisticsBCHandler", "ScreenVideoCall");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {

                        if (AppConstants.isTestingMode) {
                            // Outside testing mode the label is hidden rather than updated.
                            bcText.setText(String.format("bc: %d, %d, %d", bc, n / 1000, m / 1000));
                        } else {
                            bcText.setVisibility(View.GONE);
                        }

                    }
            );

        }
        // Stored even when no activity is attached, so the next onCreateView shows the latest
        // value.
        getPreferences().setIntPref("BC_COUNT", bc, true);
    }

    /**
     * Routes a P2P statistic string to the video or audio label, in testing mode only.
     */
    @Override
    public void updateP2PStatistic(String param, boolean video) {
        Logger.info("updateP2PStatistic", "ScreenVideoCall_ " + param);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                        if (AppConstants.isTestingMode) {
                            // The video flag chooses which of the two labels changes.
                            if (video) {
                                videoP2pText.setText(param);
                            } else {
                                p2pText.setText(param);
                            }
                        }

                    }
            );
        }
    }

    /**
     * Shows the rx, tx and av figures in testing mode. For example, n = 1.5 with b = 3 prints
     * "1.50" and "[3]", since doubles are formatted with two decimals.
     */
    @Override
    public void updateStatistic(final int av, final int tx, final double n, final double t, final double r, final int b, final int i) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (AppConstants.isTestingMode) {
                        rxText.setText(String.format("rx: %d", av));
                        txText.setText(String.format("tx: %d", tx));
                        // Doubles use %.2f and ints use %d; swapping a parameter's type would make
                        // String.format throw.
                        avText.setText(String.format("av: %.2f, %.2f, %.2f [%d]{%d}", n, t, r, b, i));
                    }

                }
            });
        }
    }

    /**
     * Marks bluetooth available but changes the route UI only when the router already reports
     * bluetooth active. It calls the session without a null check.
     */
    @Override
    public void onBluetoothAvailable() {
        bluetoothConnected = true;
        // A merely available device leaves the current route alone until it becomes active.
        if (ZangiEngine.getInstance().getAudioRouter().isBluetoothActive()) {
            setSpeakerIcon(R.drawable.bluetooth);
            bluetoothLayout.setVisibility(View.GONE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
            avSession.setMicrophoneMuted(false);
        }
    }

    /**
     * Attaches the remote video renderer to the session when asked to make it visible and a
     * renderer view exists.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setupRemoteRenderer(boolean visible) {
        if (remoteVideoRenderer != null && visible) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point screenSize = new Point();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                display.getSize(screenSize);
            }

            // A held call, on either side, leaves the renderer detached.
            if (avSession != null && !avSession.isRemoteHeld() && !avSession.isLocalHeld()) {
                avSession.attachRenderer(MainApplication.Companion.getContext(), remoteVideoRenderer);
            }
        }
    }

    /**
     * Turns local video on or off. A null session finishes the activity, since nothing can be
     * shown without it.
     */
    private void startStopVideo(boolean on) {
        Logger.debug(logTag, "startStopVideo =" + on);

        if (avSession == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }
        Logger.debug(logTag, "isRemoteHeld =" + avSession.isRemoteHeld());
        // Video stays off while the remote side holds. For example, on = true with a remote hold
        // still calls setVideoOn(false).
        avSession.setVideoOn(on && !avSession.isRemoteHeld());
        // The preview view follows the requested state rather than the session's final video flag.
        setCameraButtonVisibleState(on);
    }

    /**
     * Only sets the session's front-camera flag; true selects the front camera.
     */
    private void freezeVideo(boolean freeze) {
        avSession.setFrontCamera(freeze);
    }

    /**
     * Shows or hides overlay controls. The argument is the chat-expanded flag. With the chat
     * closed it toggles the bottom options bar and toolbar; with the chat open it hides that bar
     * and toggles the small timer, maximize and switch-camera overlay instead.
     */
    private void toggleControls(boolean isVideoSurfaceVisible) {
        // With the chat closed, the maximize and switch-camera icons never appear.
        if (!isVideoSurfaceVisible) {
            maximizeView.setVisibility(View.GONE);
            switchCameraView.setVisibility(View.GONE);
            if (optionsNestedLayout.isShown()) {
                timerText.setVisibility(View.GONE);
                hideSpeakerOptions();
                if (hideTimer != null) {
                    hideTimer.cancel();
                    hideTimer = null;
                }
                optionsNestedLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                speakerOptions.setVisibility(View.GONE);

            } else {
                timerText.setVisibility(View.VISIBLE);
                optionsNestedLayout.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                // The bar slides up from 200 px below over 100 ms, and is then hidden again after
                // 12000 ms unless tapped first.
                Animation animation = new TranslateAnimation(0, 0, 200, 0);
                animation.setDuration(100);
                optionsLayout.startAnimation(animation);
                // Each show assigns a new timer, replacing the reference held in hideTimer.
                hideTimer = new NamedTimer("Video call Timer");
                hideTimer.schedule(createHideControlsTimerTask(), 12000);
            }
        } else {

            // The options bar is never shown while the chat is expanded, so it is hidden first if
            // still up.
            if (optionsNestedLayout.isShown()) {
                hideSpeakerOptions();
                timerText.setVisibility(View.GONE);

                if (hideTimer != null) {
                    hideTimer.cancel();
                    hideTimer = null;
                }
                optionsNestedLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                speakerOptions.setVisibility(View.GONE);

            }


            // The maximize icon's visibility acts as the toggle state for the expanded-chat
            // overlay.
            if (maximizeView.isShown()) {
                if (hideTimer != null) {
                    hideTimer.cancel();
                    hideTimer = null;
                }
                timerText.setVisibility(View.GONE);
                maximizeView.setVisibility(View.GONE);
                switchCameraView.setVisibility(View.GONE);
            } else {
                timerText.setVisibility(View.VISIBLE);
                maximizeView.setVisibility(View.VISIBLE);
                switchCameraView.setVisibility(View.VISIBLE);
                hideTimer = new NamedTimer("Video call Timer");
                hideTimer.schedule(createHideViewsTimerTask(), 12000);
            }
        }
    }

    // state 0: screen resumed, state 1: screen paused
    private void handleVisibility(int state) {
        // Any state other than 0 or 1 is ignored.
        switch (state) {
            case 0:
                // A missing entry means this session never paused with video on, so nothing is
                // restarted.
                if (videoStateMap.get(AVSession.currentSessionId) != null && videoStateMap.get(AVSession.currentSessionId)) {
                    setVideoPaused(false);
                    if (chatMaximized)
                        positionLocalPreview(screenWidth / 2, screenWidth / 2);
                    localVideoLayout.setOnTouchListener(dragTouchListener);
                    freezeVideo(true);
                    cameraButton.setImageResource(R.drawable.video_select);
                }
                break;
            // Records whether video was on before pausing it; without a session the entry is
            // false.
            case 1:
                // The key is the static current session id, so a new call starts with no entry.
                videoStateMap.put(AVSession.currentSessionId, avSession != null && avSession.isVideoOn());
                setVideoPaused(true);
                // With local video on but no remote video, leaving the screen also marks the call
                // as not-video and asks the activity to show the audio-only screen.
                if (avSession != null && avSession.isVideoOn() && !avSession.isRemoteVideoOn()) {
                    CallHelper.setVideoActive(false);
                    if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
                        avSession.setMicrophoneMuted(false);
                    }
                    if (getActivity() != null) {
                        ((ShowInCallProcessor) getActivity()).processInCall(true);
                    }
                }
                break;
        }
    }

    /**
     * Resizes the chat panel, but only while the chat is expanded and the height actually changes,
     * which avoids a needless relayout on each keyboard event.
     */
    private void setChatHeight(int h) {
        if (dragView.getHeight() != h && isChatMaximizedGlobal) {
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
            p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dragView.setLayoutParams(p);
        }
    }

    /**
     * Puts the route icon on the menu item, when it exists, and highlights the matching route in
     * the options panel. Any other resource leaves the highlight unchanged but is still
     * remembered.
     */
    private void setSpeakerIcon(int img) {
        if (speakerMenuItem != null) {
            speakerMenuItem.setIcon(img);
        }
        // Switching on drawable ids works because resource ids in the app module are constants.
        switch (img) {
            case R.drawable.headset:
                selectedImageView.setBackgroundResource(R.drawable.headset_video_choose);
                break;
            case R.drawable.bluetooth:
                selectedImageView.setBackgroundResource(R.drawable.bluetooth_video_choose);
                break;
            case R.drawable.speaker:
                selectedImageView.setBackgroundResource(R.drawable.speaker_video_choose);
                break;
        }
        // Remembered for onCreateOptionsMenu to reapply.
        currentAudioIcon = img;
    }

    /**
     * Puts the icon on the switch-camera item when it exists, and remembers it for the menu.
     */
    private void setCameraIcon(int img) {
        if (switchCameraItem != null) {
            switchCameraItem.setIcon(img);
        }
        currentCameraIcon = img;
    }

    /**
     * Opens or closes the route panel. Before opening, rows for disconnected headset or bluetooth
     * devices are dimmed and disabled, so only usable routes can be tapped.
     */
    private void toggleSpeakerOptions() {

        // isShown also requires the parents to be visible, so a panel inside a hidden bar counts
        // as closed and is reopened.
        if (speakerOptions.isShown()) {
            speakerOptions.setVisibility(View.GONE);
        } else {
            if (headsetConnected) {
                headsetOptView.getBackground().setAlpha(250);
                headsetLayout.setEnabled(true);
            } else {
                // Alpha 125 out of 255 dims the icon to roughly half opacity, against 250 for an
                // enabled row.
                headsetOptView.getBackground().setAlpha(125);
                headsetLayout.setEnabled(false);
            }
            if (bluetoothConnected) {
                bluetoothIcon.getBackground().setAlpha(250);
                bluetoothLayout.setEnabled(true);
            } else {
                bluetoothIcon.getBackground().setAlpha(125);
                bluetoothLayout.setEnabled(false);
            }
            speakerOptions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A newly connected headset takes the route at once through enableEarpiece, with the
     * microphone unmuted. It calls the session without a null check.
     */
    @Override
    public void onHeadsetConnected() {
        headsetConnected = true;
        // The router switch comes before the UI update, so the icon matches the new route.
        ZangiEngine.getInstance().getAudioRouter().enableEarpiece();
        setSpeakerIcon(R.drawable.headset);
        avSession.setMicrophoneMuted(false);
        bluetoothLayout.setVisibility(View.VISIBLE);
        speakerOptions.setVisibility(View.INVISIBLE);
        headsetLayout.setVisibility(View.GONE);
        speakerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * When the headset goes away while audio was using it, both the UI and, with a session, the
     * router fall back to the speaker; other routes are left alone.
     */
    @Override
    public void onHeadsetDisconnected() {
        headsetConnected = false;
        // The router's headset-path flag is checked, not the connection flag just cleared, so
        // bluetooth audio is not disturbed.
        if (ZangiEngine.getInstance().getAudioRouter().isAudioGoesByHeadset()) {
            setSpeakerIcon(R.drawable.speaker);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            if (avSession != null) {
                avSession.setMicrophoneMuted(true);
                ZangiEngine.getInstance().getAudioRouter().enableSpeaker();
            }
        }
    }

    @Override
    public void onRouteChangeFailed() {

    }

    @Override
    public void onAudioDevicesChanged() {

    }

    @Override
    public void onRouteRestored() {

    }

    @Override
    public void onAudioFocusLost() {

    }

    /**
     * Reacts to a video state string from the VIDEO_ON event. Every state goes to
     * processVideoCallConnection, so "0" shows the poor-connection text at once and its remote-off
     * handling follows 1000 ms later.
     */
    public void onVideoStateChanged(String p_state) {
        // A new timer is created for each "0", and the task cancels its own timer when done.
        if (p_state.equals("0")) {
            videoOffTimer = new NamedTimer("Video off tomer");
            videoOffTimer.schedule(createVideoOffTimerTask(), 1000);
        }
        // Applies the overlay for every state, including "0".
        processVideoCallConnection(p_state);

    }

    @Override
    public void onAudioFocusGained() {

    }

    /**
     * Switches the layout between full-screen video and the expanded chat. It locks portrait and
     * turns off the sensor controller while the chat is up. Repeating the current state returns at
     * once.
     */
    private void animateChatMaximize(boolean maximize) {
        // The early return lets animateChatPanel call this both before and after its animation
        // without doing the work twice.
        if (chatMaximized == maximize) {
            return;
        }

        // For example, with screenWidth 1080 the video shrinks to a 1080 × 540 band and the local
        // preview to a 540 × 540 square beside the remote view.
        if (maximize) {
            frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
            positionLocalPreview(screenWidth / 2, screenWidth / 2);
            // Portrait is forced because the panel layout assumes a tall screen; collapsing
            // releases it.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            underlineView.setVisibility(View.GONE);
            chatMaximized = true;
            isChatMaximizedGlobal = true;
            // Disabled while the chat is up and re-enabled on collapse, in onDetach and on entry
            // in onCreateView.
            Engine.getInstance().getSensorController().setEnabled(false);
            // Black backgrounds fill the band when either side has no video, so the chat's edge
            // stays clear.
            if (!avSession.isRemoteVideoOn()) {
                remoteVideoRenderer.setBackgroundColor(Color.BLACK);
            }

            if (!avSession.isVideoOn()) {
                localVideoLayout.setVisibility(View.VISIBLE);
                localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth / 2, screenWidth / 2));
                localVideoLayout.setBackgroundColor(Color.BLACK);
            }
            Logger.info("VIDEO_CALL_SCREEN", "START ANIMATION");
            toggleControls(isChatMaximizedGlobal);
            // Opening the chat marks the current conversation read and clears its notifications.
            getConversationService().setUnreadMessageCount(0, ChatScreenManager.INSTANCE.getCurrentConversation());
            MessageServiceImpl.instance.clearNotifications(currentChatJid());

        } else {
            // Collapse undoes the black backgrounds and hides an idle local preview box.
            if (!avSession.isRemoteVideoOn()) {
                remoteVideoRenderer.setBackgroundResource(0);
            }

            if (!avSession.isVideoOn()) {
                localVideoLayout.setVisibility(View.GONE);
            }
            // A pending keyboard restore would resize a panel that is closing, so it is cancelled
            // first.
            if (keyboardTimer != null) {
                keyboardTimer.cancel();
                keyboardTimer = null;
            }
            hideSoftInput(rootLayout);
            isChatMaximizedGlobal = false;
            Engine.getInstance().getSensorController().setEnabled(true);
            Logger.info("VIDEO_CALL_SCREEN", "STOP ANIMATION)");
            toggleControls(isChatMaximizedGlobal);
            underlineView.setVisibility(View.VISIBLE);
            // Only a portrait lock is released; other requested orientations are left in place.
            if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            // The video area and the remote container go back to full size with zero margins,
            // undoing positionLocalPreview.
            frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            updatePreviewLayout();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            params.setMargins(0, 0, 0, 0);
            remoteAbsLayout.setLayoutParams(params);
            remoteFrameLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));

            // If another conversation was opened over the call, the chat for the remote number is
            // reopened in the container and the global flag is reset to false.
            if (!remoteNumber.equals(currentChatJid())) {
                ChatScreenManager.INSTANCE.openConversationByJid(remoteNumber, null, getActivity(), false, null, null, R.id.conversation_list_layout, true);
                isChatMaximizedGlobal = false;
                if (ChatScreenManager.INSTANCE.getConversationScreenRef() != null && ChatScreenManager.INSTANCE.getConversationScreenRef().get() != null) {
                    FileTransferManager.INSTANCE.openAllTransfers();
                }
            }
        }

        // Stored last, so the early-return check at the top sees the new state on the next call.
        chatMaximized = maximize;
    }

    // Slides the chat panel in or out; only in portrait
    private void animateChatPanel(boolean show) {
        // Null means startConversationWith could not normalize the number.
        if (remoteNumber == null) {
            showToastRes(R.string.invalid_number);
            return;
        }
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Landscape requests do nothing at all, which is why the receiver also checks the screen
        // shape.
        if (display.getHeight() > display.getWidth()) {
            // For example, show gives the full chatMaxSize (1308 in the onCreateView example) and
            // hide gives 0.
            int targetHeight = show ? chatMaxSize : 0;
            // Hiding collapses the video layout first, so video returns to full size while the
            // panel slides away.
            if (!show) {
                if (lowDataEnabled) {
                    lowDataInfoLayout.setVisibility(View.VISIBLE);
                }
                animateChatMaximize(show);
            } else {
                // Opening sets the final panel height first, so the slide-in has the full panel to
                // move.
                if (lowDataEnabled) {
                    lowDataInfoLayout.setVisibility(View.GONE);
                }
                Logger.info(logTag, "!!!!!animate chatFragmentMaxSize=" + targetHeight);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, targetHeight);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Anchored to the parent's bottom so the panel grows upward from the screen edge.
                dragView.setLayoutParams(params);
            }
            // Show slides from chatMaxSize below to 0, rising into place; hide slides from 0 down
            // by chatMaxSize.
            int fromY = show ? chatMaxSize : 0;
            int toY = !show ? chatMaxSize : 0;
            Animation animation = new TranslateAnimation(0, 0, fromY, toY);
            // 300 ms slide; the lasting layout change is made in onAnimationEnd because a
            // TranslateAnimation only moves the drawing.
            animation.setDuration(300);
            dragView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation startedAnimation) {
                    if (!show) {
                        verticalDivider.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation endedAnimation) {
                    // The final height is applied after the slide: 0 when hiding, so the panel no
                    // longer takes space.
                    RelativeLayout.LayoutParams endParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, targetHeight);
                    endParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    dragView.setLayoutParams(endParams);
                    if (show) {
                        // The conversation is opened only after the panel is in place, and pending
                        // file transfers open once the conversation screen exists.
                        ChatScreenManager.INSTANCE.openConversationByJid(remoteNumber, null, getActivity(), false, null, null, R.id.conversation_list_layout, true);
                        isChatMaximizedGlobal = true;
                        if (ChatScreenManager.INSTANCE.getConversationScreenRef() != null && ChatScreenManager.INSTANCE.getConversationScreenRef().get() != null) {
                            FileTransferManager.INSTANCE.openAllTransfers();
                        }
                    }
                    // On hide this returns at once, since the collapse already ran before the
                    // animation.
                    animateChatMaximize(show);
                    if (show) {
                        verticalDivider.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation repeatedAnimation) {
                }
            });
        }
    }

    /**
     * Lays out the expanded-chat video band: a half-width local preview square plus a remote view
     * shifted by id pixels from the leading edge (the right edge in RTL), with the remote frame
     * vertically centred in the band. Callers pass screenWidth / 2 for both arguments.
     */
    public void positionLocalPreview(int id, int iw) {
        double scale;
        int sh = screenHeight;
        int w = screenWidth;
        int valWH = id;
        // For example, with a height of 1920 and width of 1080 this is −((960 − 540) / 2) = −210,
        // which centres a 960-high frame in a 540-high band.
        int remoteAbsLayoutHeight = -(((sh / 2) - (w / 2)) / 2);
        if (!avSession.isVideoOn()) {
            switchCameraView.setBackgroundResource(R.drawable.video);
        } else {
            switchCameraView.setBackgroundResource(R.drawable.switch_camera);
        }
        // Width and height are read crosswise from the producer, so the preview aspect is treated
        // as rotated.
        int previewWidth = VideoProducer.getPreviewHeight();
        int previewHeight = VideoProducer.getPreviewWidth();


        // Ratios of the requested box to the preview dimensions; the larger one scales the other
        // side.
        double scaleW = (1.0 * valWH) / previewWidth;
        double scaleH = (1.0 * iw) / previewHeight;
        Logger.info(logTag, "previewWidth " + previewWidth + "previewHeight " + previewHeight);

        if (scaleW > scaleH) {
            Logger.info(logTag, "scalex > scaley " + scaleW + " " + scaleH);
            scale = previewHeight * scaleW;
            iw = (int) scale;
        } else {
            Logger.info(logTag, "scalex < scaley or scalex == scaley  " + scaleW + " " + scaleH);

            scale = previewWidth * scaleH;
            valWH = (int) scale;
        }
        // Both branches size the preview as the same half-width square; scaleLocalPreview crops it
        // to fit.
        int size = screenWidth / 2;

        if ((valWH <= iw)) {
            scaleLocalPreview(size, size, previewWidth, previewHeight);
        } else {
            scaleLocalPreview(size, size, previewWidth, previewHeight);
        }
        setPreviewMarginBottomCenter();
        switchCameraView.bringToFront();


        // The remote container is half the screen in each dimension.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
        if (getContext() != null && getContext().getResources() != null) {
            // RTL layouts offset from the right edge, others from the left.
            if (CacheManager.INSTANCE.isRtl()) {
                params.setMargins(0, 0, id, 0);
            } else {
                params.setMargins(id, 0, 0, 0);
            }
        }
        remoteAbsLayout.setLayoutParams(params);

        // The remote frame sits at x 0 and y remoteAbsLayoutHeight inside the absolute layout,
        // which crops its top and bottom.
        remoteFrameLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth / 2, screenHeight / 2, 0, remoteAbsLayoutHeight));

        // Keeps the camera icon in step with the session and permission, since callers may arrive
        // from any state.
        if (avSession.isVideoOn()) {
            if (hasCameraPermission()) {
                cameraButton.setImageResource(R.drawable.video_select);
            } else {
                cameraButton.setImageResource(R.drawable.video_unselect);
            }
        } else {
            cameraButton.setImageResource(R.drawable.video_unselect);
        }
    }

    /**
     * Shows or hides the local preview view and keeps the switch-camera item and stored turn-on
     * flag in step. It does nothing when the preview view is missing.
     */
    private void setCameraButtonVisibleState(Boolean visible) {
        if (localVideoPreview != null) {
            if (visible) {
                if (switchCameraItem != null)
                    switchCameraItem.setVisible(true);
                // Attaching the preview to the session is what makes frames appear in it.
                avSession.attachPreview(localVideoPreview);

                localVideoPreview.bringToFront();
                verticalDivider.bringToFront();
                // Turning off removes only the preview, leaving the toggle icon and divider as two
                // children. That count triggers a rebuild in the order preview, toggle icon,
                // divider.
                if (localVideoLayout.getChildCount() == 2) {
                    localVideoLayout.removeAllViews();
                    localVideoLayout.addView(localVideoPreview);
                    localVideoLayout.addView(toggleCameraView);
                    localVideoLayout.addView(verticalDivider);
                }
                updatePreviewLayout();
                // The flag stored in the screen service bundle tells later screens whether local
                // video should start on.
                Engine.getInstance().getScreenService().getBundle().putBoolean(AppConstants.turnOnLocalVideoAction, true);
            } else {
                CallHelper.setVideoActive(false);
                if (switchCameraItem != null)
                    switchCameraItem.setVisible(false);
                Engine.getInstance().getScreenService().getBundle().putBoolean(AppConstants.turnOnLocalVideoAction, false);
                // Removing the view also detaches its surface from the layout until it is added
                // back.
                localVideoLayout.removeView(localVideoPreview);
            }

            // The container's visibility follows the requested state in both branches.
            localVideoLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Flips the microphone: unmuting shows mic_video, while muting also enables the audio producer
     * and shows mic_select.
     */
    private void toggleMicrophone(ImageView microphoneButton) {

        // The session's mute flag, not the icon, decides the direction.
        if (avSession.isMuted()) {
            avSession.setMicrophoneMuted(false);
            microphoneButton.setImageResource(R.drawable.mic_video);
        } else {
            avSession.setMicrophoneMuted(true);
            // Enabling the producer on mute matches what onCreateView does for a muted session.
            avSession.setAudioProducerEnabled(true);
            microphoneButton.setImageResource(R.drawable.mic_select);
        }
    }

    /**
     * Pauses or resumes local video at the session; the preview view is shown exactly when not
     * paused.
     */
    private void setVideoPaused(Boolean videoPaused) {
        if (avSession == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }

        // The session is told before the view changes, so setCameraButtonVisibleState sees the new
        // state.
        avSession.setVideoPaused(videoPaused);
        setCameraButtonVisibleState(!videoPaused);
    }

    /**
     * Home-button action: closes the route panel, then opens or closes the chat depending on its
     * current state.
     */
    private void onSendMessageClick() {
        if (speakerOptions.getVisibility() == View.VISIBLE) {
            speakerOptions.setVisibility(View.INVISIBLE);
        }
        Logger.info(logTag, "sendMessageClickListener");
        // chatMaximized decides the direction, so repeated taps alternate.
        animateChatPanel(!chatMaximized);
        screenVisible = true;
    }

    /**
     * Detects vertical swipes that open or close the chat panel, in pixels of the touched view.
     */
    private void handleChatSwipe(MotionEvent event) {
        int curY = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = curY;
                Logger.info(logTag, "!!!!!m_lastTouchY =" + touchStartY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Writes the shared dragStartY field, which the preview drag also uses as its
                // base.
                dragStartY = curY;
                break;
            case MotionEvent.ACTION_UP:
                // Opening needs an upward swipe of more than 300 px that did not start in the
                // bottom 100 px. For example, with screenHeight 1920 a swipe from 1500 to 1100
                // covers 400 px and starts below 1820, so it opens; one starting at 1850 does not.
                if (!chatMaximized && touchStartY - curY > 300 && touchStartY < (screenHeight - 100)) {
                    animateChatPanel(true);
                    break;
                }

                // Closing needs a downward swipe of more than 100 px while the chat is expanded.
                if (chatMaximized && (curY - touchStartY > 100)) {
                    animateChatPanel(false);
                }
                break;
        }
    }

    /**
     * Returns the platform navigation bar height, but only when the stored screen height exceeds
     * the usable display height by more than 90 px; otherwise 0.
     */
    private int getNavigationBarHeight(Context context, int orientation) {
        int result = 0;
        // The difference compares the stored full height with the usable height from
        // getDisplaySize.
        int diff = getPreferences().getScreenHeight() - getDisplaySize()[1];
        if (diff > 90) {
            Resources resources = context.getResources();
            // The caller passes 1, which equals Configuration.ORIENTATION_PORTRAIT, so the
            // portrait dimension is read.
            int resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Greys out and disables the camera, microphone and speaker controls while call audio is held,
     * and records that state in audioDisabled.
     */
    private void disableAudioWhileCall() {
        if (speakerMenuItem != null) {
            speakerMenuItem.setEnabled(false);
        }
        cameraButton.setEnabled(false);
        microphoneButton.setEnabled(false);
        cameraButton.getBackground().setAlpha(125);
        microphoneButton.getBackground().setAlpha(125);
        audioDisabled = true;
        Logger.info(logTag, "disableAudioWhileCall from video call");
    }

    /**
     * Re-enables the controls dimmed during a hold, restoring full alpha on all five icons.
     */
    private void enableAudioWhileCall() {
        // Before the menu exists this returns early and leaves audioDisabled true, so a later
        // timer tick tries again.
        if (speakerMenuItem == null || cameraButton == null || microphoneButton == null) {
            return;
        }
        speakerMenuItem.setEnabled(true);
        cameraButton.setEnabled(true);
        microphoneButton.setEnabled(true);
        cameraButton.getBackground().setAlpha(250);
        microphoneButton.getBackground().setAlpha(250);
        headsetOptView.getBackground().setAlpha(250);
        bluetoothIcon.getBackground().setAlpha(250);
        speakerOptView.getBackground().setAlpha(250);
        Logger.info(logTag, "enableAudioWhileCall from video call !!!!!!!!!!!!!");
        audioDisabled = false;
    }

    /**
     * Builds the one-shot answering task. If audio still has not started when it fires, the
     * toolbar shows the answering text.
     */
    private TimerTask createAnsweringTimerTask() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // A detached fragment has no activity, so the title is not touched.
                if (!avSession.isAudioStarted() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> toolbar.setTitle(R.string.answering)
                    );
                }
            }
        };
        return task;
    }

    /**
     * Checks the same request code 1009 that the camera button asks for, without prompting and
     * without a callback.
     */
    private boolean hasCameraPermission() {
        return PermissionUtils.hasPermission(1009, false, null);
    }

    /**
     * Returns the full physical display size {width, height}, including system bars where the
     * platform allows.
     */
    private int[] getRealDisplaySize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int[] dimensions = new int[2];
        // API 17 and later provide getRealMetrics directly.
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            dimensions[0] = realMetrics.widthPixels;
            dimensions[1] = realMetrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= 14) {
            try {
                // API 14 to 16 reach the raw size through the hidden getRawWidth and getRawHeight
                // methods by reflection.
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                dimensions[0] = (Integer) mGetRawW.invoke(display);
                dimensions[1] = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                // If reflection fails, the plain display size is used, as on older versions.
                dimensions[0] = display.getWidth();
                dimensions[1] = display.getHeight();
                Logger.error("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        } else {
            dimensions[0] = display.getWidth();
            dimensions[1] = display.getHeight();
        }
        return dimensions;
    }

    /**
     * Returns the usable display size {width, height} from Display.getSize, which can be smaller
     * than the real size by the system bars.
     */
    private int[] getDisplaySize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int[] dimensions = new int[2];
        Point point = new Point();
        // getSize fills the Point in place; x is the width and y the height.
        display.getSize(point);
        dimensions[0] = point.x;
        dimensions[1] = point.y;
        return dimensions;
    }

    /**
     * Builds the 12-second task that hides the expanded-chat overlay.
     */
    private TimerTask createHideViewsTimerTask() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                Activity activity = VideoCallScreen.this.getActivity();
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(() -> {
                            hideSpeakerOptions();
                            timerText.setVisibility(View.GONE);
                            switchCameraView.setVisibility(View.GONE);
                            maximizeView.setVisibility(View.GONE);
                            // The task cancels and clears its own timer, so the next
                            // toggleControls sees no timer.
                            if (hideTimer != null) {
                                hideTimer.cancel();
                                hideTimer = null;
                            }

                        }
                );
            }
        };
        return task;
    }

    /**
     * Builds the task that restores the full chat height after the keyboard hides.
     */
    private TimerTask createKeyboardTimerTask() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                Activity activity = VideoCallScreen.this.getActivity();
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(() -> {
                            // setChatHeight still only acts while the chat is expanded, so a
                            // collapse in the meantime leaves the layout alone.
                            setChatHeight(chatMaxSize + 0);
                            if (keyboardTimer != null) {
                                keyboardTimer.cancel();
                                keyboardTimer = null;
                            }

                        }
                );
            }
        };
        return task;
    }

    /**
     * Builds the 12-second task that hides the bottom options bar and toolbar with a slide-down.
     */
    private TimerTask createHideControlsTimerTask() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Activity activity = VideoCallScreen.this.getActivity();
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(() -> {
                            hideSpeakerOptions();
                            timerText.setVisibility(View.GONE);
                            optionsNestedLayout.setVisibility(View.GONE);
                            toolbar.setVisibility(View.GONE);
                            speakerOptions.setVisibility(View.GONE);

                            // A 100 px downward slide over 200 ms runs after the views are set
                            // GONE.
                            Animation animation = new TranslateAnimation(0, 0, 0, 100);
                            animation.setDuration(200);
                            optionsNestedLayout.startAnimation(animation);
                            if (hideTimer != null) {
                                hideTimer.cancel();
                                hideTimer = null;
                            }
                        }
                );
            }
        };
        return task;
    }

    /**
     * Builds the delayed remote-video-off task for state "0".
     */
    private TimerTask createVideoOffTimerTask() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Activity activity = VideoCallScreen.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                                // Runs on the UI thread because onRemoteVideoOff is followed by
                                // view changes.
                                if (avSession != null) {
                                    avSession.onRemoteVideoOff();
                                }

                                // While the chat is up, the remote area turns black; otherwise the
                                // preview goes back to the layout used when there is no remote
                                // video.
                                if (isChatMaximizedGlobal) {
                                    remoteVideoRenderer.setBackgroundColor(Color.BLACK);
                                } else {
                                    updatePreviewLayout();
                                }
                            }
                    );
                }
                // Runs on the timer thread whether or not an activity was attached.
                if (videoOffTimer != null) {
                    videoOffTimer.cancel();
                    videoOffTimer = null;
                }
            }
        };
        return task;
    }

    /**
     * INVISIBLE keeps the panel's layout space, unlike GONE; only a VISIBLE panel is changed.
     */
    private void hideSpeakerOptions() {
        if (speakerOptions.getVisibility() == View.VISIBLE) {
            speakerOptions.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sizes the local preview for the current display and for whether remote video is on. It does
     * nothing without an activity or without local video.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void updatePreviewLayout() {

        // The display size lookups need the activity's window manager.
        if (getActivity() != null) {
            if (avSession != null && avSession.isVideoOn()) {

                // Both the real size and the usable size are read; the real size decides the
                // orientation test and the usable size the full-screen preview.
                int[] dimensions = getRealDisplaySize();
                int[] displayDimension = getDisplaySize();
                int displayRealWidth = dimensions[0];
                int displayRealHeight = dimensions[1];
                int displayWidth = displayDimension[0];
                int displayHeight = displayDimension[1];
                Logger.info("video CALL SCREEN", "DISPLAY SIZE    displayRealWidth ===== " + displayRealWidth + "displayRealHeight ======= " + displayRealHeight);
                // True when the real display is narrower than it is tall.
                boolean isLandscape = displayRealWidth < displayRealHeight;

                getResources().getDisplayMetrics();
                int previewWidth = VideoProducer.getPreviewWidth();
                int previewHeight = VideoProducer.getPreviewHeight();
                Logger.info("video CALL SCREEN", "PREVIEW SIZE    previewWidth ===== " + previewWidth + "previewHeight ======= " + previewHeight);
                double scale;

                // Both branches compute the long-side over short-side ratio of the producer's
                // preview. For example, 640 × 480 gives 1.333.
                if (isLandscape) {
                    if (previewHeight > previewWidth) {
                        scale = 1.0 * previewHeight / previewWidth;
                    } else {
                        scale = 1.0 * previewWidth / previewHeight;
                    }
                } else {
                    if (previewHeight > previewWidth) {
                        scale = 1.0 * previewHeight / previewWidth;
                    } else {
                        scale = 1.0 * previewWidth / previewHeight;
                    }
                }

                // With remote video on, the preview becomes a corner thumbnail; otherwise it fills
                // the display.
                if (avSession.isRemoteVideoOn()) {
                    // For example, screenWidth 1080 gives a short side of 270 and, at scale 1.333,
                    // a long side of 360.
                    int valWH = screenWidth / 4;
                    int iw = (int) (valWH * scale);
                    // The sides are swapped so the thumbnail is tall when isLandscape is true and
                    // wide otherwise. With the example, false turns 270 × 360 into 360 × 270.
                    boolean swap = isLandscape ? valWH > iw : valWH < iw;
                    if (swap) {
                        int temp = iw;
                        iw = valWH;
                        valWH = temp;
                    }
                    // The producer height and width are passed crosswise as the image size.
                    applyPreviewRotation(valWH, iw, previewHeight, previewWidth);
                    setPreviewMarginBottomCenter();
                } else {
                    // The full-screen case swaps the preview dimensions when isLandscape is true
                    // before mapping them.
                    if (isLandscape) {
                        int t = previewHeight;
                        previewHeight = previewWidth;
                        previewWidth = t;
                    }
                    Logger.info("VIDEO_CALL_SCREEN", "displayWidth ===== " + displayWidth + "displayHeight ==== " + displayHeight + "previewWidth ==== " + previewWidth + "previewHeight ==== " + previewHeight);
                    // The usable display size becomes the preview view size.
                    applyPreviewRotation(displayWidth, displayHeight, previewWidth, previewHeight);
                    setPreviewMarginTopLeft();
                }
            }
        }
    }

    /**
     * Handles call-progress UI events. Each one first resets TIMER_VALUE to −1, then the type
     * decides which timers stop and what the title and camera do.
     */
    @Override
    public void onUIEvent(ZangiUIEventArgs event) {
        // Written for every event type, including VIDEO_ON and those in the default branch.
        ZangiEngine.getInstance().getStorageService().putLong("TIMER_VALUE", -1L, true);
        switch (event.getEventType()) {
            // Stops both timers without touching the buttons or the title.
            case CLOSE_ANSWERING_INCOMING:

                Logger.info(logTag, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");
                if (callTimerTask != null) {
                    callTimer.cancel();
                    callTimer.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                break;
            // Only while the answering wait is pending: it is dropped and the call timer starts,
            // since audio is now flowing.
            case AUDIO:
                // If the wait has already fired or been cancelled, this event starts nothing.
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                    startCallTimer();
                }
                break;
            // Locks the end-call button and stops both timers. If the back camera is active, it
            // switches to the front camera.
            case NO_AUDIO:
                Logger.info(logTag, "PING-PONG processUIEvent NO_AUDIO");
                if (endCallButton != null) {
                    endCallButton.setEnabled(false);
                }
                if (callTimerTask != null) {
                    callTimer.cancel();
                    callTimer.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                // freezeVideo(true) selects the front camera, as in the other branches.
                if (avSession != null && !avSession.isFrontCamera()) {
                    freezeVideo(true);
                }
                break;
            // Same teardown as NO_AUDIO, plus routing volume keys to the ring stream and putting
            // the call-end text in the title.
            case TERMINATED:
                Logger.error(logTag, "ScreenVideoCall TERMINATED called");
                Activity activity = getActivity();
                if (activity != null) {
                    // After the call ends, the volume keys adjust the ringer instead of the call
                    // stream.
                    activity.setVolumeControlStream(AudioManager.STREAM_RING);
                }
                if (endCallButton != null) {
                    endCallButton.setEnabled(false);
                }
                if (callTimerTask != null) {
                    callTimer.cancel();
                    callTimer.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                // The title change is guarded by the timer view, though it writes to the toolbar.
                if (timerText != null) {
                    toolbar.setTitle(R.string.call_end);
                }
                if (avSession != null && !avSession.isFrontCamera()) {
                    freezeVideo(true);
                }
                break;
            // The event's description carries the video state string handled by
            // onVideoStateChanged.
            case VIDEO_ON:
                String videoOn = event.getDescription();
                Logger.info(logTag, "PING-PONG OnRtmpEvent onReceive VIDEO_ON videoOn = " + videoOn);
                onVideoStateChanged(videoOn);
                break;
            // Only when the app is in the background does the call controller handle a remote
            // resume here.
            case REMOTE_RESUME:
                if (SystemServiceManager.INSTANCE.isAppInBackground()) {
                    getCallController().onRemoteResume();
                }
                break;
            default:
                break;
        }
    }

    /** The jid of the chat open over the call, or null. */
    private static String currentChatJid() {
        Conversation conversation = ChatScreenManager.INSTANCE.getCurrentConversation();
        return conversation == null ? null : conversation.getConversationJid();
    }

    /**
     * A null jid never counts as the open chat.
     */
    private static boolean isCurrentChat(String jid) {
        // currentChatJid() may be null; calling equals on the non-null jid handles that.
        return jid != null && jid.equals(currentChatJid());
    }

    /**
     * Binds the poor-connection overlay views and starts building its dim background. It must run
     * after rootLayout is inflated.
     */
    private void bindPoorConnectionViews() {
        this.poorConnectionLayout = (FrameLayout) this.rootLayout.findViewById(R.id.poor_connection_layout);
        this.poorConnectionImage = (ImageView) this.rootLayout.findViewById(R.id.poor_connection_image_view);
        this.poorConnectionText = (TextView) this.rootLayout.findViewById(R.id.poor_connection_text_view);
        loadBlurredBackground();
    }

    private void loadBlurredBackground() {
        // Sizes come from stored preferences, so they are known before the overlay view is
        // measured.
        int height = getPreferences().getScreenHeight();
        int width = getPreferences().getScreenWidth();

        MainApplication.Companion.getExecutor().execute(() -> {

            // Built off the main thread (a flat dim colour, which a blur leaves unchanged); only
            // setting the bitmap is posted to the main handler. At 1080x1920 with four bytes per
            // pixel this is 8294400 bytes.
            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.argb(100, 0, 0, 0));
            MainApplication.Companion.getMainHandler().post(() -> poorConnectionImage.setImageBitmap(image));
        });
    }

    /**
     * Normalizes the remote number without a plus sign, using the default zip code. An unusable
     * number shows a toast and leaves remoteNumber unchanged.
     */
    private void startConversationWith(String p_number) {
        // toE164WithoutPlus returns null when it cannot produce a number, and that case is handled
        // just below.
        String number = PhoneUtils.toE164WithoutPlus(p_number, PhoneUtils.getDefaultZipCode(), false);
        Logger.info(logTag, "!!!!!Start conversation with " + number);

        // On first use remoteNumber is still null here, so the chat panel will refuse to open.
        if (number == null) {
            showToastRes(R.string.invalid_number);
            return;
        }

        // The chat panel opens the conversation with this normalized number.
        remoteNumber = number;
    }

    /**
     * Fits the preview image into a box scaleWIW wide. The view is made taller than the box by the
     * image's aspect ratio and shifted up by half the excess, so the box shows the centre.
     */
    private void scaleLocalPreview(int scaleWIW, int scaleHIW, float imageWidth, float imageHeight) {
        float ratio;
        // Ratio of the long side to the short side, whatever the image orientation.
        if (imageHeight > imageWidth) {
            ratio = imageHeight / imageWidth;
        } else {
            ratio = imageWidth / imageHeight;
        }
        // For example, a 540 box with a 480 × 640 image gives a ratio of 1.333 and hh = 720.
        int hh = (int) (scaleHIW * ratio);
        float scaleX = 1;
        float scaleY;
        // Upscales each axis only when the image is smaller than the view on that side. In the
        // example, 640 < 720 and 480 < 540 give scaleX = 720 / 640 = 1.125 and scaleY = 540 / 480
        // = 1.125.
        if (!(imageWidth > scaleWIW) || !(imageHeight > hh)) {
            if (imageHeight < hh && imageWidth < scaleWIW) {
                scaleX = hh / imageHeight;
                scaleY = scaleWIW / imageWidth;
            } else if (imageHeight < hh) {
                scaleX = hh / imageHeight;
                scaleY = 1;
            } else if (imageWidth < scaleWIW) {
                scaleY = scaleWIW / imageWidth;
            } else {
                scaleY = 1;
            }
        } else {
            scaleY = 1;
        }
        // Here −(720 − 540) / 2 = −90, so the view starts 90 px above the box top.
        int remoteAbsLayoutHeight = -(hh - scaleHIW) / 2;

        Matrix matrix = new Matrix();
        // Scaling is about the view's centre, so the image grows equally in both directions.
        matrix.setScale(scaleX, scaleY, scaleWIW / 2, hh / 2);

        // Both the preview and its container take the tall size; the negative top margin does the
        // cropping.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaleWIW, hh);
        params.setMargins(0, remoteAbsLayoutHeight, 0, 0);
        localVideoPreview.setLayoutParams(params);
        localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(scaleWIW, hh));
        localVideoPreview.setTransform(matrix);
        localVideoPreview.invalidate();
    }

    /**
     * Builds the preview transform for the camera rotation. Rotations of 90 and 270 map the view
     * onto the swapped-axis buffer, scale it to cover the view and rotate it; 180 only rotates; 0
     * leaves the identity.
     */
    private void applyPreviewRotation(int previewWidth, int previewHeight, float imageWidth, float imageHeight) {
        // The rotation comes from the producer, not from the display, so it follows the camera
        // orientation.
        int rotation = VideoProducer.getCameraRotation();
        Matrix matrix = new Matrix();
        RectF previewRect = new RectF(0, 0, previewWidth, previewHeight);
        // Width and height are swapped because a sideways camera buffer has its axes exchanged
        // relative to the view.
        RectF bufferRect = new RectF(0, 0, imageHeight, imageWidth);

        float centerX = previewRect.centerX();
        float centerY = previewRect.centerY();

        // Surface.ROTATION_90 is 1 and ROTATION_270 is 3, so 90 * (rotation − 2) gives −90 and +90
        // respectively.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());

            // FILL maps the view rectangle exactly onto the centred buffer rectangle, stretching
            // as needed.
            matrix.setRectToRect(previewRect, bufferRect, Matrix.ScaleToFit.FILL);

            // Takes the larger ratio so the image covers the whole view. For example, a 270 × 360
            // view with a 480 × 640 image gives max(360 / 640, 270 / 480) = 0.5625.
            float scale = Math.max(
                    previewHeight / imageHeight,
                    previewWidth / imageWidth);
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            // Upside-down needs only a half turn about the centre.
            matrix.postRotate(180, centerX, centerY);
        }

        matrix.postScale(1, 1, centerX, centerY);

        // The view and its container take the target size before the matrix is applied.
        localVideoPreview.setLayoutParams(new RelativeLayout.LayoutParams(previewWidth, previewHeight));
        localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(previewWidth, previewHeight));
        localVideoPreview.setTransform(matrix);
        localVideoPreview.invalidate();
    }
}

package com.zalrebex.zangi.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import androidx.fragment.app.Fragment;

import com.upcosystems.upco.R;
import com.zalrebex.project.screens.phone.event.ShowInCallProcessor;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.media.listeners.CallEventListener;
import com.zalrebex.zangi.core.services.impl.ContactSyncManager;
import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.zangi.core.signal.AVSession2;
import com.zalrebex.zangi.core.utils.EventBus;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.managers.SignalingEventManager;
import com.zalrebex.zangi.screens.phone.OutgoingCallScreen;
import com.zalrebex.zangi.screens.phone.VideoCallScreen;

/**
 * The call screen. It shows the current call: an incoming call to answer or decline, the outgoing
 * call while it rings, and the call in progress. Call events (see SignalingEventManager) reach its
 * screens, and it closes once the call has ended.
 */
public class CallingFragmentActivity extends AppModeNotifierActivity implements ShowInCallProcessor {
    private static final String TAG = CallingFragmentActivity.class.getSimpleName();

    private static CallingFragmentActivity instance;

    /** The chat is open over the call and its call buttons show. */
    public static boolean chatScreenButtonsState = false;

    private int containerId;
    private View incomingPanel;
    private final EventBus.Listener uiEventListener = this::onCallEvent;

    /** The call screen that is open, or null. */
    public static CallingFragmentActivity getInstance() {
        return instance;
    }

    /** The screen shows a call that is ringing here and not yet answered. */
    public boolean isBusyScreen() {
        return incomingPanel != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        containerId = container.getId();
        setContentView(container);
        EventBus.INSTANCE.register(this, EventBus.EventType.ACTION_UI_EVENT, uiEventListener);
        showCurrentCall();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showCurrentCall();
    }

    @Override
    protected void onDestroy() {
        EventBus.INSTANCE.unregister(this);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Picks the screen from the state of the current call; without a call there is nothing to show. */
    private void showCurrentCall() {
        AVSession session = AVSession.getCurrentSession();
        if (session == null) {
            Logger.info(TAG, "no current call");
            finish();
            return;
        }
        if (session.getCallState() == AVSession2.CallState.INCOMING) {
            showIncoming(session);
        } else if (session.isOutgoing() && !session.isCallEstablished()) {
            // The screen keeps the call it shows: a refusal (no credit) arrives once it is released.
            OutgoingCallScreen screen = new OutgoingCallScreen();
            screen.setAVSession(session.toSessionUI());
            showScreen(screen);
        } else {
            showScreen(new VideoCallScreen());
        }
    }

    private void showScreen(Fragment screen) {
        FrameLayout container = findViewById(containerId);
        if (incomingPanel != null) {
            container.removeView(incomingPanel);
            incomingPanel = null;
        }
        getSupportFragmentManager().beginTransaction().replace(containerId, screen).commitAllowingStateLoss();
    }

    /** The ringing call: the caller's name and the answer and decline buttons. */
    private void showIncoming(AVSession session) {
        Fragment current = getSupportFragmentManager().findFragmentById(containerId);
        if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commitAllowingStateLoss();
        }
        FrameLayout container = findViewById(containerId);
        if (incomingPanel == null) {
            incomingPanel = getLayoutInflater().inflate(R.layout.screen_incoming_call, container, false);
            container.addView(incomingPanel);
        }
        // The caller by the name of the contact the number belongs to, as the chats list names them.
        Contact contact = ContactSyncManager.INSTANCE.findContactByNumber(session.getRemoteNumber());
        ((TextView) incomingPanel.findViewById(R.id.incoming_call_name)).setText(contact != null ? contact.getName() : session.getRemoteDisplayName());
        ((TextView) incomingPanel.findViewById(R.id.incoming_call_title)).setText(session.isVideoCall() ? R.string.string_video_call_incoming : R.string.string_call_incoming);
        incomingPanel.findViewById(R.id.incoming_call_answer).setOnClickListener(v -> answer(session));
        incomingPanel.findViewById(R.id.incoming_call_decline).setOnClickListener(v -> decline(session));
    }

    /** Answers the call; the call in progress shows. */
    private void answer(AVSession session) {
        Engine.getInstance().getAudioService().stopIncomingRinging();
        if (session.acceptCall()) {
            Engine.getInstance().getAudioService().startAudio();
            // The ringing notification gives way to the in-call one, as for a connected call.
            SignalingEventManager.INSTANCE.stopForegroundService();
            SignalingEventManager.INSTANCE.startForegroundService(19833898, R.drawable.join_icon_notification, getString(R.string.string_incall));
            showScreen(new VideoCallScreen());
        } else {
            finish();
        }
    }

    /** Declines the call: the caller is told, the ringing stops and the screen closes. */
    private void decline(AVSession session) {
        Engine.getInstance().getAudioService().stopIncomingRinging();
        Engine.getInstance().getAudioService().onCallEnded();
        // The engine reports the call closed: its recent is stored and the session released then.
        session.hangUp();
        SystemServiceManager.INSTANCE.releasePowerLock();
        SignalingEventManager.INSTANCE.stopForegroundService();
        finish();
    }

    /**
     * A call event: the screens hear it first. A connected outgoing call moves to the call in
     * progress; once a call has ended and no other is active, the screen closes a moment later.
     * A call refused for lack of credit stays for the screen's dialog.
     */
    private void onCallEvent(Object data) {
        if (!(data instanceof Intent)) {
            return;
        }
        ZangiUIEventArgs args = ((Intent) data).getParcelableExtra(ZangiUIEventArgs.EXTRA);
        if (args == null || args.getEventType() == null) {
            return;
        }
        for (CallEventListener listener : Engine.getInstance().getAudioService().getUIEventNotifier().all()) {
            listener.onUIEvent(args);
        }
        switch (args.getEventType()) {
            case INCOMING:
                showCurrentCall();
                break;
            case CONNECTED:
                if (getSupportFragmentManager().findFragmentById(containerId) instanceof OutgoingCallScreen) {
                    showScreen(new VideoCallScreen());
                }
                break;
            case TERMINATED:
            case BUSY:
            case FAILED:
            case NOT_FOUND:
            case UNAVAILABLE:
            case REQUEST_TIME_OUT:
            case NO_AUDIO:
            case INCOMPLETEADDRESS:
            case CLOSE_CALL_RESULT:
            case CLOSE_ANSWERING_INCOMING:
            case CLOSE_ANSWERING_OUTGOING:
                MainApplication.getMainHandler().postDelayed(() -> {
                    if (!AVSession.hasActiveSessions() && !isFinishing()) {
                        chatScreenButtonsState = false;
                        finish();
                    }
                }, 1500);
                break;
            default:
                break;
        }
    }

    /** The call goes on without video: the call in progress shows. */
    @Override
    public void processInCall(boolean isBackground) {
        if (!(getSupportFragmentManager().findFragmentById(containerId) instanceof VideoCallScreen)) {
            showScreen(new VideoCallScreen());
        }
    }
}

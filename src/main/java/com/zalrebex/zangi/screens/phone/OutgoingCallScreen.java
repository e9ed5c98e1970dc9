/*
 * Runs the screen shown while an outgoing call is being placed. It fills in the callee's name,
 * number and avatar from the current AV session, shows "calling" or "ringing" text, and lets the
 * user hang up or cycle the audio route. Audio-device listeners are registered in onAttach and
 * removed in onDetach. Views are bound in onCreateView, and onResume then calls refreshCallState,
 * which depends on them. Call progress arrives through processUIEvent, which updates the ringing
 * flag and status text, disables buttons when the call ends, and picks a credit dialog when there
 * is no credit.
 */
package com.zalrebex.zangi.screens.phone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.calls.CallStateHolder;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.i.AudioRouteListener;
import com.zalrebex.zangi.core.media.listeners.CallEventListener;
import com.zalrebex.zangi.core.media.i.CallStateListener;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.services.impl.ContactSyncManager;
import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.zangi.core.signal.AVSession2;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.EventBus;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NetUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.VirtualNetworkCallName;
import com.zalrebex.zangi.managers.InviteManager;
import com.zalrebex.zangi.screens.BaseCallScreen;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.phone.callbacks.HeadsetListener;
import com.zalrebex.zangi.utils.AnimationUtils2;
import com.zalrebex.zangi.utils.DialogUtils;
import com.upcosystems.upco.R;

/**
 * Implements the headset, call-event, call-state and audio-route listener interfaces so one
 * fragment can receive every callback. onAttach adds it to the Bluetooth, headset and audio-route
 * managers of the audio service.
 */
public class OutgoingCallScreen extends BaseCallScreen implements HeadsetListener, CallEventListener, CallStateListener, AudioRouteListener {

    /**
     * Holds whichever credit dialog was shown last, from either showAddCreditDialog or
     * showCreditDialog. onDestroy dismisses it so it is not left showing after the fragment is
     * gone.
     */
    AlertDialog creditDialog;
    private ImageView avatarView;
    private ImageView backgroundView;
    private TextView numberView;
    private TextView nameView;
    private ImageView hangupButton;
    private ImageView speakerButton;
    private CallTimer callTimer;
    /**
     * bluetoothOn and headsetOn start from the managers' state in onAttach and are then kept up to
     * date by the device callbacks. They decide which icon and label the speaker button shows.
     */
    private boolean bluetoothOn;
    private boolean headsetOn;
    private String remoteNumber;
    /**
     * Result of setAvatarAndCache in refreshCallState. When true, the number line is hidden
     * because the name view already identifies the callee.
     */
    private boolean contactFound;
    /**
     * Set in onCreate when the session is already RINGING, and by the RINGING event. It chooses
     * between the "calling" and "ringing" status text.
     */
    private boolean ringing = false;
    /**
     * Comes from setAVSession or from any UI event that carries a session. It supplies the phone
     * number for invites and the contact number that handleNoCredit checks.
     */
    private ZangiAVSessionUI avSession;
    private TextView speakerLabel;
    /**
     * Read once in the constructor; onCreateView uses it to choose between the two layouts.
     */
    private boolean videoEnabled;
    protected static final String TAG = OutgoingCallScreen.class.getCanonicalName();
    public OutgoingCallScreen() {
        setScreenName(TAG);
        setCurrentScreen(BaseScreenFragment.ScreenType.OUTGOING_CALL);
        videoEnabled = AppConstants.contactSyncEnabled;

    }

    /**
     * Handles only call-out calls: when isCallOut is false nothing changes, and refreshCallState
     * sets the text instead. The text is the calling or ringing string, a space, then subTitle. An
     * empty or null subTitle falls back to the call_out string, so while not yet ringing the
     * result is calling + " " + call_out.
     */
    private void setCallStatus(boolean isCallOut, String subTitle) {
        if(!ringing && isCallOut) {
            if (contactFound) {
                numberView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(subTitle)) {
                callTimer.setCallText(getText(R.string.calling).toString() + " " + subTitle);
            } else {
                callTimer.setCallText(getText(R.string.calling).toString() + " " + getText(R.string.call_out).toString());
            }
        } else if (ringing && isCallOut) {
            if (contactFound) {
                numberView.setVisibility(View.GONE);
            }

            if (callTimer != null) {
                if (!TextUtils.isEmpty(subTitle)) {
                    callTimer.setCallText(getText(R.string.ringing_txt).toString() + " " + subTitle);
                } else {
                    callTimer.setCallText(getText(R.string.ringing_txt).toString() + " " + getText(R.string.call_out).toString());
                }
            }
        }
    }

    /**
     * Used for no-credit calls whose contact number is missing or is not a Zangi number. Every
     * button ends the call: invite first sends an invitation to the session's phone number,
     * learn-how then opens buy-credit, and cancel also cancels the dialog. Because the dialog is
     * not cancelable, the user must pick one of the buttons.
     */
    private void showAddCreditDialog() {

        creditDialog = DialogUtils.alertDialogBuilder(getActivity()).create();
        creditDialog.setTitle(R.string.call_out_add_credit);
        creditDialog.setMessage(getString(R.string.send_invitation));

        creditDialog.setCancelable(false);
        creditDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.invite_btn).toUpperCase(), (dialog, which) -> {

            InviteManager.INSTANCE.sendInviteForContact(avSession.getPhoneNumber(), null, true, OutgoingCallScreen.this, null, null, null);
            closeCallAndEndSession();
        });
        creditDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.learn_how).toUpperCase(), (dialog, which) -> {
            closeCallAndEndSession();
            openBuyCredit();
        });

        creditDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel).toUpperCase(), (dialog, which) -> {
            creditDialog.cancel();
            closeCallAndEndSession();
        });
        creditDialog.show();
        // The window is resized after show(); width comes from DialogUtils and height wraps the
        // content.
        Window window = creditDialog.getWindow();
        window.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The null checks let this run from events that can arrive before onCreateView has bound the
     * buttons.
     */
    private void disableCallButtons() {
        if (hangupButton != null) {
            hangupButton.setEnabled(false);
        }
        if (speakerButton != null) {
            speakerButton.setEnabled(false);
        }
    }

    /**
     * Marks the call inactive, then picks a dialog. No session gives the timeout dialog. A session
     * whose contact number has isZangi() == 1 gives the call-out dialog if the CALL_OUT_ACTION
     * preference is set, clearing it first so it only fires once; otherwise it gives the timeout
     * dialog. Any other session gets the invite/add-credit dialog.
     */
    private void handleNoCredit() {
        CallStateHolder.setActive(false);
        if (avSession != null) {
            if (avSession.getContactNumber() != null && avSession.getContactNumber().isZangi() == 1) {
                if (BaseScreenFragment.getGlobalPrefs().getBoolean("CALL_OUT_ACTION", false)) {
                    BaseScreenFragment.getGlobalPrefs().setBoolean("CALL_OUT_ACTION", false);
                    showCreditDialog(R.string.call_out_text, R.string.call_out_add_credit);
                } else {
                    showCreditDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout);

                }
            } else {
                showAddCreditDialog();
            }
        } else {
            showCreditDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout);
        }
    }

    /**
     * The headset icon is applied only while the earpiece route is active, so a speaker or
     * Bluetooth icon is not overwritten. headsetOn is still recorded so later route changes can
     * show the headset.
     */
    @Override
    public void onHeadsetConnected() {
        headsetOn = true;
        if (getCoreInstance().getAudioService().isEarpieceActive()) {
            speakerButton.setImageResource(R.drawable.headset_select);
            speakerLabel.setText(getString(R.string.calling_label_headset));
        }
    }

    @Override
    public void onHeadsetDisconnected() {
        headsetOn = false;
        if (getCoreInstance().getAudioService().isEarpieceActive()) {
            speakerButton.setImageResource(R.drawable.speaker);
            speakerLabel.setText(getString(R.string.calling_label_speaker));
        }
    }

    /**
     * Clears both device flags. The label always becomes speaker; only the icon differs, depending
     * on whether the speaker is on.
     */
    @Override
    public void onAudioRouteReset() {
        bluetoothOn = false;
        headsetOn = false;
        if (getCoreInstance().getAudioService().isSpeakerOn()) {
            speakerButton.setImageResource(R.drawable.speaker_select);
            speakerLabel.setText(getString(R.string.calling_label_speaker));
        } else {
            speakerButton.setImageResource(R.drawable.speaker);
            speakerLabel.setText(getString(R.string.calling_label_speaker));
        }
    }

    /**
     * Runs on every resume. With no current session it shows the busy text and closes the screen.
     * Otherwise it fills in the callee details and the status text for both call-out and ordinary
     * calls.
     */
    public void refreshCallState() {
        AVSession2 session = AVSession.getCurrentSession();
        if (session == null) {
            Logger.d(TAG, "AVSession NULL!!!!!");
            if (callTimer != null) {
                callTimer.setCallText(getString(R.string.user_busy));
            }
            closeScreen(true);
            return;
        }
        this.remoteNumber = session.getRemoteNumber();
        final String zipCode = PhoneUtils.getDefaultZipCode();
        Contact contact = ContactSyncManager.INSTANCE.findContactByNumber(remoteNumber);

        // The display name replaces the raw number only when it is non-empty and contact
        // permission has been granted.
        if (!TextUtils.isEmpty(session.getRemoteDisplayName()) && AppConstants.contactPermissionGranted) {
            numberView.setText(session.getRemoteDisplayName());
        } else {
            numberView.setText(remoteNumber);
        }
        // The number is normalised to E.164 without the plus sign, using the default zip code,
        // before the avatar and cache lookup.
        String formattedNumber = PhoneUtils.toE164WithoutPlus(remoteNumber, zipCode, true);
        contactFound = setAvatarAndCache(contact, avatarView, backgroundView, null, nameView, formattedNumber, 0, false, session.getRemoteDisplayName());
        // Posted so the text is fitted after layout. The isAdded check skips it if the fragment
        // has detached by the time the post runs.
        nameView.post(() -> {
            if (isAdded()) {
                fitTextSize(nameView, nameView.getTextSize());
            }
        });
        AVSession currentSession = AVSession.getCurrentSession();
        // A call counts as call-out only if a session exists, the remote number is not a Zangi
        // number, and the session reports isCallOut().
        boolean isCallOut = currentSession != null && !PhoneUtils.isZangiNumber(remoteNumber) && currentSession.isCallOut();


        setCallStatus(isCallOut, (String) VirtualNetworkCallName.INSTANCE.getCallName().getValue());

        // onResume calls this on every resume, so old observers are removed before a new one is
        // added; otherwise each resume would stack another one. The new observer captures this
        // pass's isCallOut and re-runs setCallStatus whenever the virtual-network name changes.
        VirtualNetworkCallName.INSTANCE.getCallName().removeObservers(this);
        VirtualNetworkCallName.INSTANCE.getCallName().observe(this, subTitle -> setCallStatus(isCallOut, subTitle));

        // Ordinary (non-call-out) calls show the plain calling or ringing text with no suffix.
        if (!ringing && !isCallOut) {
            if (contactFound) {
                numberView.setVisibility(View.GONE);
            }
            callTimer.setCallText(getString(R.string.calling));
        } else if (ringing && !isCallOut) {

            if (contactFound) {
                numberView.setVisibility(View.GONE);
            }

            if (callTimer != null) {
                callTimer.setCallText(getString(R.string.ringing_txt));
            }
        }
    }

    @Override
    public void onSpeakerOn() {
        speakerButton.setImageResource(R.drawable.speaker_select);
        speakerLabel.setText(getString(R.string.calling_label_speaker));
    }

    @Override
    public void onBluetoothOn() {
        if (speakerButton != null) {
            speakerButton.setImageResource(R.drawable.bluetooth_select);
        }
        speakerLabel.setText(getString(R.string.calling_label_bluetooth));
    }

    /**
     * Registers for device callbacks and reads the current Bluetooth and headset state, so
     * onCreateView can pick the right icon before any callback arrives.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getCoreInstance().getAudioService().getBluetoothManager().addListener(this);
        getCoreInstance().getAudioService().getHeadsetManager().addListener(this);
        getCoreInstance().getAudioService().getAudioRouteManager().addListener(this);
        bluetoothOn = getCoreInstance().getAudioService().getBluetoothManager().isConnected();
        headsetOn = getCoreInstance().getAudioService().getHeadsetManager().isConnected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent proximityIntent = new Intent("com.upcosystems.upco.PROXIMITY_SENSOR_UNREGISTER");
        AVSession2 session = AVSession.getCurrentSession();

        // A session that is already ringing when the fragment is created makes refreshCallState
        // show ringing text at once instead of waiting for a RINGING event.
        if (session != null && session.getCallState() == AVSession2.CallState.RINGING) {
            ringing = true;
        }
        Logger.d(TAG, "OnCreate session=!!!!!" + session);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // videoEnabled chooses the layout. Only the video layout has the camera button, which is
        // dimmed here.
        if (videoEnabled) {
            v = inflater.inflate(R.layout.screen_outgoing_call, container, false);
            ImageView videoCamera = v.findViewById(R.id.video_phone_camera);
            videoCamera.setAlpha(0.25f);
        } else {
            v = inflater.inflate(R.layout.screen_outgoing_call_when_video_disabled, container, false);
        }

        View lowBandwidthInfo = v.findViewById(R.id.low_bandwidth_info);
        boolean lowBandwidthModeWiFi = BaseScreenFragment.getConfigService().getBoolean(AppConstants.lowBandwidthModeWiFiKey, false);
        boolean lowBandwidthModeCellular = BaseScreenFragment.getConfigService().getBoolean(AppConstants.lowBandwidthModeCellularKey, false);
        int connectionType = NetUtils.getConnectionType();

        // Ethernet, like mobile, shows the low-bandwidth notice only when the cellular setting is
        // on. Wi-Fi needs its own setting turned on.
        if (lowBandwidthModeWiFi && connectionType == ConnectivityManager.TYPE_WIFI) {
            lowBandwidthInfo.setVisibility(View.VISIBLE);
        } else if (lowBandwidthModeCellular && (connectionType == ConnectivityManager.TYPE_MOBILE || connectionType == ConnectivityManager.TYPE_ETHERNET)) {
            lowBandwidthInfo.setVisibility(View.VISIBLE);
        } else {
            lowBandwidthInfo.setVisibility(View.GONE);
        }

        hangupButton = v.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        nameView = v.findViewById(R.id.dial_display_name);
        numberView = v.findViewById(R.id.dial_display_number);
        speakerButton = v.findViewById(R.id.video_phone_speaker);
        speakerLabel = v.findViewById(R.id.video_phone_speaker_text);

        avatarView = v.findViewById(R.id.view_call_trying_imageView_avatar);

        callTimer = v.findViewById(R.id.view_call_trying_textView_info);
        backgroundView = v.findViewById(R.id.calling_screen_bg);

        AnimationUtils2.animate(nameView);

        // These in-call controls are dimmed to 0.25 alpha and are given no click listeners on this
        // screen.
        ImageView videoMessage = v.findViewById(R.id.video_phone_call_message);
        videoMessage.setAlpha(0.25f);

        ImageView videoMuteCamera = v.findViewById(R.id.video_phone_mute);
        videoMuteCamera.setAlpha(0.25f);

        ImageView keyPad = v.findViewById(R.id.video_phone_keypad);
        keyPad.setAlpha(0.25f);

        ImageView hold = v.findViewById(R.id.video_phone_hold);
        hold.setAlpha(0.25f);

        // Headset is checked after Bluetooth, so when both are connected the headset icon and
        // label win.
        if (bluetoothOn) {
            speakerButton.setImageResource(R.drawable.bluetooth_select);
            speakerLabel.setText(getString(R.string.calling_label_bluetooth));
        }
        if (headsetOn) {
            speakerButton.setImageResource(R.drawable.headset_select);
            speakerLabel.setText(getString(R.string.calling_label_headset));
        }

        // The button is disabled at once to stop repeated taps, and is enabled again only when
        // hangUpCall() reports failure.
        hangupButton.setOnClickListener(v12 -> {
            hangupButton.setEnabled(false);
            if (callTimer != null) {
                callTimer.setCallText(getString(R.string.call_end));
            }
            if (!hangUpCall()) {
                hangupButton.setEnabled(true);
            }
        });

        // Cycles the audio route: earpiece -> speaker -> bluetooth (when available) -> earpiece
        speakerButton.setOnClickListener(view -> {

            // On tablets, a tap while the label reads speaker does nothing, so the route stays on
            // the speaker.
            if (getContext() != null && isTablet(getContext()) && speakerLabel.getText().equals(getString(R.string.calling_label_speaker))) {
                return;
            }

            AVSession currentSession = AVSession.getCurrentSession();
            // Each branch updates both the session's speakerphone flag and the audio service
            // route, then sets a matching icon. If none of earpiece, Bluetooth or speaker is
            // active, the tap changes nothing.
            if (getCoreInstance().getAudioService().isEarpieceActive()) {
                if (currentSession != null) {
                    currentSession.setSpeakerphoneOn(true);
                }
                getCoreInstance().getAudioService().enableSpeaker();
                speakerButton.setImageResource(R.drawable.speaker_select);
                speakerLabel.setText(getString(R.string.calling_label_speaker));
            } else {
                // From Bluetooth the route goes back to the earpiece; the icon shows a headset
                // when one is wired in, else the plain speaker icon.
                if (getCoreInstance().getAudioService().isBluetoothActive()) {
                    if (currentSession != null) {
                        currentSession.setSpeakerphoneOn(false);
                    }
                    getCoreInstance().getAudioService().enableEarpiece();
                    if (headsetOn) {
                        speakerButton.setImageResource(R.drawable.headset_select);
                        speakerLabel.setText(getString(R.string.calling_label_headset));
                    } else {
                        speakerButton.setImageResource(R.drawable.speaker);
                        speakerLabel.setText(getString(R.string.calling_label_speaker));
                    }
                } else if (getCoreInstance().getAudioService().isSpeakerOn()) {

                    // From the speaker the route goes to Bluetooth when it is available, otherwise
                    // back to the earpiece.
                    if (getCoreInstance().getAudioService().isBluetoothAvailable()) {
                        if (currentSession != null) {
                            currentSession.setSpeakerphoneOn(false);
                        }
                        getCoreInstance().getAudioService().enableBluetooth();
                        speakerButton.setImageResource(R.drawable.bluetooth_select);
                        speakerLabel.setText(getString(R.string.calling_label_bluetooth));
                    } else {
                        if (currentSession != null) {
                            currentSession.setSpeakerphoneOn(false);
                        }
                        getCoreInstance().getAudioService().enableEarpiece();
                        if (headsetOn) {
                            speakerButton.setImageResource(R.drawable.headset_select);
                            speakerLabel.setText(getString(R.string.calling_label_headset));
                        } else {
                            speakerButton.setImageResource(R.drawable.speaker);
                            speakerLabel.setText(getString(R.string.calling_label_speaker));
                        }
                    }
                }
            }
        });
        // Video calls start on the speaker. The icon changes at once, but the route switch runs
        // 1000 ms later on the main handler and checks the session again, since the call may have
        // ended by then.
        if (AVSession.getCurrentSession() != null && AVSession.getCurrentSession().isVideoCall()) {
            if (getCoreInstance().getAudioService().isEarpieceActive()) {
                speakerButton.setImageResource(R.drawable.speaker_select);
                speakerLabel.setText(getString(R.string.calling_label_speaker));
                MainApplication.Companion.getMainHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (AVSession.getCurrentSession() != null) {
                            AVSession.getCurrentSession().setSpeakerphoneOn(true);
                            getCoreInstance().getAudioService().enableSpeaker();
                        }
                    }
                }, 1000);
            }
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the EventBus and dismisses any open credit dialog before the fragment
        // is destroyed.
        EventBus.INSTANCE.unregister(this);
        if (creditDialog != null) {
            creditDialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Mirrors the registration done in onAttach, so the managers keep no reference to a
        // detached fragment.
        getCoreInstance().getAudioService().getBluetoothManager().removeListener(this);
        getCoreInstance().getAudioService().getHeadsetManager().removeListener(this);
        getCoreInstance().getAudioService().getAudioRouteManager().removeListener(this);
        Logger.d(TAG, "!!!!!onDetach!!!");
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Status text and callee details are rebuilt on every resume.
        refreshCallState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onBluetoothAvailable() {
        // Only records the flag. The UI changes when the user cycles the route or
        // restoreAudioRoute runs.
        bluetoothOn = true;
    }

    @Override
    public void onAudioResumed() {
    }

    @Override
    public void onAudioPaused() {
    }

    @Override
    public void restoreAudioRoute() {
        // Acts only when Bluetooth was seen: it shows the headset icon if one is connected,
        // otherwise the plain speaker icon.
        if (bluetoothOn) {
            if (headsetOn) {
                speakerButton.setImageResource(R.drawable.headset_select);
                speakerLabel.setText(getString(R.string.calling_label_headset));
            } else {
                speakerButton.setImageResource(R.drawable.speaker);
                speakerLabel.setText(getString(R.string.calling_label_speaker));
            }
        }
    }

    public void setAVSession(ZangiAVSessionUI session) {
        this.avSession = session;
    }

    /**
     * Connection changes are only passed on to the call timer view, and are ignored before it is
     * bound.
     */
    public void onConnectionStatusChanged(boolean available, Boolean peerConnectionLost) {
        if (callTimer != null) {
            callTimer.connectionStatusChanged(available, peerConnectionLost);
        }
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs e) {
        // Any event that carries a session replaces avSession first, so the NOCREDIT handling
        // below uses the latest session.
        ZangiAVSessionUI session = e.getSession();
        if (session != null) {
            avSession = session;
        }

        switch (e.getEventType()) {
            // For call-out calls, the call_out suffix is added only for non-Zangi numbers; a Zangi
            // number gets the ringing text plus a trailing space. The session is then marked
            // RINGING and the ringing flag set, so a later refreshCallState keeps showing ringing.
            case RINGING:
                if (AVSession.getCurrentSession() != null) {
                    if (callTimer != null) {
                        if (AVSession.getCurrentSession() != null && AVSession.getCurrentSession().isCallOut()) {
                            callTimer.setCallText(getText(R.string.ringing_txt).toString() + " " +
                                    (!PhoneUtils.isZangiNumber(remoteNumber) ? getText(R.string.call_out).toString() : ""));
                        } else {
                            callTimer.setCallText(getString(R.string.ringing_txt));
                        }
                    }
                    AVSession.getCurrentSession().setCallState(AVSession2.CallState.RINGING);
                    ringing = true;
                }
                break;
            case INCOMING:
                // An incoming call marks this call inactive; the screen's text and buttons are
                // left as they are.
                CallStateHolder.setActive(false);
                break;
            case INFO:
                Logger.d(TAG, "INFO");
                break;
            case NOCREDIT:

                // With multi-account on, a Zangi number gets a not-a-Zangi-user alert whose OK
                // button ends the call, and any other number goes to handleNoCredit. With it off,
                // the call is marked inactive and the calling activity finishes with no dialog.
                if (AppConstants.multiAccountEnabled) {
                    if (PhoneUtils.isZangiNumber(remoteNumber)) {

                        DialogUtils.showAlertDialog(getActivity(), 0, R.string.not_zangi_user, R.string.ok, (dialog, which) -> closeCallAndEndSession(), false);
                    } else {
                        handleNoCredit();
                    }
                } else {
                    CallStateHolder.setActive(false);
                    finishCallingActivity();
                }
                break;
            // Disables the buttons and shows "call ended" (TERMWAIT also arrives as TERMINATED).
            // CallingFragmentActivity closes the screen a moment later.
            case TERMINATED:
                Logger.d(TAG, "!!!!!TERMINATED");
                Logger.d(TAG, "PING-PONG processUIEvent TERMINATED");
                disableCallButtons();
                if (getContext() != null) {
                    callTimer.setCallText(getContext().getResources().getString(R.string.call_end));
                }
                break;
            case CLOSE_CALL_RESULT:
                Logger.d(TAG, "!!!!!TERMINATED");
                Logger.d(TAG, "PING-PONG processUIEvent TERMINATED");
                // getString needs the fragment attached to a context, so the failure text is set
                // only while it is added; the buttons are disabled either way.
                if (isAdded()) {
                    callTimer.setCallText(getString(R.string.call_failed));
                }
                disableCallButtons();
                break;
            // A request timeout falls through and is handled the same way as UNAVAILABLE.
            case REQUEST_TIME_OUT:
            case UNAVAILABLE:
                Logger.d(TAG, "UNAVAILABLE");
                if (callTimer != null) {
                    callTimer.setCallText(getString(R.string.call_end));
                }
                disableCallButtons();
                break;
        }
    }

    /**
     * Returns without doing anything when no activity is attached. Otherwise it replaces
     * creditDialog with a non-cancelable two-button dialog: cancel ends the call, and learn-how
     * ends it and opens buy-credit.
     */
    protected void showCreditDialog(int textResId, int titleId) {
        if (getActivity() == null) {
            return;
        }

        creditDialog = DialogUtils.alertDialogBuilder(getActivity()).create();
        creditDialog.setTitle(titleId);
        creditDialog.setCancelable(false);
        creditDialog.setMessage(getString(textResId));

        creditDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), (dialog, which) -> {
            creditDialog.cancel();
            closeCallAndEndSession();
        });

        creditDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.learn_how).toUpperCase(), (dialog, which) -> {
            closeCallAndEndSession();
            openBuyCredit();
        });

        creditDialog.show();

        Window window = creditDialog.getWindow();
        window.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}

/*
 * Presents one incoming chat message in a compact reply dialog so the user can answer without
 * opening the full chat. onCreateView loads the message whose id arrives in the activity intent
 * and collects the other messages of the same chat into messages. showMessage then renders
 * whichever message is current, switching layouts by message type. The user can step with the
 * previous and next arrows, reply by text or emoji, hold the mic button to record and send a voice
 * note, call the sender, or jump to the full chat, and most of these paths first call
 * markMessageRead. Unless something cancels quickChatTimer, the activity finishes 10 seconds after
 * the dialog, or the last message showMessage displayed, appeared. Receivers are registered in
 * onResume and unregistered in onPause, while onDetach stops the timers and detaches the file
 * transfer callbacks kept in pendingCallbacks.
 */
package com.zalrebex.zangi.screens.sms;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.project.NavigationManagerActivity;
import com.zalrebex.zangi.adapter.QuickChatSmileAdapter;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModel;
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModelParametrs;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.api.NotificationHelper;
import com.zalrebex.zangi.core.service.transfer.listeners.FileTransferCallback;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.project.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.FilePaths;
import com.zalrebex.zangi.core.services.impl.MessageServiceImpl;
import com.zalrebex.zangi.core.services.impl.MessageStorage;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.BitmapUtils;
import com.zalrebex.zangi.core.utils.CoreUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.UserInfoHelper;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.zangi.extended.circularprogressbar.ProgressListener;
import com.zalrebex.zangi.items.SmileItem;
import com.zalrebex.zangi.controllers.RecordService;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.utils.ActiveScreenHolder;
import com.zalrebex.zangi.screens.utils.AnimatedStickerLoader;
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader;
import android.util.Base64;
import com.zalrebex.zangi.screens.utils.StickerLoader;
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.zangi.screens.widget.VisualizerView;
import com.zalrebex.zangi.utils.AnimationUtils2;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.EmojiProvider;
import com.zalrebex.zangi.utils.MessageTextFormatter;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.upcosystems.upco.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimerTask;

public class QuickChatFragment extends BaseScreenFragment {

    /**
     * Log tag and screen name, taken from the class's canonical name.
     */
    private static final String logTag5 = QuickChatFragment.class.getCanonicalName();
    private QuickChatSmileAdapter smileAdapter;
    private VisualizerView visualizerView;
    private RelativeLayout visualizerBackground;

    private ImageView mapImage;

    private RelativeLayout fileMessageLayout;
    private RelativeLayout quickChatGroupLayout;
    private ImageView fileMessageImage;

    private RelativeLayout incomingMessageLayout;
    private ImageView voicePlayButton;
    private TextView incomingVoiceDuration;
    private TextView messageDate;
    private ImageView playButtonQuickMessage;
    private ImageView fileMessageSticker;

    /* File place holder views */
    public View filePlaceHolder;
    public LinearLayout outgoingMessageLayout;
    public CircularProgressBar musicProgressBar;
    public SeekBar filePlayerSeekBar;

    public ImageView cancelMusicButton;
    public ImageView playMusicButton;
    public ImageView reloadMusicButton;
    public ImageView outgoingFileStatusImage;
    public TextView fileExtension;
    public TextView docFileName;

    public TextView audioFileName;

    /**
     * registerReceivers creates both receivers anew on every onResume and onPause unregisters
     * them, so they exist only while the fragment is resumed.
     */
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver voiceUpdateReceiver;

    /**
     * Auto-close timer: created in onCreateView with a 10 second finish task, rescheduled by
     * showMessage while non-null, and set to null by cancelQuickChatTimer on user interaction.
     * After creation, a null value therefore means the user has touched the dialog, and
     * showMessage relies on that.
     */
    private NamedTimer quickChatTimer;
    private LinearLayout editTextLayout;
    private GridView gridView;
    private View rootView;

    private StickerLoader stickerLoader;
    private AnimatedStickerLoader animatedStickerLoader;

    private TextView groupContactNameText;
    EditText messageInput;
    private TextView groupNameText;
    private TextView contactNameText;
    private ImageView contactAvatar;
    /**
     * The message on display; showMessage replaces it, and the listeners use it as the target for
     * marking read, replying, calling and opening the full chat.
     */
    ZangiMessage currentMessage;
    Conversation conversation;

    private ImageView recordMicIcon;
    /**
     * Endless alpha pulse on the mic icon during recording, held so cancelPulseAnimation can stop
     * it.
     */
    private ObjectAnimator pulseAnimator = null;

    private TextView recordTimerText;

    /**
     * Count-down that drives the recording clock and visualizer; synchronized start and stop keep
     * at most one alive.
     */
    private CountDownTimer recordTimer = null;

    /**
     * Set once the mic button has been dragged past swipeThreshold, which makes the release path
     * discard the recording instead of sending it; beginSwipe clears it.
     */
    private boolean swipeCompleted = false;
    private View gridContainer;

    private ContactAvatarLoader contactAvatarLoader = null;
    private ContactAvatarLoader groupAvatarLoader = null;

    private AudioWaveView audioWaveView;
    private ActiveScreenHolder mapImageLoader;

    /**
     * messages holds the chat's messages in navigation order and currentIndex the position of the
     * one shown. messageIds is the set of their ids that addMessage rebuilds the list from, so a
     * repeated id never adds a second entry.
     */
    private List<ZangiMessage> messages;
    private Set<String> messageIds = new HashSet<>();
    private int currentIndex;
    /**
     * Set true by markMessageRead and back to false by openChatFromNotification; nothing else in
     * this class reads it.
     */
    boolean pendingSuicideStop = false;

    /**
     * Reset to 0 after each recording is released.
     */
    public long voiceStartTime;
    private View bottomRecordContainer;
    /**
     * swiping is true from beginSwipe until endSwipe; originalTranslationX and originalScale keep
     * the mic button's resting position and scale so the closing animations can return to them.
     */
    private boolean swiping;
    private float originalTranslationX;
    private float originalScale;
    private boolean swipeActive;
    private float swipeThreshold;
    private float centerX;

    LinearLayout voiceRecordingLayout;

    ImageView sendButton;
    ImageView sendVoiceButton;
    /**
     * Repeats the typing check every MS_TYPING_COOLDOWN; ChatInputWatcher creates it lazily and
     * onDetach cancels it.
     */
    NamedTimer typingTimer;
    private ImageView callButton;
    private ImageView prevButton;
    private ImageView nextButton;

    /**
     * Bound to the main looper, so runnables posted through it, such as the pulse start in
     * startRecordTimer, run on the UI thread whichever thread posts them.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TypingTimer.UPDATE_TIMER_MESSAGE_UI) {
                post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Besides naming the screen, the constructor starts with an empty messages list, so onDetach
     * can iterate it even when onCreateView returned before loading any messages.
     */
    public QuickChatFragment() {
        super();

        long start = System.currentTimeMillis();
        setScreenName(logTag5);
        setCurrentScreen(ScreenType.ZNAGI_MESSAGE_DIALOG);

        messages = new ArrayList<>();
    }

    /**
     * Deletes the file of the most recent recording if the media manager still has a path for it;
     * used when a recording is discarded and when the dialog is closed.
     */
    private void stopVoicePlayback() {
        if (getMediaManager().getRecordFilePath() != null) {
            getMediaManager().deleteRecord(getMediaManager().getRecordFilePath());
        }
    }

    /**
     * Puts the file transfer controls into the retry state: only the reload button stays visible,
     * the progress ring stops and hides, and cancel and play are hidden.
     */
    private void resetMusicProgress() {
        musicProgressBar.setVisibility(View.GONE);
        reloadMusicButton.setVisibility(View.VISIBLE);
        musicProgressBar.stopAnimation();
        cancelMusicButton.setVisibility(View.GONE);
        playMusicButton.setVisibility(View.GONE);
    }

    /**
     * The thumbnail bytes the message carries take precedence. Without them the message's
     * thumbnail file is used.
     */
    private Bitmap loadThumbnail() {
        byte[] fileToByte = currentMessage.getByteData();
        if (fileToByte == null) {
            return currentMessage.getThumbnail(MainApplication.Companion.getMainContext());
        }

        // The bytes are decoded and passed through processThumbnail here; callers in showMessage
        // pass the result through processThumbnail once more before setting it on the view.
        Bitmap bm = BitmapFactory.decodeByteArray(fileToByte, 0, fileToByte.length);
        return BitmapUtils.processThumbnail(bm);
    }

    /**
     * Callable from any thread, because the finish itself is posted to the UI thread.
     */
    private void finishActivity() {
        Logger.info(logTag5, "finishActivity");
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getActivity is read again inside the runnable because the fragment can detach
                // between posting and running; a null activity then makes this a no-op.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.finish();
            }
        });
    }

    /**
     * Runs on the NamedTimer's thread when the auto-close delay expires, and hands whatever the
     * user typed to ChatScreenManager as pending text before finishing.
     */
    private TimerTask createFinishTask() {
        return new TimerTask() {
            public void run() {
                ChatScreenManager.INSTANCE.setPendingText(messageInput.getText().toString());
                finishActivity();
            }
        };
    }

    /**
     * Called from onResume; each call builds new receiver objects, which onPause unregisters
     * again.
     */
    private void registerReceivers() {
        downloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {
                // The completion flag defaults to false, so broadcasts without it are ignored.
                // Only a completed download for the message currently on screen triggers
                // showMessage, which then reloads its sticker or file view.
                boolean isComplete = intent.getBooleanExtra("download_complite", false);
                if (isComplete) {
                    String msgId = intent.getStringExtra("msg_id");
                    if (msgId != null && msgId.length() > 0) {
                        if (currentMessage.getMsgId().equals(msgId)) {
                            showMessage(currentMessage);
                        }
                    }
                }
            }
        };

        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));

        voiceUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(logTag5, "voiceMsgUpdateResiver");
                // The play-state extra defaults to true, so a broadcast without it shows the pause
                // icon.
                boolean isPlay = intent.getBooleanExtra("com.upcosystems.upco.VOICE_MSG_PLAY_STATE", true);
                if (isPlay) {
                    voicePlayButton.setImageResource(R.drawable.voice_pause);
                } else {
                    voicePlayButton.setImageResource(R.drawable.voice_play);
                }
            }
        };

        getActivity().registerReceiver(voiceUpdateReceiver, new IntentFilter("com.upcosystems.upco.VOICE_MSG_UPDATE"));
    }

    /**
     * Marks currentMessage read and seen and removes its notifications. The unread counter drops
     * only while this message is still unread, and never below zero: a conversation at 3 becomes
     * 2, one at 0 stays at 0. The conversation is stored only in that case, while the notification
     * clearing, the seen update and the cancelling run on every call. A second call for the same
     * message therefore leaves the counter alone but repeats the rest.
     */
    private void markMessageRead() {
        if (currentMessage.isUnread()) {
            currentMessage.setUnread(false);

            if (conversation != null) {
                if (conversation.getUnreadMsgCount() > 0) {
                    conversation.setUnreadMsgCount(conversation.getUnreadMsgCount() - 1);
                }

                getConversationService().storeConversation(conversation);
            }
        }

        MessageServiceImpl.instance.clearMessageNotification(currentMessage.getMsgId());
        pendingSuicideStop = true;

        currentMessage.setSeen(true);
        getConversationService().updateMessageSeen(currentMessage);
        NotificationHelper.INSTANCE.cancelAll();
        if (conversation != null) {
            NotificationHelper.INSTANCE.cancel(conversation.getConversationJid());
        }
    }

    /**
     * Restarts the pulse from scratch: any running animator is cancelled first, then the icon's
     * alpha runs from 1 to 0 over 500 ms and reverses indefinitely, a one second blink cycle that
     * lasts until cancelPulseAnimation.
     */
    private void startPulseAnimation() {
        if (recordMicIcon == null) return;
        if (pulseAnimator != null) cancelPulseAnimation();
        pulseAnimator = AnimationUtils2.createAlphaAnimator(recordMicIcon, 1f, 0f, 500);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.start();
    }

    /**
     * stopRecordTimer runs first so a second start never leaves two timers ticking; both methods
     * are synchronized on the fragment.
     */
    private synchronized void startRecordTimer() {
        stopRecordTimer();

        visualizerView.recreate();
        visualizerBackground.setVisibility(View.VISIBLE);

        // The timer counts down from MAX_RECORD_TIME, 7,200,000 ms or two hours, in 50 ms ticks,
        // so the clock updates about 20 times a second. Elapsed time is MAX_RECORD_TIME minus the
        // time left: with 7,196,500 ms left, 3,500 ms is formatted by millisToShortDHMS.
        long INTERVAL = 50;
        long MAX_RECORD_TIME = 7200000;
        recordTimer = new CountDownTimer(MAX_RECORD_TIME, INTERVAL) {
            @Override
            public void onTick(long l) {
                final String time = DateTimeUtils.millisToShortDHMS(MAX_RECORD_TIME - l);

                // Posting to the text view moves the work onto its UI thread. The amplitude is
                // read and the clock updated only while the media manager still has a recorder, so
                // ticks after recording stops change nothing.
                recordTimerText.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getMediaManager().getMediaRecorder() != null) {
                            int amp = getMediaManager().getMediaRecorder().getMaxAmplitude();
                            visualizerView.update(amp);
                            recordTimerText.setText(time);
                        }
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        };
        recordTimer.start();

        // The pulse starts through the main-looper handler so that its animator is created on the
        // UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startPulseAnimation();
            }
        });
    }

    private void cancelPulseAnimation() {
        if (pulseAnimator == null) return;
        pulseAnimator.cancel();
        pulseAnimator = null;
    }


    /**
     * Hides the visualizer at once and cancels the count-down. The clock reset to zero and the
     * pulse cancel are posted to the text view's UI thread, and are skipped when recordTimerText
     * is null.
     */
    private synchronized void stopRecordTimer() {
        visualizerBackground.setVisibility(View.GONE);

        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }

        if (recordTimerText != null) {
            recordTimerText.post(new Runnable() {
                @Override
                public void run() {
                    final String time = DateTimeUtils.millisToShortDHMS(0);
                    recordTimerText.setText(time);
                    cancelPulseAnimation();
                }
            });

        }
    }

    /**
     * Stops the auto-close and drops the timer; showMessage treats the resulting null as a sign
     * that the user has interacted.
     */
    private void cancelQuickChatTimer() {
        if (quickChatTimer != null) {
            quickChatTimer.cancel();
            quickChatTimer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // bindViews must run first: it resolves the file placeholder views that showMessage
        // touches on every call.
        rootView = inflater.inflate(R.layout.zangi_message_dialog, container, false);

        bindViews(rootView);
        // Id of the message to show, passed in the hosting activity's intent under this extra key.
        String ZANGI_MESSAGE_ID_EXTRA = getActivity().getIntent().getStringExtra(
                "com.upcosystems.upco.QUICK_SMS_VALUE");

        quickChatGroupLayout = rootView.findViewById(R.id.quick_chat_group_layout);
        groupNameText = rootView.findViewById(R.id.group_name_text);
        groupContactNameText = rootView.findViewById(R.id.group_contact_name_text);
        contactNameText = rootView.findViewById(R.id.contact_name_text);
        AnimationUtils2.animate(contactNameText);
        contactAvatar = rootView.findViewById(R.id.contact_avatar);

        ImageView closeButton = rootView.findViewById(R.id.close_dialog);

        messageInput = rootView.findViewById(R.id.message_input);
        recordTimerText = rootView.findViewById(R.id.record_timer_text);
        sendButton = rootView.findViewById(R.id.send_button);
        callButton = rootView.findViewById(R.id.call_button_from_dialog);
        prevButton = rootView.findViewById(R.id.prev_button_id);
        nextButton = rootView.findViewById(R.id.next_button_id);
        gridView = rootView.findViewById(R.id.grid_view);
        editTextLayout = rootView.findViewById(R.id.edit_text);
        audioWaveView = rootView.findViewById(R.id.player_seek_bar);
        voiceRecordingLayout = rootView.findViewById(R.id.voice_recording_layout);
        textMessage = rootView.findViewById(R.id.text_message);
        mapImage = rootView.findViewById(R.id.message_map_image);
        fileMessageLayout = rootView.findViewById(R.id.file_message_layout);
        fileMessageImage = rootView.findViewById(R.id.file_message_image);
        incomingMessageLayout = rootView.findViewById(R.id.incoming_message_layout);
        voicePlayButton = rootView.findViewById(R.id.voice_play_button);
        sendVoiceButton = rootView.findViewById(R.id.send_voice_button);

        incomingVoiceDuration = rootView.findViewById(R.id.incoming_voice_duration);
        messageDate = rootView.findViewById(R.id.message_date);
        playButtonQuickMessage = rootView.findViewById(R.id.play_button_quick_message);
        fileMessageSticker = rootView.findViewById(R.id.file_message_sticker);
        bottomRecordContainer = rootView.findViewById(R.id.bottom_record_container);
        gridContainer = rootView.findViewById(R.id.grid_view);

        ImageView fullScreen = rootView.findViewById(R.id.full_screen_dialog);
        fullScreen.setOnClickListener(openFullScreenListener);

        closeButton.setOnClickListener(closeClickListener);
        sendButton.setOnClickListener(sendClickListener);
        sendVoiceButton.setOnTouchListener(voiceTouchListener);
        recordMicIcon = rootView.findViewById(R.id.record_mic_icon);
        messageInput.setOnClickListener(inputClickListener);
        callButton.setOnClickListener(callClickListener);

        fileMessageLayout.setOnClickListener(openFullScreenListener);
        mapImage.setOnClickListener(openFullScreenListener);
        textMessage.setOnClickListener(openFullScreenListener);
        fileMessageSticker.setOnClickListener(openFullScreenListener);

        prevButton.setOnClickListener(prevClickListener);
        nextButton.setOnClickListener(nextClickListener);

        messageInput.setOnLongClickListener(micLongClickListener);
        messageInput.addTextChangedListener(inputTextWatcher);

        // The call button is hidden when CallingFragmentActivity's static chatScreenButtonsState
        // flag is set.
        if (CallingFragmentActivity.chatScreenButtonsState) {
            callButton.setVisibility(View.GONE);
        } else {
            callButton.setVisibility(View.VISIBLE);
        }

        smileAdapter = new QuickChatSmileAdapter(getActivity(), new EmojiProvider());
        gridView.setAdapter(smileAdapter);
        gridView.setOnItemClickListener(smileItemClickListener);

        // Decodes map snapshots from files. The bitmap bounds are read first so
        // calculateInSampleSize can pick a reduced scale that fits BitmapUtils.maxSize on each
        // side. If reading the bounds throws, default options decode the file at full size.
        mapImageLoader = new ActiveScreenHolder(getActivity(), 30) {
            @Override
            protected Bitmap processBitmap(Object data) {
                String url = (String) data;
                Uri uri = Uri.fromFile(new File(url));
                BitmapFactory.Options opts;

                try {
                    opts = BitmapUtils.getBitmapOptions(QuickChatFragment.this.getContext(), uri);
                    opts.inSampleSize = BitmapUtils.calculateInSampleSize(opts.outWidth, opts.outHeight, BitmapUtils.maxSize, BitmapUtils.maxSize);
                } catch (IOException e) {
                    opts = new BitmapFactory.Options();
                }

                return BitmapFactory.decodeFile(url, opts);
            }
        };

        ActiveScreenHolder.addImageCache(
                getActivity().getSupportFragmentManager(),
                0.05f
        );

        stickerLoader = new StickerLoader(getActivity());
        animatedStickerLoader = new AnimatedStickerLoader(getActivity());

        contactAvatarLoader = new ContactAvatarLoader(getActivity(), R.drawable.ic_default_contact_avatar);
        groupAvatarLoader = new ContactAvatarLoader(getActivity(), R.drawable.group_chat_default_avatar);

        // A missing message, or one of type delete, finishes the activity at once; the inflated
        // view is still returned so the framework receives a view.
        currentMessage = getConversationService().getLatestMessage(ZANGI_MESSAGE_ID_EXTRA);
        if (currentMessage != null) {
            if (currentMessage.getMessageType() == MessageType.delete) {
                finishActivity();
                return rootView;
            }

            // Every message of the same chat is loaded for the arrows, and currentIndex starts at
            // the last entry while the view shows the message from the intent.
            conversation = getConversationService().getConversationById(currentMessage.getConvId());
            messages = getConversationService().getGroupMessages(currentMessage.getChat());
            for (int i=0; i<messages.size(); i++) {
                messageIds.add(messages.get(i).getMsgId());
            }
            currentIndex = messages.size() - 1;

            // Records the chat's jid in configuration under currentJidFromQuickChatKey; addMessage
            // updates the same key.
            getConfigurationService().putString(AppConstants.currentJidFromQuickChatKey, currentMessage.getChat());
            showMessage(currentMessage);

            // For this one fixed sender number the dialog becomes read-only: a fixed label
            // replaces the name, the input, emoji grid and call button are hidden, and the app
            // icon replaces the avatar.
            if (currentMessage.getFrom().equalsIgnoreCase("12125550100")) {
                contactNameText.setText("Example");
                editTextLayout.setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
                callButton.setVisibility(View.GONE);
                contactAvatar.setBackgroundResource(0);
                Bitmap icon = BitmapFactory.decodeResource(getActivity().getResources(),
                        R.drawable.zangi_icon);
                contactAvatar.setImageBitmap(icon);
            }

            // Closes the dialog automatically if it is left untouched
            quickChatTimer = new NamedTimer("QUICK CHAT FRAGMENT");
            // Scheduled last, so the showMessage call above runs while quickChatTimer is still
            // null and does not schedule a timer of its own.
            quickChatTimer.schedule(createFinishTask(), 10000);
        } else {
            finishActivity();
        }

        return rootView;
    }

    /**
     * Packs a finished recording into a voice transfer model and hands it to
     * createMessageToDBAndSendFile for the current chat. The waveform bytes from getWaveList(50)
     * are stored both raw and, in msgInfo, as Base64 without line breaks. The message id is
     * "msgId" followed by idSuffix, so suffix "123" gives "msgId123", and the duration in whole
     * seconds is stored as text.
     */
    private void sendVoiceMessage(String filePath, int duration, String idSuffix) {
        byte[] amp = getMediaManager().getWaveList(50);
        String ampA = Base64.encodeToString(amp, Base64.NO_WRAP);
        VoiceTransferModelParametrs voiceTransferModelParametrs = new VoiceTransferModelParametrs();
        voiceTransferModelParametrs.setAmplitudes(amp);
        voiceTransferModelParametrs.setMsgInfo(ampA);
        voiceTransferModelParametrs.setMsgId("msgId" + idSuffix);
        voiceTransferModelParametrs.setDuration(String.valueOf(duration));
        voiceTransferModelParametrs.setPath(filePath);
        VoiceTransferModel transferModel = new VoiceTransferModel();
        transferModel.setVoiceParametrs(voiceTransferModelParametrs);
        transferModel.setConversationId(currentMessage.getChat());
        transferModel.createMessageToDBAndSendFile();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Clears both timers so neither fires after detach, then replaces with null the transfer
        // callback of every listed message that has one in pendingCallbacks, so the messaging
        // service stops calling into this fragment's views.
        super.onDetach();
        cancelQuickChatTimer();

        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }

        if (conversation != null) {
            conversation.isGroup();
        }

        for (ZangiMessage m : messages) {
            if (pendingCallbacks.containsKey(m.getMsgId())) {
                getMessagingService().setTransferCallback(m, null);
            }
        }
    }

    /**
     * Mirrors onResume, and also stops playback so audio started from the dialog does not go on
     * after it leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(voiceUpdateReceiver);
        getMediaManager().stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }

    /**
     * Arms the progress ring for a finished file transfer. The listener-count check keeps a second
     * listener from being added when completion is reported again. The listener removes itself
     * when the ring completes, hides the ring and cancel button, and shows the play button only
     * for audio files.
     */
    private void bindFileProgress(final ZangiMessage message) {
        if (message.getMessageType() == MessageType.file) {
            reloadMusicButton.setVisibility(View.GONE);
            if (musicProgressBar.getListeners().size() == 0) {
                musicProgressBar.setProgress(100);
                musicProgressBar.addListener(new ProgressListener() {
                    @Override
                    public void onProgressComplete(float progress) {
                        super.onProgressComplete(progress);
                        musicProgressBar.removeListener(this);

                        musicProgressBar.setVisibility(View.GONE);
                        cancelMusicButton.setVisibility(View.GONE);
                        if (message.getMessageType() == MessageType.file) {
                            FileExtensionType fileExtensionType = BitmapUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
                            if (fileExtensionType.equals(FileExtensionType.AUDIO)) {
                                if (playMusicButton != null) {
                                    playMusicButton.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            if (playMusicButton != null) {
                                playMusicButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }
    }

    private TextView textMessage;

    /**
     * Renders one message and refreshes the header, the arrows and the transfer callback. The
     * parameter shadows the field: until the assignment below, this.currentMessage is still the
     * message shown before.
     */
    private void showMessage(final ZangiMessage currentMessage) {
        // Any playing audio is stopped before the content switches, since the play buttons are
        // rebound below.
        if (getMediaManager().getMediaPlayState().equals(RecordService.MediaState.IN_PLAY)) {
            getMediaManager().stopPlayback();
        }

        // Once the user has interacted and quickChatTimer is null, a message from a sender other
        // than the one on screen is not shown. Example: the dialog shows a message from A and the
        // user tapped the input; a new message from B arrives through addMessage and joins the
        // list, but the view stays on A. While the timer still runs, any message is shown and the
        // 10 second countdown starts over.
        if (quickChatTimer == null && !currentMessage.getFrom().equals(this.currentMessage.getFrom())) {
            return;
        }

        if (quickChatTimer != null) {
            cancelQuickChatTimer();
            quickChatTimer = new NamedTimer("QUICK CHAT FRAGMENT");
            quickChatTimer.schedule(createFinishTask(), 10000);
        }

        this.currentMessage = currentMessage;
        // Every type-specific view is hidden first, so each case below only has to reveal its own.
        textMessage.setVisibility(View.GONE);
        fileMessageLayout.setVisibility(View.GONE);
        playButtonQuickMessage.setVisibility(View.GONE);
        mapImage.setVisibility(View.GONE);
        fileMessageSticker.setVisibility(View.GONE);
        incomingMessageLayout.setVisibility(View.GONE);
        filePlaceHolder.setVisibility(View.GONE);

        Contact contact = null;

        switch (currentMessage.getMessageType()) {
            // The video and image cases differ only in the play overlay. Each shows
            // fileMessageLayout and sets the thumbnail when one can be loaded, otherwise leaving
            // the image view as it was.
            case video:
                fileMessageLayout.setVisibility(View.VISIBLE);
                playButtonQuickMessage.setVisibility(View.VISIBLE);
                Bitmap thumbnail = loadThumbnail();
                if (thumbnail != null) {
                    fileMessageImage.setImageBitmap(BitmapUtils.processThumbnail(thumbnail));
                }
                break;

            case thumb_video:
                fileMessageLayout.setVisibility(View.VISIBLE);
                playButtonQuickMessage.setVisibility(View.VISIBLE);
                Bitmap thumb = loadThumbnail();
                if (thumb != null) {
                    fileMessageImage.setImageBitmap(BitmapUtils.processThumbnail(thumb));
                }
                break;

            case image:
                fileMessageLayout.setVisibility(View.VISIBLE);
                Bitmap bitmap = loadThumbnail();
                if (bitmap != null) {
                    fileMessageImage.setImageBitmap(BitmapUtils.processThumbnail(bitmap));
                }
                break;

            case thumb_image:
                fileMessageLayout.setVisibility(View.VISIBLE);
                Bitmap bitmapThumb = loadThumbnail();
                if (bitmapThumb != null) {
                    fileMessageImage.setImageBitmap(BitmapUtils.processThumbnail(bitmapThumb));
                }
                break;

            // Map snapshots are found by message id as a png file in the map images directory,
            // with the map drawable shown while loading.
            case location:
                mapImage.setVisibility(View.VISIBLE);
                String imagePath = FilePaths.INSTANCE.getMapImagesDir() + currentMessage.getMsgId() + ".png";
                mapImageLoader.loadImage(imagePath, mapImage, R.drawable.map);
                break;

            // The sticker number picks the loader. Values from 2000 up use the animated loader and
            // 1000 to 1999 the static loader keyed by msgInfo. Value 0 treats msgInfo as a pack
            // name, shown only when the sticker map knows it, with the view first sized to that
            // sticker's height. Values from 1 to 999 show nothing.
            case sticker:
                fileMessageSticker.setVisibility(View.VISIBLE);
                int rangNumber = 0;
                try {
                } catch (Exception e) {
                }
                if (rangNumber >= 2000) {
                    animatedStickerLoader.loadSticker(currentMessage, fileMessageSticker, R.drawable.sticker_loading);
                } else if (rangNumber >= 1000) {
                    fileMessageSticker.getLayoutParams().height = stickerLoader.getStickerHeight(currentMessage.getMsgInfo());
                    stickerLoader.loadSticker(currentMessage.getMsgInfo(), fileMessageSticker, 0);
                } else if (rangNumber == 0) {
                    String packName = currentMessage.getMsgInfo();
                    if (stickerLoader.getStickerMap().containsKey(packName)) {
                        String dirName = (String) stickerLoader.getStickerMap().get(packName);
                        fileMessageSticker.getLayoutParams().height = stickerLoader.getStickerHeight(dirName);
                        stickerLoader.loadSticker(dirName, fileMessageSticker, 0);
                    }
                }
                break;

            case text:
                textMessage.setVisibility(View.VISIBLE);
                // parseEmojis returns HTML that Html.fromHtml renders, with SmileGetterItem acting
                // as the image getter for embedded images; a null result clears the text.
                String msgText = currentMessage.getMsg();
                String photoAsString = SmileGetterItem.Companion.parseEmojis(msgText);
                if (photoAsString == null) {
                    textMessage.setText("");
                } else {
                    textMessage.setText(Html.fromHtml(photoAsString,
                            new SmileGetterItem(MainApplication.Companion.getMainContext().getResources(), false), null));
                }
                break;

            case voice:
                fileMessageLayout.setVisibility(View.GONE);
                incomingMessageLayout.setVisibility(View.VISIBLE);

                // The play icon mirrors the media manager's overall play state, not this
                // message's, and the button is disabled while a recording runs. Transfer state
                // overrides this: a failed transfer enables it with the resend icon, and a message
                // whose transfer is done but whose status is still pending disables it.
                if (getMediaManager().getMediaPlayState().equals(RecordService.MediaState.IN_PLAY)) {
                    voicePlayButton.setImageResource(R.drawable.voice_pause);
                } else {
                    voicePlayButton.setImageResource(R.drawable.voice_play);
                }

                setEnabledState(voicePlayButton, getMediaManager().getMediaRecordState() != RecordService.MediaState.RECORDING);
                if (this.currentMessage.isMessageTransferStatusFaild()) {
                    setEnabledState(voicePlayButton, true);
                    voicePlayButton.setImageResource(R.drawable.vois_msg_resend);
                } else if (this.currentMessage.getTransferStatus() == MessageTransferStatus.transferDone && this.currentMessage.getStatus() == MessageStatus.pending) {
                    setEnabledState(voicePlayButton, false);
                } else {
                    setEnabledState(voicePlayButton, getMediaManager().getMediaRecordState() != RecordService.MediaState.RECORDING);
                }

                AnimationUtils2.setVoiceDuration(this.currentMessage.getMsg(), incomingVoiceDuration);
                // The time label is left unchanged for messages whose time is 0.
                if (this.currentMessage != null && this.currentMessage.getTime() != 0) {
                    messageDate.setText(DateTimeUtils.formatTime(this.currentMessage.getTime(), MainApplication.Companion.getMainContext()));
                }

                voicePlayButton.setOnClickListener(playVoiceListener);
                incomingMessageLayout.setOnClickListener(openFullScreenListener);
                if (this.currentMessage != null) {
                    bindVoiceWave(this.currentMessage, audioWaveView, voicePlayButton);
                }

                break;

            case file:
                fileMessageLayout.setVisibility(View.GONE);
                incomingMessageLayout.setVisibility(View.GONE);
                filePlaceHolder.setVisibility(View.VISIBLE);
                showFileMessage(currentMessage);
                break;

            // If the user's identity is no longer a member of the group, the emoji grid and input
            // are hidden. join and kick have no break, so they then fall through and render the
            // group action text like the three cases below.
            case join:
            case kick:
                Conversation conversation = getConversationService().getConversationByJid(currentMessage.getChat());
                if (!conversation.getZangiGroup().containsMember(getIdentityUsername())) {
                    gridView.setVisibility(View.GONE);
                    editTextLayout.setVisibility(View.GONE);
                }
            case leave:
            case changename:
            case change_avatar:
                textMessage.setVisibility(View.VISIBLE);
                MessageTextFormatter.setGroupActionText(getContext(), textMessage, currentMessage);
                break;

            // The group creation and deletion text falls back to the sender and then to an empty
            // string; the chosen text is also written back into the message with setMsg.
            case group_create:
            case group_delete:
                String msgTxt = MessageTextFormatter.getGroupActionText(getContext(), currentMessage);
                if (msgTxt == null || msgTxt.isEmpty()) {
                    if (currentMessage.getFrom() != null && !currentMessage.getFrom().isEmpty()) {
                        msgTxt = currentMessage.getFrom();
                    } else {
                        msgTxt = "";
                    }
                }
                currentMessage.setMsg(msgTxt);
                textMessage.setVisibility(View.VISIBLE);
                textMessage.setText(msgTxt);
                break;

            // Any other type shows its raw text, and nothing when that text is null.
            default: {
                String msgText2 = currentMessage.getMsg();
                if (msgText2 != null) {
                    textMessage.setVisibility(View.VISIBLE);
                    textMessage.setText(msgText2);
                }
            }
        }

        // The sender number gets a plus prefix; in one-to-one chats the same prefixed number also
        // keys the avatar lookup.
        String from = currentMessage.getFrom();
        String number = PhoneUtils.addPlusPrefix(from);
        MessageStorage so = Engine.getInstance().getMessageStorage();
        // Numbers are stored without "+": the lookup that drops it finds the contact.
        ContactNumber contactNumber = so.findContactNumber(number, null);
        if (contactNumber != null) {
            contact = contactNumber.getFirstContact();
        }

        // An arrow shows only where the list has a neighbour, and INVISIBLE keeps its space so the
        // layout does not shift. With three messages, index 0 shows only next, and index 2 shows
        // only previous.
        if (currentIndex > 0) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.INVISIBLE);
        }

        if (currentIndex < messages.size()-1) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }

        // Without a conversation the header is not updated and no transfer callback is attached.
        if (conversation == null) return;

        String userName = "";
        // Group chats show the group name and avatar plus the sender's name, and hide the call
        // button. One-to-one chats show one name, taken from contacts or, when there is no
        // contact, from the stored profile for the number in E.164 form without the plus.
        if (conversation.isGroup()) {
            quickChatGroupLayout.setVisibility(View.VISIBLE);
            contactNameText.setVisibility(View.GONE);
            userName = conversation.getZangiGroup().getFiledName();
            groupAvatarLoader.loadAvatar(conversation.getZangiGroup().getFiledUid(), contactAvatar, R.drawable.group_chat_default_avatar);
            callButton.setVisibility(View.INVISIBLE);
            groupNameText.setText(userName);

            String displayName = MessageTextFormatter.getSenderName(currentMessage.getFrom(), currentMessage.getEmail());
            groupContactNameText.setText(displayName);
        } else {
            if (contact == null) {
                String phone = PhoneUtils.toE164WithoutPlus(number, PhoneUtils.getDefaultZipCode(), false);
                userName = ZangiProfileServiceImpl.setNameByProfile(getProfileRepository().getProfile(phone), phone);
            } else {
                userName = contact.getName();
            }

            contactAvatarLoader.loadAvatar(number, contactAvatar, R.drawable.ic_default_contact_avatar);

            quickChatGroupLayout.setVisibility(View.GONE);
            contactNameText.setVisibility(View.VISIBLE);
            contactNameText.setText(userName);
        }

        if (currentMessage.isFileMessage()) {
            // A file message whose transfer id is positive and that is still in the sending
            // process gets a progress callback, stored in pendingCallbacks under its id and handed
            // to the messaging service. Any other file message has its stored callback dropped.
            if (currentMessage.getFileTransferId() > 0 && currentMessage.isInSendingProcess()) {
                putCallback(currentMessage.getMsgId(), new FileTransferCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(final int uploadId, final long progress) {
                        // Each callback moves to the main thread through the call controller; when
                        // there is no controller, the update is dropped.
                        if (getCallController() != null) {
                            getCallController().runOnMainThread(() -> updateFileProgress(currentMessage, progress));
                        }
                    }

                    @Override
                    public void onComplete(final int uploadId, final String downloadUrl) {
                        // On completion, and only when the message on screen has the same transfer
                        // id, every listed message with this upload id is marked delivered and the
                        // last one found is shown again.
                        if (getCallController() != null) {
                            getCallController().runOnMainThread(() -> {
                                bindFileProgress(currentMessage);
                                if (QuickChatFragment.this.currentMessage.getFileTransferId() == uploadId) {
                                    ZangiMessage zangiMessage = null;
                                    for (int i=0; i < messages.size(); i++) {
                                        ZangiMessage m = messages.get(i);
                                        if (m.getFileTransferId() == uploadId) {
                                            zangiMessage = messages.get(i);
                                            zangiMessage.setStatus(MessageStatus.delivery);
                                        }
                                    }
                                    if (zangiMessage != null) {
                                        showMessage(zangiMessage);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(final int uploadId) {
                        if (getCallController() != null) {
                            getCallController().runOnMainThread(() -> resetMusicProgress());
                        }
                    }

                    @Override
                    public void onCanceled(final int uploadId) {

                    }
                });

                getMessagingService().setTransferCallback(currentMessage, getCallback(currentMessage.getMsgId()));

            } else {
                removeCallback(currentMessage.getMsgId());
            }
        }

        rootView.invalidate();
    }

    /**
     * Fills the file placeholder for a file message and wires its buttons, returning early when
     * the fragment is not attached. Audio files show the play button. Unknown and unsupported
     * documents show the extension and use the message text as the name. Other files show only the
     * name.
     */
    private void showFileMessage(final ZangiMessage msg) {
        if (!isAdded()) return;
        FileExtensionType type = BitmapUtils.getFileExtensionType(msg.getZangiFileInfo().getFileType());
        switch (type) {
            case AUDIO:
                int cur = getMediaManager().getPlaybackPosition(msg.getMsgId());
                if (cur != -1) {
                    filePlayerSeekBar.setProgress(0);
                }
                if (msg.getZangiFileInfo() != null) {
                    docFileName.setText(msg.getZangiFileInfo().getFileName());
                }
                fileExtension.setVisibility(View.GONE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.VISIBLE);
                break;
            case UNKNOWN:
            case UNSUPPORTED_DOCUMENT:
                if(msg.getMsg()!=null){
                    docFileName.setText(msg.getMsg());
                }
                fileExtension.setVisibility(View.VISIBLE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.GONE);
                break;
            default:
                if (msg.getZangiFileInfo() != null) {
                    docFileName.setText(msg.getZangiFileInfo().getFileName());
                }
                fileExtension.setVisibility(View.GONE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.GONE);
                break;
        }

        // The formatted file size goes into the audioFileName view for every file type.
        audioFileName.setText(BitmapUtils.formatFileSize(msg.getFileSize(), false));
        outgoingFileStatusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the file stored in the media directory under its file name, passing the
                // file type separately.
                ZangiFileUtils.openDocument(FilePaths.INSTANCE.getMediaDir() + msg.getZangiFileInfo().getFileName(), msg.getZangiFileInfo().getFileType(), (getActivity()));
            }
        });

        outgoingMessageLayout.setOnClickListener(openFullScreenListener);

        // A failed transfer disables play and open. Otherwise both are enabled, play only while no
        // recording runs, and the play icon shows pause when this very message is the one playing.
        if (msg.isMessageTransferStatusFaild()) {
            setEnabledState(playMusicButton, false);
            setEnabledState(outgoingFileStatusImage, false);
        } else {
            setEnabledState(outgoingFileStatusImage, true);
            reloadMusicButton.setVisibility(View.GONE);
            setEnabledState(playMusicButton, getMediaManager().getMediaRecordState() != RecordService.MediaState.RECORDING);
            if (getMediaManager().getCurrentVoiceId().equals(msg.getMsgId()) && getMediaManager().getMediaPlayState().equals(RecordService.MediaState.IN_PLAY)) {
                playMusicButton.setImageResource(R.drawable.music_pause);
            } else {
                playMusicButton.setImageResource(R.drawable.music_play);
            }
        }

        if (playMusicButton != null) {
            playMusicButton.setOnClickListener(v -> {
                try {
                    // Playback uses the media directory plus the file name and type joined by a
                    // dot. After playFile, isPlayPaused decides whether the seek bar or the file
                    // name is shown.
                    String fullPath = FilePaths.INSTANCE.getMediaDir() + msg.getZangiFileInfo().getFileName() + "." + msg.getZangiFileInfo().getFileType();
                    getMediaManager().playFile(fullPath, msg.getMsgId(), filePlayerSeekBar);
                    if (!getMediaManager().isPlayPaused()) {
                        playMusicButton.setImageResource(R.drawable.music_pause);
                        docFileName.setVisibility(View.GONE);
                        filePlayerSeekBar.setVisibility(View.VISIBLE);
                    } else {
                        playMusicButton.setImageResource(R.drawable.music_play);
                        docFileName.setVisibility(View.VISIBLE);
                        filePlayerSeekBar.setVisibility(View.GONE);
                    }
                } catch (IOException e) {
                    Logger.error(logTag5, e.toString());
                }
            });
        }

        cancelMusicButton.setOnClickListener(v -> {
            // Cancelling has effect only when isMessageSent is true; the message is then marked
            // transferFailed, stored, and the controls return to the retry state.
            if (getMessagingService().isMessageSent(currentMessage)) {
                currentMessage.setTransferStatus(MessageTransferStatus.transferFailed);
                getConversationService().updateMessageTransfer(currentMessage);
                resetMusicProgress();
            }
        });

        filePlayerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar sb) {
                // Seeking happens once, when the drag ends, using the bar's final position.
                getMediaManager().seekFile(msg.getFilePath(), msg.getMsgId(), sb, sb.getProgress());
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });

        AnimationUtils2.setFileTypeImage(MainApplication.Companion.getMainContext(), outgoingFileStatusImage, type);
    }

    /**
     * Reached only through startRecordingWithPermission. The swipe state and record overlay are
     * set up before the recorder starts, and the auto-close timer is cancelled so the dialog
     * cannot finish in the middle of a recording.
     */
    private void startRecording(View view) {
        beginSwipe(view);
        cancelQuickChatTimer();
        markMessageRead();
        getMediaManager().startRecord();
    }

    /**
     * Resolves the views inside the file placeholder and starts them with the progress ring
     * visible, play hidden and the reload button showing the download image. showMessage keeps the
     * whole placeholder hidden unless a file message is displayed.
     */
    private void bindViews(final View rootView) {
        filePlaceHolder = rootView.findViewById(R.id.file_place_holder);
        visualizerView = rootView.findViewById(R.id.visualizer_view);
        visualizerBackground = rootView.findViewById(R.id.visualizer_view_background);

        outgoingMessageLayout = (LinearLayout) filePlaceHolder.findViewById(R.id.outgoing_message_layout);
        filePlayerSeekBar = (SeekBar) filePlaceHolder.findViewById(R.id.file_player_seek_bar);
        musicProgressBar = (CircularProgressBar) filePlaceHolder.findViewById(R.id.music_progress_bar);
        musicProgressBar.setVisibility(View.VISIBLE);
        cancelMusicButton = (ImageView) filePlaceHolder.findViewById(R.id.cancel_music_button);
        FrameLayout musicButtons = (FrameLayout) filePlaceHolder.findViewById(R.id.music_buttons);
        playMusicButton = (ImageView) filePlaceHolder.findViewById(R.id.play_music_button);
        outgoingFileStatusImage = (ImageView) filePlaceHolder.findViewById(R.id.outgoing_file_status_image);
        fileExtension = (TextView) filePlaceHolder.findViewById(R.id.file_extension);
        docFileName = (TextView) filePlaceHolder.findViewById(R.id.doc_file_name);
        audioFileName = (TextView) filePlaceHolder.findViewById(R.id.audio_file_name);

        AnimationUtils2.animate(docFileName);
        AnimationUtils2.animate(audioFileName);

        TextView fileMessageDate = (TextView) filePlaceHolder.findViewById(R.id.message_date);

        reloadMusicButton = (ImageView) filePlaceHolder.findViewById(R.id.reload_music_button);

        musicProgressBar.setVisibility(View.VISIBLE);
        playMusicButton.setVisibility(View.GONE);
        reloadMusicButton.setImageResource(R.drawable.download_music);
    }

    /**
     * Both fades start from the view's current alpha and take 200 ms, so a fade that interrupts
     * another goes on from where the first stopped.
     */
    private void fadeIn(final View view) {
        if (view == null) return;
        AnimationUtils2.createAlphaAnimator(view, view.getAlpha(), 1f, 200).start();
    }

    private void fadeOut(final View view) {
        if (view == null) return;
        AnimationUtils2.createAlphaAnimator(view, view.getAlpha(), 0f, 200).start();
    }


    /**
     * Last step after a swipe ends: the button shrinks from 1.2 back to the scale saved in
     * showRecordOverlay over 100 ms, and only once that finishes is the recording layout hidden.
     */
    private void scaleOutAndReset(final View recordButton) {
        ObjectAnimator scaleAnimator = AnimationUtils2.createScaleAnimator(recordButton, 1.2f, originalScale, 100);
        scaleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                toggleRecordingLayout(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        scaleAnimator.start();
    }

    /**
     * Returns the callback stored under the given message id, or null when there is none.
     */
    private FileTransferCallback getCallback(String fileName) {
        return pendingCallbacks.get(fileName);
    }

    /**
     * Drives hold-to-record on the send-voice button: pressing starts, dragging left far enough
     * cancels, and releasing stops and sends. Returning true for every event keeps the move and up
     * events of the gesture coming to this listener.
     */
    private View.OnTouchListener voiceTouchListener = new View.OnTouchListener() {
        boolean recording = false;

        @Override
        public boolean onTouch(View recordButton, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // When storage is full only the dialog appears; recording stays false, so the
                    // matching release does nothing.
                    if (BitmapUtils.isStorageFull()) {
                        showStorageFullDialog();
                        break;
                    }
                    recording = true;
                    // A press while the media manager is already recording leaves that recording
                    // running, but still sets recording so the release stops it.
                    if (getMediaManager().getMediaRecordState().equals(RecordService.MediaState.RECORDING)) {
                        break;
                    }
                    startRecordingWithPermission(recordButton);
                    break;
                case MotionEvent.ACTION_MOVE:
                    handleSwipe(recordButton, e);
                    break;
                case MotionEvent.ACTION_UP:
                    if (recording) {
                        recording = false;
                        // If the finger never reached the threshold, swiping is still true and
                        // endSwipe animates the button back. A completed swipe has already called
                        // endSwipe, so only the layout toggle is left.
                        if (swiping) {
                            endSwipe(recordButton);
                        } else {
                            toggleRecordingLayout(false);
                        }

                        long duration = System.currentTimeMillis();
                        getMediaManager().stopRecording(null);

                        int dur = ScreenUtils.toSeconds((long) getMediaManager().getRecordDuration(getMediaManager().getRecordFilePath()));
                        // A recording under one second, or one cancelled by a completed swipe, is
                        // deleted. Otherwise it is sent only if its file exists, and the dialog
                        // then closes. Example: a duration that converts to 0 seconds is
                        // discarded.
                        if (dur < 1 || swipeCompleted) {
                            stopVoicePlayback();
                        } else {
                            if (fileExists(getMediaManager().getRecordFilePath())) {
                                sendVoiceMessage(getMediaManager().getRecordFilePath(), dur, "" + System.currentTimeMillis());
                                finishActivity();
                            }
                        }

                        // Whether the recording was sent or discarded, the start time, clock and
                        // visualizer are reset.
                        voiceStartTime = 0;
                        stopRecordTimer();
                    }
                    break;
            }

            return true;
        }
    };

    private boolean fileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Transfer callbacks keyed by message id, kept so showMessage hands the same instance to the
     * messaging service and onDetach can detach it.
     */
    private Map<String, FileTransferCallback> pendingCallbacks = new HashMap<>();

    /**
     * A second callback for the same id replaces the first.
     */
    private void putCallback(String messageId, FileTransferCallback callback) {
        pendingCallbacks.put(messageId, callback);
    }

    private void removeCallback(String messageId) {
        if (pendingCallbacks.containsKey(messageId)) {
            pendingCallbacks.remove(messageId);
        }
    }

    /**
     * When checkPermission returns true, recording starts at once; otherwise the callback starts
     * it when the result arrives with granted set.
     */
    private void startRecordingWithPermission(View recordButton) {
        boolean isPermission = PermissionUtils.checkPermission(getActivity(), 1001, true, (permissions, granted) -> {
            if (granted) {
                startRecording(recordButton);
            }
        });

        if (isPermission) {
            startRecording(recordButton);
        }
    }

    /**
     * Adds a newly arrived message to the navigation list and shows it. The id set absorbs
     * duplicates. The list is then rebuilt from the ids sorted as strings, each reloaded from
     * storage, skipping ids that no longer resolve. String order goes character by character, so
     * "m10" sorts before "m9". The index moves to the last entry, though showMessage's sender
     * check may still keep the current view.
     */
    public void addMessage(ZangiMessage msg) {
        getConfigurationService().putString(AppConstants.currentJidFromQuickChatKey, msg.getChat());
        messageIds.add(msg.getMsgId());
        List<String> l = new ArrayList<>(messageIds);
        Collections.sort(l);
        messages.clear();
        for (int i=0; i<l.size(); i++) {
            ZangiMessage m = getConversationService().getLatestMessage(l.get(i));
            if (m != null) {
                messages.add(m);
            }
        }
        currentIndex = messages.size() - 1;
        showMessage(msg);
    }

    /**
     * Captures the swipe's starting state: the resting translation, a 150 dp cancel threshold
     * converted to pixels, and half the button width, which handleSwipe uses to keep the button
     * centred under the finger.
     */
    private void beginSwipe(View recordButton) {
        swiping = true;
        swipeCompleted = false;
        originalTranslationX = recordButton.getTranslationX();
        swipeThreshold = ScreenUtils.dpToPx(150);
        centerX = recordButton.getMeasuredWidth() / 2;

        toggleRecordingLayout(true);
        showRecordOverlay(sendVoiceButton);
    }

    /**
     * Runs on the UI thread; the storage settings button opens the internal storage settings
     * screen, and the close button only dismisses.
     */
    private void showStorageFullDialog() {
        Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                Intent storageIntent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                startActivityForResult(storageIntent, 0);
            };

            DialogUtils.showAlertDialog(getContext(), R.string.titel_zangi, R.string.full_memory_text, R.string.close, R.string.storage_settings_text, null, listener, true);
        });
    }

    /**
     * Ends the drag: clears swiping, animates the button back to originalTranslationX over 100 ms
     * with deceleration, and then chains scaleOutAndReset.
     */
    private void endSwipe(View recordButton) {
        swiping = false;
        swipeActive = true;

        if (true) { // Always move back
            ObjectAnimator moveAnimator = AnimationUtils2.createTranslationXAnimator(recordButton, recordButton.getTranslationX(), originalTranslationX, 100);
            moveAnimator.setInterpolator(new DecelerateInterpolator());
            moveAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    scaleOutAndReset(recordButton);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            moveAnimator.start();
        }
    }

    /**
     * Watches the reply input. When text appears it swaps the mic for the send button, and when
     * the text empties it swaps back unless an AVSession is active. When the typing setting is on,
     * it also records the time of the last non-empty input and starts the repeating typing timer
     * once. It is a static class that holds the fragment through an explicit field.
     */
    private static class ChatInputWatcher implements TextWatcher {
        final QuickChatFragment fragment;
        long lastInputTime;

        ChatInputWatcher(QuickChatFragment f) {
            fragment = f;
            // -1 means no typing in progress; TypingTimerTask sets it back to that.
            lastInputTime = -1;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing hides an open voice recording layout and restores the mic icon.
            if (fragment.voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                fragment.voiceRecordingLayout.setVisibility(View.GONE);
                fragment.sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }

            if (s.length() > 0) {
                fragment.sendButton.setVisibility(View.VISIBLE);
                fragment.sendVoiceButton.setVisibility(View.GONE);
            } else {
                if (!AVSession.hasActiveSession()) {
                    fragment.sendButton.setVisibility(View.GONE);
                    fragment.sendVoiceButton.setVisibility(View.VISIBLE);
                }
            }

            // SHOW_TYPING is read with a default of true, so the typing tracking runs unless the
            // setting was turned off.
            if (getConversationService().getBooleanSetting(TypingTimer.SHOW_TYPING, TypingTimer.defaultShowTypingSettings)) {
                if (fragment.messageInput.getText().toString().length() > 0) {
                    if (lastInputTime < 0) {
                        String curJid = PhoneUtils.addPlusPrefix(fragment.currentMessage.getFrom());
                        String withoutPlus = PhoneUtils.toE164WithoutPlus(curJid, PhoneUtils.getDefaultZipCode(), false);

                        if (getContactStore().getContactByJid(withoutPlus) == null) {
                            fragment.conversation.isGroup();
                        }
                    }

                    this.lastInputTime = System.currentTimeMillis();
                }

                // The timer is created only once and then repeats; onDetach cancels it.
                if (fragment.typingTimer == null) {
                    fragment.typingTimer = new NamedTimer("Typing timer");
                    final TypingTimerTask typingTask = new TypingTimerTask(this);
                    fragment.typingTimer.schedule(typingTask, TypingTimer.MS_TYPING_COOLDOWN, TypingTimer.MS_TYPING_COOLDOWN);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        /**
         * Runs every MS_TYPING_COOLDOWN, or 5 s. When the last keystroke is at least that old, the
         * typing period is over and lastInputTime returns to -1. Example: input 6 s ago is reset,
         * while input 3 s ago waits for the next run.
         */
        private static class TypingTimerTask extends TimerTask {
            final ChatInputWatcher watcher;

            TypingTimerTask(ChatInputWatcher watcher) {
                this.watcher = watcher;
            }

            @Override
            public void run() {
                if (watcher.lastInputTime > 0) {
                    long currentTime = System.currentTimeMillis();
                    if ((currentTime - watcher.lastInputTime) >= TypingTimer.MS_TYPING_COOLDOWN) {
                        watcher.fragment.conversation.isGroup();
                        watcher.lastInputTime = -1;
                    }
                }
            }
        }
    }

    /**
     * Moves the button with the finger, leftward only. event.getX() is relative to the button, so
     * newX puts its centre under the finger: with translation 0, centerX 40 and a touch at x 10,
     * newX is -30, a 30 pixel shift left. Positions right of the resting one, and those within one
     * pixel of zero, leave the button where it is.
     */
    private void handleSwipe(View recordButton, MotionEvent event) {
        if (!swiping) return;
        swipeActive = true;
        float newX = recordButton.getTranslationX() - centerX + event.getX();

        if (newX < originalTranslationX && Math.abs(newX) > 1f) {
            recordButton.setTranslationX(newX);
        }

        // Once the button is swipeThreshold away from its rest position, the swipe counts as a
        // cancel, and swipeCompleted makes the release discard the recording.
        float distance = Math.abs(originalTranslationX - recordButton.getTranslationX());

        if (distance >= swipeThreshold) {
            swipeCompleted = true;
            endSwipe(recordButton);

            KeyEvent ke = new KeyEvent(KeyEvent.ACTION_UP, 0);
            recordButton.onKeyDown(0, ke);
        }
    }

    /**
     * Clipping is turned off on the parent so the button can draw beyond it at scale 1.2, and the
     * resting scale is saved for scaleOutAndReset. The input hides and the record clock starts as
     * soon as the scale-up begins; a cancelled scale-up restores the input and stops the clock.
     */
    private void showRecordOverlay(View recordButton) {
        ((ViewGroup) recordButton.getParent()).setClipChildren(false);
        originalScale = recordButton.getScaleX();

        ObjectAnimator scaleAnimator = AnimationUtils2.createScaleAnimator(recordButton, recordButton.getScaleX(), 1.2f, 100);
        scaleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                messageInput.setVisibility(View.GONE);
                bottomRecordContainer.setVisibility(View.VISIBLE);
                startRecordTimer();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                messageInput.setVisibility(View.VISIBLE);
                bottomRecordContainer.setVisibility(View.GONE);
                stopRecordTimer();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        scaleAnimator.start();
    }

    /**
     * Draws the stored waveform of a voice message, and changes nothing when the message has no
     * info or byte data. Dragging the wave seeks when the drag ends, and reaching the end resets
     * the play icon.
     */
    private void bindVoiceWave(final ZangiMessage message, final AudioWaveView voiceWave, final ImageView playIcon) {
        if (message.getZangiMessageInfo() == null || message.getByteData() == null) return;

        if (message.getByteData() != null) {
            voiceWave.setRawData(message.getByteData());
        }
        voiceWave.setMinChunkHeight(ScreenUtils.dpToPx(2));
        voiceWave.setChunkWidth(ScreenUtils.dpToPx(2));
        voiceWave.setOnProgressListener(new AudioWaveView.OnProgressListener() {
            @Override
            public void onProgressChanged(float progress, boolean byUser) {

            }

            @Override
            public void onStopTracking(float progress) {
                getMediaManager().seekToPos(message.getFilePath(), message.getMsgId(), voiceWave, (int) voiceWave.getProgress());
            }

            @Override
            public void onProgressComplete(float progress) {
                playIcon.setImageResource(R.drawable.voice_play);
            }
        });

        int cur = getMediaManager().getPlaybackPosition(message.getMsgId());
        if (cur != -1) {
            voiceWave.setProgress(0);
        }
    }

    /**
     * Showing sets the container to alpha 0 before making it visible, so it fades in rather than
     * appearing at full opacity. Hiding makes the container GONE at once and only animates the
     * input and emoji grid back in.
     */
    private void toggleRecordingLayout(boolean visible) {
        if (visible) {
            bottomRecordContainer.setAlpha(0f);
            bottomRecordContainer.setVisibility(View.VISIBLE);
            fadeOut(gridContainer);
            fadeOut(messageInput);
            fadeIn(bottomRecordContainer);
        } else {
            bottomRecordContainer.setVisibility(View.GONE);
            messageInput.setVisibility(View.VISIBLE);
            fadeOut(bottomRecordContainer);
            fadeIn(messageInput);
            fadeIn(gridContainer);
        }
    }


    /**
     * Closing deletes any pending recording file, marks the message read and finishes.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopVoicePlayback();

            markMessageRead();
            finishActivity();
        }
    };

    /**
     * Disabled views are also drawn at half opacity.
     */
    private void setEnabledState(View view, boolean isEnabled) {
        if (isEnabled) {
            view.setAlpha(1f);
            view.setEnabled(true);
        } else {
            view.setAlpha(0.5f);
            view.setEnabled(false);
        }
    }

    /**
     * Opens the full chat for the current message, and does nothing beyond the window flags when
     * conversation is null. The flags let the hosting window show over the lock screen, dismiss
     * the keyguard and turn the screen on. Non-empty typed text becomes pending text for the chat
     * screen. The display name is the group name for groups, otherwise the contact's name,
     * otherwise the number.
     */
    private View.OnClickListener openFullScreenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();

            if (activity != null) {
                Window window = activity.getWindow();

                int keyguardFlag = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
                int turnScreenOnFlag = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                int showWhenLockedFlag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

                window.addFlags(keyguardFlag);
                window.addFlags(showWhenLockedFlag);
                window.addFlags(turnScreenOnFlag);
            }


            // The fixed sender number is used as it is; any other number gets a plus prefix.
            String number = currentMessage.getFrom();
            if (currentMessage.getFrom().equalsIgnoreCase("12125550100")) {
                number = currentMessage.getFrom();
            } else {
                number = PhoneUtils.addPlusPrefix(currentMessage.getFrom());
            }

            Contact contact = null;
            MessageStorage so = Engine.getInstance().getMessageStorage();
            // Numbers are stored without "+": the lookup that drops it finds the contact.
            ContactNumber contactNumber = so.findContactNumber(number, null);
            if (contactNumber != null) {
                contact = contactNumber.getFirstContact();
            }

            MsgNotification notification = new MsgNotification();
            notification.setJid(currentMessage.getChat());

            String txt = messageInput.getText().toString();

            if (conversation != null) {
                if (!TextUtils.isEmpty(txt)) {
                    ChatScreenManager.INSTANCE.setPendingText(txt);
                }

                if (conversation.isGroup()) {
                    notification.setDisplayName(conversation.getZangiGroup().getFiledName());
                    notification.setDisplayNumber(number);
                    openChatFromNotification(notification);
                } else {
                    if (contact != null) {
                        notification.setDisplayName(contact.getName());
                        notification.setDisplayNumber(number);
                    } else {
                        notification.setDisplayName(number);
                        notification.setDisplayNumber(number);
                    }
                    openChatFromNotification(notification);
                }
            }
        }
    };

    /**
     * Started from the application context, which on Android requires FLAG_ACTIVITY_NEW_TASK. The
     * action value 4 and the notification travel as extras, and pendingSuicideStop is cleared
     * first.
     */
    private void openChatFromNotification(MsgNotification notification) {
        pendingSuicideStop = false;
        Intent i = new Intent(MainApplication.Companion.getMainContext(), NavigationManagerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(AppConstants.zangiActionKey, 4);
        i.putExtra(AppConstants.unreadMsgAction, notification);

        MainApplication.Companion.getMainContext().startActivity(i);
    }

    /**
     * Sends only trimmed, non-empty text; blank input is ignored and the dialog stays open.
     * Registration is restarted first when not connected, then the text goes to the current
     * message's chat with the user's email and group flag, the message is marked read and the
     * dialog closes.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageInput == null || messageInput.getText() == null) return;
            String message = messageInput.getText().toString().trim();

            if (message.length() > 0) {
                if (!RegistrationService.INSTANCE.isConnected()) {
                    RegistrationService.INSTANCE.startRegistrationThread();
                }

                getMessagingService().sendTextMessage(currentMessage.getChat(), message, UserInfoHelper.INSTANCE.getUserEmail(), currentMessage.isGroup(), null, null, false);

                markMessageRead();

                finishActivity();
            }
        }
    };

    /**
     * Plays the voice note stored as the message id plus ".m4a" in the media directory, using the
     * duration label as the timer view; an IOException is only logged.
     */
    private View.OnClickListener playVoiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelQuickChatTimer();
            markMessageRead();

            String voiceFileName = currentMessage.getMsgId() + ".m4a";
            File voiceFile = new File(FilePaths.INSTANCE.getMediaDir() + voiceFileName);

            getMediaManager().setNewTimer(incomingVoiceDuration, false);

            try {
                getMediaManager().playVoice(voiceFile.getAbsolutePath(), currentMessage.getMsgId(), audioWaveView);
            } catch (IOException e) {
                Logger.error(logTag5, e.getMessage());
            }
        }
    };

    /**
     * Stops playback and marks the current message read before moving; the index never goes below
     * 0, and the newly shown message is marked read too. Because the timer is cancelled first,
     * showMessage skips a target that comes from another sender.
     */
    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getMediaManager().stopPlayback();
            cancelQuickChatTimer();
            markMessageRead();

            if (currentIndex != 0) {
                currentIndex--;
            }

            showMessage(messages.get(currentIndex));
            markMessageRead();
        }
    };

    /**
     * Mirrors the previous-button listener, moving forward and stopping at the last index.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getMediaManager().stopPlayback();
            cancelQuickChatTimer();
            markMessageRead();

            if (currentIndex < messages.size() - 1) {
                currentIndex++;
            }

            showMessage(messages.get(currentIndex));
            markMessageRead();
        }
    };



    /**
     * Returning false leaves the long click unconsumed, so the input keeps its default long-press
     * handling.
     */
    private View.OnLongClickListener micLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            cancelQuickChatTimer();
            markMessageRead();

            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
            return false;
        }
    };

    /**
     * Tapping the input counts as interaction: it stops the auto-close and marks the message read.
     */
    private View.OnClickListener inputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelQuickChatTimer();
            markMessageRead();

            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
        }
    };

    /**
     * Calls the sender at "+" plus the number with its server suffix removed. The auto-close timer
     * is cancelled only when _makeCall returns false, and the activity finishes in both cases.
     */
    private View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            markMessageRead();
            boolean isTwinx = CallHelper._makeCall(
                    getActivity(),
                    "+" + PhoneUtils.removeServerSuffix(currentMessage.getFrom()),
                    currentMessage.getEmail());

            if (!isTwinx) {
                cancelQuickChatTimer();
            }
            finishActivity();
        }
    };

    /**
     * Inserts the emoji's text at the cursor. A selection in either direction is replaced, so one
     * running from 5 back to 2 replaces characters 2 to 5. With no cursor, shown by a negative
     * start, the text is appended.
     */
    private AdapterView.OnItemClickListener smileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            cancelQuickChatTimer();
            markMessageRead();

            EditText editText = messageInput;

            SmileItem item = (SmileItem) (smileAdapter.getItem(position));

            SpannableString span = new SpannableString(item.getText());

            int start;
            int end;

            start = editText.getSelectionStart();
            end = editText.getSelectionEnd();

            if (start < 0) {
                editText.append(span);
            } else {
                editText.getText().replace(Math.min(start, end), Math.max(start, end), span, 0, span.length());
            }
        }
    };

    /**
     * Shows upload progress with cancel available. Values of 5 or less display as 5, so the ring
     * never looks empty: 2 shows as 5, and 40 as 40.
     */
    private void updateFileProgress(final ZangiMessage message, long percentage) {
        if (message.getMessageType() == MessageType.file) {
            musicProgressBar.setVisibility(View.VISIBLE);
            reloadMusicButton.setVisibility(View.GONE);

            cancelMusicButton.setVisibility(View.VISIBLE);
            playMusicButton.setVisibility(View.GONE);

            if (percentage > 5) {
                musicProgressBar.setProgress(percentage);
            } else {
                musicProgressBar.setProgress(5);
            }
        }
    }

    private TextWatcher inputTextWatcher = new ChatInputWatcher(this);

    /**
     * Constants shared by the handler and the typing watcher: the handler's message code, the 5
     * second typing cooldown, and the typing setting's key and default.
     */
    private static class TypingTimer {
        private static final int UPDATE_TIMER_MESSAGE_UI = 1;
        private final static long MS_TYPING_COOLDOWN = 5 * 1000;
        private static final String SHOW_TYPING = "SHOW_TYPING";
        private static final boolean defaultShowTypingSettings = true;

    }
}

/*
 * Shows a screen of notification switches and sound-choice rows, starts the switches from the
 * storage service, and saves each change through SoundVibrateHelperUtils.setSettings under a
 * string key. Each row layout has a click listener that flips its switch, and each switch has a
 * change listener that saves the new value, so a row tap and a direct toggle end in the same save
 * path. The message, group and call sound rows open a two-entry dialog and keep the choice in a
 * matching isActive field and label. Some changes also set a flag in the "NOTIFICATION" shared
 * preferences, quick-chat changes push the user status, and join-notification changes go to the
 * HTTP service on a background executor.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.c_2;
import androidx.appcompat.widget.SwitchCompat;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.SoundVibrateHelperUtils;
import com.zalrebex.project.items.MultiStringListItem;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ProtectedAppHandler;
import com.zalrebex.project.utils.ProtectedAppHandlerKt;
import com.zalrebex.project.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fragment built on BaseScreen, whose getStorageService and getConfigurationService supply the
 * starting switch values; the view fields below are null until onCreateView has run.
 */
public class NotificationSettingsFragment extends BaseScreen {
    /**
     * Assigned in onCreateView; the row listeners below dereference these switches, so they rely
     * on the view having been created first.
     */
    private SwitchCompat showPreviewsCheckBox;
    private SwitchCompat messageInappSoundCheckBox;
    private SwitchCompat chatInappSoundCheckBox;
    private SwitchCompat messageInappVibrateCheckBox;
    private SwitchCompat groupInappSoundCheckBox;
    private SwitchCompat groupInappVibrateCheckBox;
    private SwitchCompat callInappSoundCheckBox;
    private SwitchCompat callInappVibrateCheckBox;
    private SwitchCompat showQuickChatCheckBox;
    /**
     * Always looked up, but only given a stored value and a change listener when isNotifyJoins is
     * true.
     */
    private SwitchCompat joinNotifyCheckBox;

    /**
     * Labels showing the current sound choice; filled by the check*RingType methods and updated by
     * the choice dialogs and by reset.
     */
    private TextView choosenMessageSoundText;
    private TextView choosenGroupSoundText;
    private TextView choosenCallSoundText;
    /**
     * True means the phone default sound is chosen and false means the titel_zangi entry;
     * check*RingType overwrites all three at the end of onCreateView, so these starting values are
     * replaced before any sound row can be tapped.
     */
    private boolean isActiveMessageRingType;
    private boolean isActiveGroupRingType;
    private boolean isActiveCallRingType = true;
    private boolean dontAskChecked = false;
    /**
     * Log tag for failures of the background join-setting request.
     */
    private static final String TAG = NotificationSettingsFragment.class.getCanonicalName();
    /**
     * Copied from Constants when the fragment is built; it decides whether the join row is shown
     * and is the default for the stored JOIN_PUSH value.
     */
    private boolean isNotifyJoins = Constants.IS_NOTIFY_WHO_JOINS;

    /**
     * Flips the switch and writes the key; setChecked also fires the change listener attached in
     * onCreateView, which writes the same key again and, on turning off, also turns quick chat
     * off.
     */
    View.OnClickListener showPreviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (showPreviewsCheckBox.isChecked()) {
                showPreviewsCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.SHOW_PREVIEW", String.valueOf(false));
            } else {
                showPreviewsCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.SHOW_PREVIEW", String.valueOf(true));
            }

        }
    };

    /**
     * Toggles messageInappSoundCheckBox, which onCreateView looks up in the block after this row's
     * own layout; its change listener also sets the SMS change flag.
     */
    View.OnClickListener messageInAppSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageInappSoundCheckBox.isChecked()) {
                messageInappSoundCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.MESSAGE_SOUND", String.valueOf(false));
            } else {
                messageInappSoundCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.MESSAGE_SOUND", String.valueOf(true));
            }

        }
    };

    /**
     * Toggles the chat switch; that switch's change listener writes CHAT_SOUND only and sets no
     * change flag.
     */
    View.OnClickListener chatInAppSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (chatInappSoundCheckBox.isChecked()) {
                chatInappSoundCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.CHAT_SOUND", String.valueOf(false));
            } else {
                chatInappSoundCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.CHAT_SOUND", String.valueOf(true));
            }

        }
    };

    /**
     * Toggling through setChecked fires the vibrate switch's change listener, which also sets the
     * SMS change flag.
     */
    View.OnClickListener messageInAppVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageInappVibrateCheckBox.isChecked()) {
                messageInappVibrateCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.MESSAGE_VIBRATE", String.valueOf(false));
            } else {
                messageInappVibrateCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.MESSAGE_VIBRATE", String.valueOf(true));
            }

        }
    };

    /**
     * Passes the current message ring-type flag so the matching entry is marked, and the key makes
     * chooseSelectedItem open the message dialog.
     */
    View.OnClickListener messageSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            chooseSelectedItem(isActiveMessageRingType, R.string.message_sound_text, "com.upcosystems.upco.MESSAGE_SOUND_TYPE");
        }
    };

    /**
     * The group sound switch's change listener also runs when setChecked changes it here, setting
     * the group change flag.
     */
    View.OnClickListener groupInAppSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupInappSoundCheckBox.isChecked()) {
                groupInappSoundCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.GROUP_SOUND", String.valueOf(false));
            } else {
                groupInappSoundCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.GROUP_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * As with group sound, the switch's change listener also sets the group change flag.
     */
    View.OnClickListener groupInAppVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupInappVibrateCheckBox.isChecked()) {
                groupInappVibrateCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.GROUP_VIBRATE", String.valueOf(false));
            } else {
                groupInappVibrateCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.GROUP_VIBRATE", String.valueOf(true));
            }

        }
    };

    /**
     * Same path as the message row, keyed to the group sound type.
     */
    View.OnClickListener groupSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            chooseSelectedItem(isActiveGroupRingType, R.string.group_sound_text, "com.upcosystems.upco.GROUP_SOUND_TYPE");
        }
    };

    /**
     * The call sound switch's change listener also sets the call change flag.
     */
    View.OnClickListener callInAppSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callInappSoundCheckBox.isChecked()) {
                callInappSoundCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.CALL_SOUND", String.valueOf(false));
            } else {
                callInappSoundCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.CALL_SOUND", String.valueOf(true));
            }

        }
    };

    /**
     * The call vibrate switch's change listener also sets the call change flag.
     */
    View.OnClickListener callInAppVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callInappVibrateCheckBox.isChecked()) {
                callInappVibrateCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.CALL_VIBRATE", String.valueOf(false));
            } else {
                callInappVibrateCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.CALL_VIBRATE", String.valueOf(true));
            }

        }
    };

    /**
     * Same path as the message row, keyed to the call sound type.
     */
    View.OnClickListener callSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            chooseSelectedItem(isActiveCallRingType, R.string.call_sound_text, "com.upcosystems.upco.CALL_SOUND_TYPE");
        }
    };

    /**
     * Flips quick chat, saves it and sends the user status; the switch's change listener then also
     * runs, so turning it on forces previews on as well.
     */
    View.OnClickListener quickChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (showQuickChatCheckBox.isChecked()) {
                showQuickChatCheckBox.setChecked(false);
                SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(false));
                Engine.getInstance().getMessagingService().sendUserStatus();
            } else {
                showQuickChatCheckBox.setChecked(true);
                SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(true));
                Engine.getInstance().getMessagingService().sendUserStatus();
            }
        }
    };

    /**
     * Flipping the switch fires its change listener, which also calls showJoinPush, so the join
     * setting is written and sent from both this listener and the change listener.
     */
    View.OnClickListener joinNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (joinNotifyCheckBox.isChecked()) {
                joinNotifyCheckBox.setChecked(false);
                showJoinPush(false);
            } else {
                joinNotifyCheckBox.setChecked(true);
                showJoinPush(true);
            }

        }
    };

    /**
     * Only opens a confirmation; nothing is reset unless the positive button is pressed.
     */
    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialogUtils.showAlertWithMessage(getContext(), R.string.titel_zangi, R.string.confirm_reset_settings_text, R.string.reset_button_text, R.string.cancel, positiveClickListener, negativeClickListener, true);
        }
    };

    /**
     * Confirms the reset and restores every default in resetFunctionality.
     */
    DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetFunctionality();
        }
    };

    /**
     * Cancel leaves every setting unchanged.
     */
    DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the returned view is attached by the
        // framework.
        View view = inflater.inflate(R.layout.notification_settings_layout, container, false);

        // show preview settings
        RelativeLayout showPreviewRelativeLayout = (RelativeLayout) view.findViewById(R.id.show_preview_layout);
        // The whole row is clickable, not only the switch, so both paths must keep the key in
        // step.
        showPreviewRelativeLayout.setOnClickListener(showPreviewClickListener);
        showPreviewsCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_show_preview_status);
        // Previews default to on when nothing is stored.
        boolean previewInApp = getStorageService().getBooleanSetting("com.upcosystems.upco.SHOW_PREVIEW", true);
        // The value is set before the change listener is attached, so loading the stored state
        // does not trigger a save; the same order is used for every switch below.
        showPreviewsCheckBox.setChecked(previewInApp);
        showPreviewsCheckBox.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.SHOW_PREVIEW", String.valueOf(isChecked));
                // Turning previews off also turns quick chat off, which fires the quick-chat
                // listener (another save plus a user-status send); turning previews on leaves
                // quick chat as it is.
                if (!isChecked) {
                    showQuickChatCheckBox.setChecked(isChecked);
                    SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(isChecked));
                }
            }
        });

        // message in-app sound layout and chat in-app sound switch
        RelativeLayout messageInAppSound = (RelativeLayout) view.findViewById(R.id.message_inapp_sound_layout);
        messageInAppSound.setOnClickListener(messageInAppSoundClickListener);
        // This block pairs the message-sound row layout with the chat switch; the row's click
        // listener toggles the message switch instead.
        chatInappSoundCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_chat_in_app_sounds);
        chatInappSoundCheckBox.setChecked(getStorageService().getBooleanSetting("com.upcosystems.upco.CHAT_SOUND", true));
        chatInappSoundCheckBox.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.CHAT_SOUND", String.valueOf(isChecked));
            }
        });

        // chat in-app sound layout and message in-app sound switch
        RelativeLayout chatInappSound = (RelativeLayout) view.findViewById(R.id.chat_in_app_sounds);
        chatInappSound.setOnClickListener(chatInAppSoundClickListener);
        // This block pairs the chat row layout with the message sound switch.
        messageInappSoundCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_message_inapp_sound_status);
        messageInappSoundCheckBox.setChecked(getStorageService().getBooleanSetting("com.upcosystems.upco.MESSAGE_SOUND", true));
        messageInappSoundCheckBox.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Marks that message notification sound or vibrate changed before saving the value
                // itself.
                saveSmsSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.MESSAGE_SOUND", String.valueOf(isChecked));
            }
        });

        // message Inapp Vibrate settings
        RelativeLayout messageInAppVibrate = (RelativeLayout) view.findViewById(R.id.message_inapp_vibrate_layout);
        messageInAppVibrate.setOnClickListener(messageInAppVibrateClickListener);
        messageInappVibrateCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_message_inapp_vibrate_status);
        messageInappVibrateCheckBox.setChecked(getStorageService().getBooleanSetting("com.upcosystems.upco.MESSAGE_VIBRATE", true));
        messageInappVibrateCheckBox.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSmsSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.MESSAGE_VIBRATE", String.valueOf(isChecked));
            }
        });

        // message ringtone layout
        RelativeLayout messageSoundLayout = (RelativeLayout) view.findViewById(R.id.message_sound_layout);
        messageSoundLayout.setOnClickListener(messageSoundClickListener);
        choosenMessageSoundText = (TextView) view.findViewById(R.id.choosen_message_sound_text);

        // group In-App Sound settings
        RelativeLayout groupInAppSound = (RelativeLayout) view.findViewById(R.id.group_inapp_sound_layout);
        groupInAppSound.setOnClickListener(groupInAppSoundClickListener);
        groupInappSoundCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_group_inapp_sound_status);
        groupInappSoundCheckBox.setChecked(getStorageService().getBooleanSetting("com.upcosystems.upco.GROUP_SOUND", true));
        groupInappSoundCheckBox.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Marks a group sound or vibrate change before saving the value.
                saveGroupSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.GROUP_SOUND", String.valueOf(isChecked));
            }
        });

        // group In-App Vibrate settings
        RelativeLayout groupInAppVibrate = (RelativeLayout) view.findViewById(R.id.group_inapp_vibrate_layout);
        groupInAppVibrate.setOnClickListener(groupInAppVibrateClickListener);
        groupInappVibrateCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_group_inapp_vibrate_status);
        groupInappVibrateCheckBox.setChecked(getStorageService().getBooleanSetting("com.upcosystems.upco.GROUP_VIBRATE", true));
        groupInappVibrateCheckBox.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveGroupSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.GROUP_VIBRATE", String.valueOf(isChecked));
            }
        });

        // group ringtone layout
        RelativeLayout groupSoundLayout = (RelativeLayout) view.findViewById(R.id.group_sound_layout);
        groupSoundLayout.setOnClickListener(groupSoundClickListener);
        choosenGroupSoundText = (TextView) view.findViewById(R.id.choosen_groupsound_text);

        // call In-App Sound settings
        RelativeLayout callInAppSound = (RelativeLayout) view.findViewById(R.id.call_inapp_sound_layout);
        callInAppSound.setOnClickListener(callInAppSoundClickListener);
        callInappSoundCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_call_inapp_sound_status);
        callInappSoundCheckBox.setChecked(getStorageService().getBooleanSetting("com.upcosystems.upco.CALL_SOUND", true));
        callInappSoundCheckBox.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Marks a call sound or vibrate change before saving the value.
                saveCallInAppSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.CALL_SOUND", String.valueOf(isChecked));
            }
        });

        // call In-App Vibrate settings
        RelativeLayout callInAppVibrate = (RelativeLayout) view.findViewById(R.id.call_inapp_vibrate_layout);
        callInAppVibrate.setOnClickListener(callInAppVibrateClickListener);
        callInappVibrateCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_call_inapp_vibrate_status);
        boolean vibrate = getStorageService().getBooleanSetting("com.upcosystems.upco.CALL_VIBRATE", true);
        callInappVibrateCheckBox.setChecked(vibrate);
        callInappVibrateCheckBox.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveCallInAppSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.CALL_VIBRATE", String.valueOf(isChecked));
            }
        });

        // call ringtone layout
        RelativeLayout callSoundLayout = (RelativeLayout) view.findViewById(R.id.call_sound_layout);
        callSoundLayout.setOnClickListener(callSoundClickListener);
        choosenCallSoundText = (TextView) view.findViewById(R.id.choosen_callsound_text);

        // show Quick chat dialog layout
        RelativeLayout showQuickChatLayout = (RelativeLayout) view.findViewById(R.id.show_quick_chat_dialog);
        showQuickChatLayout.setOnClickListener(quickChatClickListener);
        showQuickChatCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_quick_dialog);
        // Falls back in two steps: the stored value, else the configuration value, else false; for
        // example nothing stored and a configuration value of true starts the switch on.
        boolean showQuickChatDialog = getStorageService().getBooleanSetting(Constants.QUICK_CHAT_ENABLE, getConfigurationService().getBoolean(Constants.QUICK_CHAT_ENABLE, false));
        showQuickChatCheckBox.setChecked(showQuickChatDialog);
        showQuickChatCheckBox.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only turning on is passed to previews; the preview listener then sees true and
                // leaves quick chat alone, so the two listeners never call each other in a loop.
                if (isChecked){
                    showPreviewsCheckBox.setChecked(isChecked);
                }
                // A quick-chat change is recorded with the same SMS change flag as message sound
                // and vibrate.
                saveSmsSoundAndVibrateChange();
                SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(isChecked));
                Engine.getInstance().getMessagingService().sendUserStatus();
            }
        });


        // The join row is looked up in every case so it can be hidden when the feature is off.
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.show_join_notification);
        joinNotifyCheckBox = (SwitchCompat) view.findViewById(R.id.check_box_join_notification);
        UIUtils.setUITextDirection((TextView) view.findViewById(R.id.juin_notification_textview));

        if (isNotifyJoins) {
            relativeLayout.setVisibility(View.VISIBLE);
            // The default is isNotifyJoins, which is true inside this branch, so with nothing
            // stored the switch starts on.
            joinNotifyCheckBox.setChecked(getStorageService().getBooleanSetting(Constants.JOIN_PUSH, isNotifyJoins));
            relativeLayout.setOnClickListener(joinNotificationClickListener);
            joinNotifyCheckBox.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showJoinPush(isChecked);
                }
            });
        }else {
            // When hidden, no listeners are attached and the switch keeps its layout state; reset
            // still calls showJoinPush directly.
            relativeLayout.setVisibility(View.GONE);
        }

        // reset button layout
        RelativeLayout resetLayout = (RelativeLayout) view.findViewById(R.id.reset_notification_layout);
        resetLayout.setOnClickListener(resetClickListener);
        // These run after the three labels are looked up, since each writes its label; they also
        // replace the ring-type field values.
        checkCallRingType();
        checkMessageRingType();
        checkGroupRingType();

        // Both helper prompts run each time the view is created, using the hosting activity.
        ProtectedAppHandler.Companion.getInstance().showAutostartOption(getActivity());
        ProtectedAppHandlerKt.showXiaomiPermissionDialog(getActivity());
        return view;
    }

    /**
     * Reads the call key through SoundVibrateHelperUtils.getSettings with a default of true, while
     * the group and message checks read the storage service directly; true shows the phone default
     * label and false shows the titel_zangi label.
     */
    private void checkCallRingType() {
        isActiveCallRingType = SoundVibrateHelperUtils.getSettings("com.upcosystems.upco.CALL_SOUND_TYPE", true);
        if (isActiveCallRingType) {
            choosenCallSoundText.setText(this.getString(R.string.phone_default_text));
        } else {
            choosenCallSoundText.setText(this.getString(R.string.titel_zangi));
        }
    }

    private void checkGroupRingType() {
        isActiveGroupRingType = ZangiEngine.getInstance().getStorageService().getBooleanSetting("com.upcosystems.upco.GROUP_SOUND_TYPE", true);
        if (isActiveGroupRingType) {
            choosenGroupSoundText.setText(this.getString(R.string.phone_default_text));
        } else {
            choosenGroupSoundText.setText(this.getString(R.string.titel_zangi));
        }
    }

    private void checkMessageRingType() {
        isActiveMessageRingType = ZangiEngine.getInstance().getStorageService().getBooleanSetting("com.upcosystems.upco.MESSAGE_SOUND_TYPE", true);
        if (isActiveMessageRingType) {
            choosenMessageSoundText.setText(this.getString(R.string.phone_default_text));
        } else {
            choosenMessageSoundText.setText(this.getString(R.string.titel_zangi));
        }
    }

    /**
     * Marks the entry that matches ringType: true marks the phone-default entry (second) and false
     * marks the titel_zangi sound (first), then dispatches on the key. For example, false with the
     * message key marks the first entry and calls showAlertMessage; a key other than the three
     * opens nothing.
     */
    private void chooseSelectedItem(boolean ringType, int title, String soundType) {
        String zangiSound = this.getString(R.string.zangi_sound_text);
        String phoneDefaultSound = this.getString(R.string.phone_default_sound_text);
        List<MultiStringListItem> listItems = new ArrayList<MultiStringListItem>();
        if (ringType) {
            listItems.add(new MultiStringListItem(zangiSound, false));
            listItems.add(new MultiStringListItem(phoneDefaultSound, true));
        } else {
            listItems.add(new MultiStringListItem(zangiSound, true));
            listItems.add(new MultiStringListItem(phoneDefaultSound, false));
        }
        // String switch matches by equals, so only the exact key strings reach a dialog.
        switch (soundType){
            case "com.upcosystems.upco.CALL_SOUND_TYPE":
                showAlertCall(listItems, title);
                break;
            case "com.upcosystems.upco.GROUP_SOUND_TYPE":
                showAlertGroup(listItems, title);
                break;
            case "com.upcosystems.upco.MESSAGE_SOUND_TYPE":
                showAlertMessage(listItems, title);
                break;
        }



    }

    /**
     * Each setChecked that changes a switch fires that switch's change listener, so besides the
     * explicit writes the SMS, group and call change flags are set for any switch that was off.
     */
    private void resetFunctionality() {
        chatInappSoundCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.CHAT_SOUND", String.valueOf(true));

        showPreviewsCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.SHOW_PREVIEW", String.valueOf(true));

        messageInappSoundCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.MESSAGE_SOUND", String.valueOf(true));

        messageInappVibrateCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.MESSAGE_VIBRATE", String.valueOf(true));

        // Ring types have no switch, so the field and label are updated by hand to match the
        // stored value; message and group go back to the titel_zangi choice.
        SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.MESSAGE_SOUND_TYPE", String.valueOf(false));
        isActiveMessageRingType = false;
        choosenMessageSoundText.setText(R.string.titel_zangi);

        groupInappSoundCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.GROUP_SOUND", String.valueOf(true));

        groupInappVibrateCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.GROUP_VIBRATE", String.valueOf(true));

        SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.GROUP_SOUND_TYPE", String.valueOf(false));
        isActiveGroupRingType = false;
        choosenGroupSoundText.setText(R.string.titel_zangi);

        callInappSoundCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.CALL_SOUND", String.valueOf(true));

        callInappVibrateCheckBox.setChecked(true);
        SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.CALL_VIBRATE", String.valueOf(true));

        // Call sound type resets to the phone default, unlike message and group.
        SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.CALL_SOUND_TYPE", String.valueOf(true));
        isActiveCallRingType = true;
        choosenCallSoundText.setText(R.string.phone_default_text);



        // If quick chat was on, its listener also sends the status; the explicit send here covers
        // the case where it was already off and no listener fires.
        showQuickChatCheckBox.setChecked(false);
        SoundVibrateHelperUtils.setSettings(Constants.QUICK_CHAT_ENABLE, String.valueOf(false));
        Engine.getInstance().getMessagingService().sendUserStatus();

        // showJoinPush is called directly, so the server request is made even when the switch was
        // already on or the row is hidden.
        joinNotifyCheckBox.setChecked(true);
        showJoinPush(true);
    }

    /**
     * Sets the call change flag in the "NOTIFICATION" preferences; this file only ever writes
     * true. requireNonNull throws if the fragment has no context, and apply saves asynchronously.
     */
    private void saveCallInAppSoundAndVibrateChange() {
        SharedPreferences notificationPrefence = Objects.requireNonNull(getContext()).getSharedPreferences(
                "NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = notificationPrefence
                .edit();
        editor.putBoolean("CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE",
                true);
        editor.apply();
    }

    /**
     * Same as the call flag, for group sound and vibrate changes.
     */
    private void saveGroupSoundAndVibrateChange() {
        SharedPreferences notificationPrefence = Objects.requireNonNull(getContext()).getSharedPreferences(
                "NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = notificationPrefence
                .edit();
        editor.putBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE",
                true);
        editor.apply();
    }

    /**
     * Same as the call flag, used for message sound, message vibrate and quick-chat changes.
     */
    private void saveSmsSoundAndVibrateChange() {
        SharedPreferences notificationPrefence = Objects.requireNonNull(getContext()).getSharedPreferences(
                "NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = notificationPrefence
                .edit();
        editor.putBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE",
                true);
        editor.apply();
    }

    /**
     * Entries are the titel_zangi label then the phone default label, and the preselected index
     * comes from the stored key, not from listItems: stored true gives index 1 and false gives
     * index 0. A choice saves the key, updates the field and label, and dismisses.
     */
    private void showAlertCall(final List<MultiStringListItem> listItems, int title) {
        c_2.a_2 builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.s(title);
        builder.d(true);
        CharSequence charSequence[] = {this.getString(R.string.titel_zangi), this.getString(R.string.phone_default_text)};
        Boolean callRingtoneActive = SoundVibrateHelperUtils.getSettings("com.upcosystems.upco.CALL_SOUND_TYPE", true);
        int selectedIndex;
        if (callRingtoneActive){
             selectedIndex = 1;
        } else {
             selectedIndex = 0;
        }
        // Index 0 saves false; any other index is treated as the phone default and saves true.
        builder.r(charSequence, selectedIndex, (dialog, which) -> {
            if (which == 0) {
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.CALL_SOUND_TYPE", String.valueOf(false));
                isActiveCallRingType = false;
                choosenCallSoundText.setText(getString(R.string.titel_zangi));
            } else {
                SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.CALL_SOUND_TYPE", String.valueOf(true));
                isActiveCallRingType = true;
                choosenCallSoundText.setText(getString(R.string.phone_default_text));
            }
            dialog.dismiss();
        });
        Dialog alert = builder.a();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        // The window width from getAlertSize is applied after show, with height wrapping the
        // content.
        alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Same flow as the call dialog, but either choice also sets the group change flag.
     */
    private void showAlertGroup(final List<MultiStringListItem> listItems, int title) {
        c_2.a_2 builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.s(title);
        builder.d(true);
        CharSequence charSequence[] = {this.getString(R.string.titel_zangi), this.getString(R.string.phone_default_text)};
        Boolean callRingtoneActive = SoundVibrateHelperUtils.getSettings("com.upcosystems.upco.GROUP_SOUND_TYPE", true);
        int selectedIndex;
        if (callRingtoneActive){
             selectedIndex = 1;
        } else {
             selectedIndex = 0;
        }
        builder.r(charSequence, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    saveGroupSoundAndVibrateChange();
                    SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.GROUP_SOUND_TYPE", String.valueOf(false));
                    isActiveGroupRingType = false;
                    choosenGroupSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    saveGroupSoundAndVibrateChange();
                    SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.GROUP_SOUND_TYPE", String.valueOf(true));
                    isActiveGroupRingType = true;
                    choosenGroupSoundText.setText(getString(R.string.phone_default_text));
                }
                dialog.dismiss();
            }
        });
        Dialog alert = builder.a();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Same flow as the call dialog, but either choice also sets the SMS change flag.
     */
    private void showAlertMessage(final List<MultiStringListItem> listItems, int title) {
        c_2.a_2 builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.s(title);
        builder.d(true);
        CharSequence charSequence[] = {this.getString(R.string.titel_zangi), this.getString(R.string.phone_default_text)};
        Boolean callRingtoneActive = SoundVibrateHelperUtils.getSettings("com.upcosystems.upco.MESSAGE_SOUND_TYPE", true);
        int selectedIndex;
        if (callRingtoneActive){
             selectedIndex = 1;
        } else {
             selectedIndex = 0;
        }
        builder.r(charSequence, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    saveSmsSoundAndVibrateChange();
                    SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.MESSAGE_SOUND_TYPE", String.valueOf(false));
                    isActiveMessageRingType = false;
                    choosenMessageSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    saveSmsSoundAndVibrateChange();
                    SoundVibrateHelperUtils.setSettings("com.upcosystems.upco.MESSAGE_SOUND_TYPE", String.valueOf(true));
                    isActiveMessageRingType = true;
                    choosenMessageSoundText.setText(getString(R.string.phone_default_text));
                }
                dialog.dismiss();
            }
        });
        Dialog alert = builder.a();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Saves the setting locally first, then sends it to the server on MainApplication's executor;
     * if the request fails, the error is logged and the local value is kept.
     */
    private void showJoinPush(final boolean isChecked){
        SoundVibrateHelperUtils.setSettings(Constants.JOIN_PUSH, String.valueOf(isChecked));
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Runs off the UI thread; isChecked is final so the anonymous task can capture
                    // it.
                    ZangiHTTPServices.getInstance().setJoinSettings(isChecked);
                } catch (Exception ex){
                    Log.e(TAG, "Error" + ex.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }
}

/*
 * Builds the notification settings screen and binds each switch to a stored preference. Tapping a
 * row flips its switch, and the switch's checked-change listener writes the matching key as
 * "true"/"false" text through PreferenceUtils. Some listeners also set a change flag in the
 * private "NOTIFICATION" shared preferences. Three sound rows open single-choice dialogs that
 * store whether the phone default sound or the app's own sound is used. The preview and quick-chat
 * switches are coupled, a confirmed reset restores a fixed set of values, and the
 * join-notification choice is stored locally and then sent to ContactService on a background
 * executor.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PreferenceUtils;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.items.SoundItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AnimationUtils2;
import com.zalrebex.zangi.utils.AutostartPermissionHelper;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.MiuiPermissionHelper;
import com.upcosystems.upco.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Every view field below is assigned in onCreateView, so the listeners and helper methods may only
 * run after the view exists.
 */
public class NotificationSettingsScreen extends BaseScreenFragment {
    private static final String TAG = NotificationSettingsScreen.class.getCanonicalName();

    private SwitchCompat showPreviewSwitch;
    private SwitchCompat messageSoundSwitch;
    private SwitchCompat chatSoundSwitch;
    private SwitchCompat messageVibrateSwitch;
    private TextView messageSoundText;
    /**
     * Cached copy of MESSAGE_SOUND_TYPE, where true means the phone default sound;
     * showSoundChooser reads it. It stays false until updateMessageSoundLabel loads it in
     * onCreateView, and the dialog and reset keep it in step with the stored value.
     */
    private boolean messageSoundIsDefault;
    private SwitchCompat groupSoundSwitch;
    private SwitchCompat groupVibrateSwitch;
    private TextView groupSoundText;
    /**
     * Cached copy of GROUP_SOUND_TYPE, with the same meaning and lifecycle as
     * messageSoundIsDefault.
     */
    private boolean groupSoundIsDefault;
    private SwitchCompat callSoundSwitch;
    private SwitchCompat callVibrateSwitch;
    private TextView callSoundText;
    private SwitchCompat quickDialogSwitch;
    private SwitchCompat joinNotificationSwitch;
    /**
     * Starts true but is overwritten by updateCallSoundLabel before any row can be tapped.
     */
    private boolean callSoundIsDefault = true;
    /**
     * Row tap flips the switch. setChecked fires the switch's checked-change listener when the
     * state really changes, so that listener also writes this key and applies the quick-chat
     * coupling; the put here then writes the same text a second time.
     */
    View.OnClickListener showPreviewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (showPreviewSwitch.isChecked()) {
                showPreviewSwitch.setChecked(false);
                PreferenceUtils.put("com.upcosystems.upco.SHOW_PREVIEW", String.valueOf(false));
            } else {
                showPreviewSwitch.setChecked(true);
                PreferenceUtils.put("com.upcosystems.upco.SHOW_PREVIEW", String.valueOf(true));
            }
        }
    };
    /**
     * Attached to the message_inapp_sound_layout row. The same toggle pattern applies, and the
     * switch listener also sets the SMS change flag.
     */
    View.OnClickListener messageSoundClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageSoundSwitch.isChecked()) {
                messageSoundSwitch.setChecked(false);
                PreferenceUtils.put("com.upcosystems.upco.MESSAGE_SOUND", String.valueOf(false));
            } else {
                messageSoundSwitch.setChecked(true);
                PreferenceUtils.put("com.upcosystems.upco.MESSAGE_SOUND", String.valueOf(true));
            }
        }
    };
    /**
     * Attached to the chat_in_app_sounds row; the chat switch listener only writes CHAT_SOUND and
     * sets no change flag.
     */
    View.OnClickListener chatSoundClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (chatSoundSwitch.isChecked()) {
                chatSoundSwitch.setChecked(false);
                PreferenceUtils.put("com.upcosystems.upco.CHAT_SOUND", String.valueOf(false));
            } else {
                chatSoundSwitch.setChecked(true);
                PreferenceUtils.put("com.upcosystems.upco.CHAT_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener messageVibrateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageVibrateSwitch.isChecked()) {
                messageVibrateSwitch.setChecked(false);
                PreferenceUtils.put("com.upcosystems.upco.MESSAGE_VIBRATE", String.valueOf(false));
            } else {
                messageVibrateSwitch.setChecked(true);
                PreferenceUtils.put("com.upcosystems.upco.MESSAGE_VIBRATE", String.valueOf(true));
            }
        }
    };
    /**
     * Passes the cached default flag and the key string; showSoundChooser uses the key to pick
     * which dialog opens.
     */
    View.OnClickListener messageSoundLayoutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundChooser(messageSoundIsDefault, R.string.message_sound_text, "com.upcosystems.upco.MESSAGE_SOUND_TYPE");
        }
    };
    View.OnClickListener groupSoundClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupSoundSwitch.isChecked()) {
                groupSoundSwitch.setChecked(false);
                PreferenceUtils.put("com.upcosystems.upco.GROUP_SOUND", String.valueOf(false));
            } else {
                groupSoundSwitch.setChecked(true);
                PreferenceUtils.put("com.upcosystems.upco.GROUP_SOUND", String.valueOf(true));
            }
        }
    };
    View.OnClickListener groupVibrateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupVibrateSwitch.isChecked()) {
                groupVibrateSwitch.setChecked(false);
                PreferenceUtils.put("com.upcosystems.upco.GROUP_VIBRATE", String.valueOf(false));
            } else {
                groupVibrateSwitch.setChecked(true);
                PreferenceUtils.put("com.upcosystems.upco.GROUP_VIBRATE", String.valueOf(true));
            }
        }
    };
    View.OnClickListener groupSoundLayoutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundChooser(groupSoundIsDefault, R.string.group_sound_text, "com.upcosystems.upco.GROUP_SOUND_TYPE");
        }
    };
    /**
     * Toggling this switch fires its listener, which sets the call change flag before writing
     * CALL_SOUND.
     */
    View.OnClickListener callSoundClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callSoundSwitch.isChecked()) {
                callSoundSwitch.setChecked(false);
                PreferenceUtils.put("com.upcosystems.upco.CALL_SOUND", String.valueOf(false));
            } else {
                callSoundSwitch.setChecked(true);
                PreferenceUtils.put("com.upcosystems.upco.CALL_SOUND", String.valueOf(true));
            }
        }
    };
    View.OnClickListener callVibrateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callVibrateSwitch.isChecked()) {
                callVibrateSwitch.setChecked(false);
                PreferenceUtils.put("com.upcosystems.upco.CALL_VIBRATE", String.valueOf(false));
            } else {
                callVibrateSwitch.setChecked(true);
                PreferenceUtils.put("com.upcosystems.upco.CALL_VIBRATE", String.valueOf(true));
            }
        }
    };
    View.OnClickListener callSoundLayoutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundChooser(callSoundIsDefault, R.string.call_sound_text, "com.upcosystems.upco.CALL_SOUND_TYPE");
        }
    };
    /**
     * Turning the switch on here also forces the preview switch on through the quick-dialog
     * listener.
     */
    View.OnClickListener quickDialogClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (quickDialogSwitch.isChecked()) {
                quickDialogSwitch.setChecked(false);
                PreferenceUtils.put(AppConstants.quickChatEnableKey, String.valueOf(false));
            } else {
                quickDialogSwitch.setChecked(true);
                PreferenceUtils.put(AppConstants.quickChatEnableKey, String.valueOf(true));
            }
        }
    };

    /**
     * This listener is only attached when the join row is shown. The switch listener is attached
     * in the same branch, so one tap calls setJoinNotificationEnabled twice, once from the switch
     * listener and once here, each with the same value.
     */
    View.OnClickListener joinNotificationClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (joinNotificationSwitch.isChecked()) {
                joinNotificationSwitch.setChecked(false);
                setJoinNotificationEnabled(false);
            } else {
                joinNotificationSwitch.setChecked(true);
                setJoinNotificationEnabled(true);
            }
        }
    };

    /**
     * Only shows a confirmation; no setting changes until resetConfirmListener runs.
     */
    View.OnClickListener resetClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtils.showConfirmDialog(getContext(), R.string.titel_zangi, R.string.confirm_reset_settings_text, R.string.reset_button_text, R.string.cancel,
                    resetConfirmListener, resetCancelListener, true);
        }
    };

    DialogInterface.OnClickListener resetConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetNotificationDefaults();
        }
    };

    /**
     * Nothing to undo on cancel, because nothing was changed before confirmation.
     */
    DialogInterface.OnClickListener resetCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Decides whether the join row is shown at all. It is also the fallback for joinPushKey when
     * that key was never stored.
     */
    private boolean joinNotificationDefault = AppConstants.messagePreviewEnabled;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.notification_settings_layout, container, false);

        RelativeLayout show_preview = (RelativeLayout) view.findViewById(R.id.show_preview_layout);
        show_preview.setOnClickListener(showPreviewClick);
        showPreviewSwitch = (SwitchCompat) view.findViewById(R.id.check_box_show_preview_status);
        // Missing keys read as true for every switch on this screen except quick chat.
        boolean show_preview_boolean = PreferenceUtils.getBoolean("com.upcosystems.upco.SHOW_PREVIEW", true);
        showPreviewSwitch.setChecked(show_preview_boolean);
        // Each listener is registered after the initial setChecked, so loading the stored value
        // does not write it back, set change flags or trigger the preview/quick-chat coupling.
        showPreviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.put("com.upcosystems.upco.SHOW_PREVIEW", String.valueOf(isChecked));
                // Quick chat needs the preview, so turning the preview off turns it off too
                if (!isChecked) {
                    // Example: preview and quick chat are both on and the user turns preview off.
                    // quickDialogSwitch goes false, its listener sets the SMS flag and writes
                    // false, and because that listener only touches preview when checked, the
                    // chain stops there.
                    quickDialogSwitch.setChecked(isChecked);
                    PreferenceUtils.put(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
                }
            }
        });

        RelativeLayout message_inapp_sound = (RelativeLayout) view.findViewById(R.id.message_inapp_sound_layout);
        message_inapp_sound.setOnClickListener(messageSoundClick);
        chatSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_chat_in_app_sounds);
        boolean chat_sounds_boolean = PreferenceUtils.getBoolean("com.upcosystems.upco.CHAT_SOUND", true);
        chatSoundSwitch.setChecked(chat_sounds_boolean);
        chatSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.put("com.upcosystems.upco.CHAT_SOUND", String.valueOf(isChecked));
            }
        });

        // The chat row is wired separately from message_inapp_sound_layout even though both sit in
        // this block.
        RelativeLayout chat_sounds = (RelativeLayout) view.findViewById(R.id.chat_in_app_sounds);
        chat_sounds.setOnClickListener(chatSoundClick);

        messageSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_message_inapp_sound_status);
        boolean message_sound_boolean = PreferenceUtils.getBoolean("com.upcosystems.upco.MESSAGE_SOUND", true);
        messageSoundSwitch.setChecked(message_sound_boolean);
        messageSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Vibrate and sound changes for single chats set the same SMS flag before the key
                // is written.
                markMessageSoundChanged();
                PreferenceUtils.put("com.upcosystems.upco.MESSAGE_SOUND", String.valueOf(isChecked));
            }
        });
        RelativeLayout message_inapp_vibrate = (RelativeLayout) view.findViewById(R.id.message_inapp_vibrate_layout);
        message_inapp_vibrate.setOnClickListener(messageVibrateClick);
        messageVibrateSwitch = (SwitchCompat) view.findViewById(R.id.check_box_message_inapp_vibrate_status);
        boolean message_vibrate_boolean = PreferenceUtils.getBoolean("com.upcosystems.upco.MESSAGE_VIBRATE", true);
        messageVibrateSwitch.setChecked(message_vibrate_boolean);
        messageVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                markMessageSoundChanged();
                PreferenceUtils.put("com.upcosystems.upco.MESSAGE_VIBRATE", String.valueOf(isChecked));
            }
        });
        RelativeLayout message_sound = (RelativeLayout) view.findViewById(R.id.message_sound_layout);
        message_sound.setOnClickListener(messageSoundLayoutClick);
        messageSoundText = (TextView) view.findViewById(R.id.choosen_message_sound_text);

        RelativeLayout group_inapp_sound = (RelativeLayout) view.findViewById(R.id.group_inapp_sound_layout);
        group_inapp_sound.setOnClickListener(groupSoundClick);
        groupSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_group_inapp_sound_status);
        boolean group_notification_boolean = PreferenceUtils.getBoolean("com.upcosystems.upco.GROUP_SOUND", true);
        groupSoundSwitch.setChecked(group_notification_boolean);
        groupSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Group sound and group vibrate changes both set the group change flag.
                markGroupSoundChanged();
                PreferenceUtils.put("com.upcosystems.upco.GROUP_SOUND", String.valueOf(isChecked));
            }
        });
        RelativeLayout group_inapp_vibrate = (RelativeLayout) view.findViewById(R.id.group_inapp_vibrate_layout);
        group_inapp_vibrate.setOnClickListener(groupVibrateClick);
        groupVibrateSwitch = (SwitchCompat) view.findViewById(R.id.check_box_group_inapp_vibrate_status);
        boolean group_vibrate_boolean = PreferenceUtils.getBoolean("com.upcosystems.upco.GROUP_VIBRATE", true);
        groupVibrateSwitch.setChecked(group_vibrate_boolean);
        groupVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                markGroupSoundChanged();
                PreferenceUtils.put("com.upcosystems.upco.GROUP_VIBRATE", String.valueOf(isChecked));
            }
        });
        RelativeLayout group_sound = (RelativeLayout) view.findViewById(R.id.group_sound_layout);
        group_sound.setOnClickListener(groupSoundLayoutClick);
        groupSoundText = (TextView) view.findViewById(R.id.choosen_groupsound_text);

        RelativeLayout call_inapp_sound = (RelativeLayout) view.findViewById(R.id.call_inapp_sound_layout);
        call_inapp_sound.setOnClickListener(callSoundClick);
        callSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_call_inapp_sound_status);
        boolean call_sound_boolean = PreferenceUtils.getBoolean("com.upcosystems.upco.CALL_SOUND", true);
        callSoundSwitch.setChecked(call_sound_boolean);
        callSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Call sound and call vibrate changes both set the call change flag.
                markCallSoundChanged();
                PreferenceUtils.put("com.upcosystems.upco.CALL_SOUND", String.valueOf(isChecked));
            }
        });
        RelativeLayout call_inapp_vibrate = (RelativeLayout) view.findViewById(R.id.call_inapp_vibrate_layout);
        call_inapp_vibrate.setOnClickListener(callVibrateClick);
        callVibrateSwitch = (SwitchCompat) view.findViewById(R.id.check_box_call_inapp_vibrate_status);
        boolean call_vibrate_boolean = PreferenceUtils.getBoolean("com.upcosystems.upco.CALL_VIBRATE", true);
        callVibrateSwitch.setChecked(call_vibrate_boolean);
        callVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                markCallSoundChanged();
                PreferenceUtils.put("com.upcosystems.upco.CALL_VIBRATE", String.valueOf(isChecked));
            }
        });
        RelativeLayout call_sound = (RelativeLayout) view.findViewById(R.id.call_sound_layout);
        call_sound.setOnClickListener(callSoundLayoutClick);
        callSoundText = (TextView) view.findViewById(R.id.choosen_callsound_text);

        RelativeLayout quickChatDialog = (RelativeLayout) view.findViewById(R.id.show_quick_chat_dialog);
        quickChatDialog.setOnClickListener(quickDialogClick);
        quickDialogSwitch = (SwitchCompat) view.findViewById(R.id.check_box_quick_dialog);
        // Off until the user turns it on.
        boolean quick_dialog_boolean = PreferenceUtils.getBoolean(AppConstants.quickChatEnableKey, false);
        quickDialogSwitch.setChecked(quick_dialog_boolean);
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only turning quick chat on forces preview on; turning it off leaves preview
                // alone. The preview listener only reacts to off, so the two listeners cannot call
                // each other in a loop.
                if (isChecked) {
                    showPreviewSwitch.setChecked(isChecked);
                }
                // Quick chat changes set the SMS change flag, in either direction.
                markMessageSoundChanged();
                PreferenceUtils.put(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
            }
        });
        RelativeLayout showJinNotification = (RelativeLayout) view.findViewById(R.id.show_join_notification);
        joinNotificationSwitch = (SwitchCompat) view.findViewById(R.id.check_box_join_notification);
        AnimationUtils2.animate((TextView) view.findViewById(R.id.juin_notification_textview));
        // When false, the row is hidden and neither listener is attached. The switch is still
        // looked up so that resetNotificationDefaults can set it.
        if (joinNotificationDefault) {
            showJinNotification.setVisibility(View.VISIBLE);
            // In this branch joinNotificationDefault is true, so a missing joinPushKey shows as
            // checked.
            joinNotificationSwitch.setChecked(PreferenceUtils.getBoolean(AppConstants.joinPushKey, joinNotificationDefault));
            showJinNotification.setOnClickListener(joinNotificationClick);
            joinNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setJoinNotificationEnabled(isChecked);
                }
            });
        } else {
            showJinNotification.setVisibility(View.GONE);
        }

        RelativeLayout reset_layout = (RelativeLayout) view.findViewById(R.id.reset_notification_layout);
        reset_layout.setOnClickListener(resetClick);

        // Must run after the TextViews are found. These calls also load the three cached
        // *IsDefault flags that the sound rows pass to showSoundChooser.
        updateCallSoundLabel();
        updateMessageSoundLabel();
        updateGroupSoundLabel();

        // Both helpers are handed the activity each time the view is created; whether any dialog
        // appears is left to them.
        AutostartPermissionHelper.Companion.getInstance().showAutostartDialog(getActivity());
        MiuiPermissionHelper.INSTANCE.showXiaomiAutostartDialog(getActivity());
        return view;
    }

    /**
     * Reads CALL_SOUND_TYPE with a fallback of true. true shows the phone-default label and caches
     * true; false shows the app-name label.
     */
    private void updateCallSoundLabel() {
        callSoundIsDefault = PreferenceUtils.getBoolean("com.upcosystems.upco.CALL_SOUND_TYPE", true);
        if (callSoundIsDefault) {
            callSoundText.setText(getString(R.string.phone_default_text));
        } else {
            callSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    // Stores the setting and passes it to the contact service off the main thread
    private void setJoinNotificationEnabled(final boolean enabled) {
        // The local key is written first, on the calling thread, so the switch state persists even
        // if the service call fails. A failure is only logged with its message, and the stored
        // value is not reverted.
        PreferenceUtils.put(AppConstants.joinPushKey, String.valueOf(enabled));
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    ContactService.getInstance().setJoinNotification(enabled);
                } catch (Exception ex) {
                    Logger.error(TAG, "Error" + ex.getMessage());
                }
                return null;
            }
        };
        // Runs on the application's shared executor rather than AsyncTask's default serial
        // executor.
        asyncTask.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    /**
     * Same mapping as updateCallSoundLabel, applied to GROUP_SOUND_TYPE and groupSoundText.
     */
    private void updateGroupSoundLabel() {
        groupSoundIsDefault = PreferenceUtils.getBoolean("com.upcosystems.upco.GROUP_SOUND_TYPE", true);
        if (groupSoundIsDefault) {
            groupSoundText.setText(getString(R.string.phone_default_text));
        } else {
            groupSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Same mapping as updateCallSoundLabel, applied to MESSAGE_SOUND_TYPE and messageSoundText.
     */
    private void updateMessageSoundLabel() {
        messageSoundIsDefault = PreferenceUtils.getBoolean("com.upcosystems.upco.MESSAGE_SOUND_TYPE", true);
        if (messageSoundIsDefault) {
            messageSoundText.setText(getString(R.string.phone_default_text));
        } else {
            messageSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * The preselected item comes from the stored key, not from groupSoundIsDefault. Item 0 is the
     * app sound label and item 1 is the phone default label. The dialog can be dismissed by back
     * or an outside touch, and nothing is stored then.
     */
    private void showGroupSoundDialog(final List<SoundItem> soundList, final int title) {
        AlertDialog.Builder builder = DialogUtils.createAlertBuilder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(true);
        CharSequence[] array = new CharSequence[]{getString(R.string.titel_zangi), getString(R.string.phone_default_text)};
        // Item 1 is the phone default sound
        int index = PreferenceUtils.getBoolean("com.upcosystems.upco.GROUP_SOUND_TYPE", true) ? 1 : 0;
        builder.setSingleChoiceItems(array, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item_index) {
                // Picking item 0 stores false, meaning the app's own sound. Either choice sets the
                // group change flag, even when the user picks the item that was already selected.
                if (item_index == 0) {
                    markGroupSoundChanged();
                    PreferenceUtils.put("com.upcosystems.upco.GROUP_SOUND_TYPE", String.valueOf(false));
                    groupSoundIsDefault = false;
                    groupSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    markGroupSoundChanged();
                    PreferenceUtils.put("com.upcosystems.upco.GROUP_SOUND_TYPE", String.valueOf(true));
                    groupSoundIsDefault = true;
                    groupSoundText.setText(getString(R.string.phone_default_text));
                }
                // The dialog closes as soon as an item is picked, so no confirm button is needed.
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Uses the same item order and index rule as the group dialog. It writes only CALL_SOUND_TYPE,
     * the cached flag and the label; it sets no flag in the NOTIFICATION file.
     */
    private void showCallSoundDialog(final List<SoundItem> soundList, final int title) {
        AlertDialog.Builder builder = DialogUtils.createAlertBuilder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(true);
        CharSequence[] array = new CharSequence[]{getString(R.string.titel_zangi), getString(R.string.phone_default_text)};
        int index = PreferenceUtils.getBoolean("com.upcosystems.upco.CALL_SOUND_TYPE", true) ? 1 : 0;
        builder.setSingleChoiceItems(array, index, (dialog, item_index) -> {
            if (item_index == 0) {
                PreferenceUtils.put("com.upcosystems.upco.CALL_SOUND_TYPE", String.valueOf(false));
                callSoundIsDefault = false;
                callSoundText.setText(getString(R.string.titel_zangi));
            } else {
                PreferenceUtils.put("com.upcosystems.upco.CALL_SOUND_TYPE", String.valueOf(true));
                callSoundIsDefault = true;
                callSoundText.setText(getString(R.string.phone_default_text));
            }
            dialog.dismiss();
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The width from DialogUtils.getDialogWidth is applied after show(); the height wraps the
        // content.
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Restores a fixed set of values. All switches are on except quick chat, message and group
     * sounds use the app sound (false), and call sound uses the phone default (true). Message and
     * group therefore differ from the true fallback used when those keys are missing. Each
     * setChecked that actually changes a switch also fires its listener, which sets the matching
     * change flag and writes the key again. Changing only a *_SOUND_TYPE key sets no flag by
     * itself.
     */
    private void resetNotificationDefaults() {
        chatSoundSwitch.setChecked(true);
        PreferenceUtils.put("com.upcosystems.upco.CHAT_SOUND", String.valueOf(true));
        // Preview is turned on before quick chat is turned off. The quick-chat listener leaves
        // preview alone when going off, so this order ends with preview on and quick chat off.
        showPreviewSwitch.setChecked(true);
        PreferenceUtils.put("com.upcosystems.upco.SHOW_PREVIEW", String.valueOf(true));
        messageSoundSwitch.setChecked(true);
        PreferenceUtils.put("com.upcosystems.upco.MESSAGE_SOUND", String.valueOf(true));
        messageVibrateSwitch.setChecked(true);
        PreferenceUtils.put("com.upcosystems.upco.MESSAGE_VIBRATE", String.valueOf(true));
        // The label is set from the resource id directly, so the text matches what
        // updateMessageSoundLabel would show for false.
        PreferenceUtils.put("com.upcosystems.upco.MESSAGE_SOUND_TYPE", String.valueOf(false));
        messageSoundIsDefault = false;
        messageSoundText.setText(R.string.titel_zangi);
        groupSoundSwitch.setChecked(true);
        PreferenceUtils.put("com.upcosystems.upco.GROUP_SOUND", String.valueOf(true));
        groupVibrateSwitch.setChecked(true);
        PreferenceUtils.put("com.upcosystems.upco.GROUP_VIBRATE", String.valueOf(true));
        PreferenceUtils.put("com.upcosystems.upco.GROUP_SOUND_TYPE", String.valueOf(false));
        groupSoundIsDefault = false;
        groupSoundText.setText(R.string.titel_zangi);
        callSoundSwitch.setChecked(true);
        PreferenceUtils.put("com.upcosystems.upco.CALL_SOUND", String.valueOf(true));
        callVibrateSwitch.setChecked(true);
        PreferenceUtils.put("com.upcosystems.upco.CALL_VIBRATE", String.valueOf(true));
        PreferenceUtils.put("com.upcosystems.upco.CALL_SOUND_TYPE", String.valueOf(true));
        callSoundIsDefault = true;
        callSoundText.setText(R.string.phone_default_text);
        // If quick chat was on, this fires its listener, which sets the SMS flag and writes false
        // again.
        quickDialogSwitch.setChecked(false);
        PreferenceUtils.put(AppConstants.quickChatEnableKey, String.valueOf(false));
        // The explicit call below always stores the key and sends the update to the service. It
        // covers the case where the switch was already on, and the case where the row was hidden
        // and no listener is attached. When the switch was off and its listener is attached, the
        // update runs twice.
        joinNotificationSwitch.setChecked(true);
        setJoinNotificationEnabled(true);
    }

    /**
     * Sets the call flag to true in the private "NOTIFICATION" file. apply() writes in the
     * background and returns at once, and nothing in this class clears the flag. getContext()
     * requires the fragment to be attached.
     */
    private void markCallSoundChanged() {
        SharedPreferences sp21 = getContext().getSharedPreferences("NOTIFICATION", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp21.edit();
        e.putBoolean("CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        e.apply();
    }

    /**
     * Same as markCallSoundChanged, for the group flag.
     */
    private void markGroupSoundChanged() {
        SharedPreferences sp21 = getContext().getSharedPreferences("NOTIFICATION", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp21.edit();
        e.putBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        e.apply();
    }

    /**
     * Same as markCallSoundChanged, for the SMS flag used by message, message vibrate and
     * quick-chat changes.
     */
    private void markMessageSoundChanged() {
        SharedPreferences sp21 = getContext().getSharedPreferences("NOTIFICATION", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp21.edit();
        e.putBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        e.apply();
    }

    /**
     * Same item order, index rule and dismissal as the group dialog; either choice sets the SMS
     * change flag before MESSAGE_SOUND_TYPE is written.
     */
    private void showMessageSoundDialog(final List<SoundItem> soundList, final int title) {
        AlertDialog.Builder builder = DialogUtils.createAlertBuilder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(true);
        CharSequence[] array = new CharSequence[]{getString(R.string.titel_zangi), getString(R.string.phone_default_text)};
        int index = PreferenceUtils.getBoolean("com.upcosystems.upco.MESSAGE_SOUND_TYPE", true) ? 1 : 0;
        builder.setSingleChoiceItems(array, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item_index) {
                if (item_index == 0) {
                    markMessageSoundChanged();
                    PreferenceUtils.put("com.upcosystems.upco.MESSAGE_SOUND_TYPE", String.valueOf(false));
                    messageSoundIsDefault = false;
                    messageSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    markMessageSoundChanged();
                    PreferenceUtils.put("com.upcosystems.upco.MESSAGE_SOUND_TYPE", String.valueOf(true));
                    messageSoundIsDefault = true;
                    messageSoundText.setText(getString(R.string.phone_default_text));
                }
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds two SoundItems, the app sound first and the phone default second, and marks the
     * selected one true. For example, isDefault true gives (zangi_sound, false) then
     * (default_sound, true). The list and the title resource are passed to the dialog chosen by
     * type.
     */
    private void showSoundChooser(boolean isDefault, int title, String type) {
        String zangi_sound = getString(R.string.zangi_sound_text);
        String default_sound = getString(R.string.phone_default_sound_text);
        List<SoundItem> soundList = new ArrayList<SoundItem>();
        if (isDefault) {
            SoundItem soundItem = new SoundItem(zangi_sound, false);
            soundList.add(soundItem);
            SoundItem clearItem = new SoundItem(default_sound, true);
            soundList.add(clearItem);
        } else {
            SoundItem soundItem = new SoundItem(zangi_sound, true);
            soundList.add(soundItem);
            SoundItem clearItem = new SoundItem(default_sound, false);
            soundList.add(clearItem);
        }

        // The String switch compares with equals, so the caller's key must match one of these
        // three texts exactly; any other key opens no dialog.
        switch (type) {
            case "com.upcosystems.upco.MESSAGE_SOUND_TYPE":
                showMessageSoundDialog(soundList, title);
                break;
            case "com.upcosystems.upco.GROUP_SOUND_TYPE":
                showGroupSoundDialog(soundList, title);
                break;
            case "com.upcosystems.upco.CALL_SOUND_TYPE":
                showCallSoundDialog(soundList, title);
                break;
        }
    }
}

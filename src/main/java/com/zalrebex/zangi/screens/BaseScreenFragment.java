/*
 * Base class for the app's screen fragments, giving them shared helpers for calls, chats, dialogs,
 * toasts, language and font settings, avatars and a timed callback progress bar. Most service
 * getters only forward to the two engine singletons, so subclasses reach shared services through
 * them rather than through fields of their own. The current screen type and the custom toast are
 * static, so every instance shares them, while stateSaved and destroyed follow each fragment's own
 * lifecycle. Call helpers end sessions through AVSession and then finish the calling activity;
 * language and font changes restart the home screen or the whole process. The callback progress
 * runs on a worker thread that posts its UI updates through mainHandler.
 */
package com.zalrebex.zangi.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.AledtDialogAdapter;
import com.zalrebex.zangi.adapter.FontScaleSizeAdapter;
import com.zalrebex.zangi.adapter.MuteListAdapter;
import com.zalrebex.zangi.calls.CallStateHolder;
import com.zalrebex.zangi.controllers.RecordService;
import com.zalrebex.zangi.controllers.ScreenService;
import com.zalrebex.zangi.core.mute.MuteSetting;
import com.zalrebex.zangi.core.events.ContactEvent;
import com.zalrebex.zangi.core.api.MuteService;
import com.zalrebex.zangi.core.mute.MuteManager;
import com.zalrebex.zangi.core.service.MessagingServiceInterface;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.project.core.services.IZangiProfileService;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.core.services.ZangiStickerService;
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl;
import com.zalrebex.zangi.core.api.PreferencesStore;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.MessageStorage;
import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.zangi.core.signal.AVSession2;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.BitmapUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.items.FontScaleItem;
import com.zalrebex.zangi.items.InfoAdditionalItem;
import com.zalrebex.zangi.items.LanguageItem;
import com.zalrebex.zangi.items.MuteItem;
import com.zalrebex.zangi.managers.CacheManager;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.zangi.managers.InviteManager;
import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.zangi.screens.phone.VideoCallScreen;
import com.zalrebex.zangi.screens.register.RegisterNavigator;
import com.zalrebex.zangi.screens.sms.TakePhotoActivity;
import com.zalrebex.zangi.screens.utils.ActiveScreenHolder;
import com.zalrebex.zangi.screens.utils.AvatarRenderer;
import com.zalrebex.zangi.utils.DateFormatHelper;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.upcosystems.upco.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public abstract class BaseScreenFragment extends Fragment {
    /**
     * Identifies which screen a fragment represents; setCurrentScreen stores one value in a static
     * field that all fragments share.
     */
    public enum ScreenType {
        ABOUT_T,
        AV_QUEUE_T,
        CHAT_T,
        CHAT_WITH_T,
        CHAT_QUEUE_T,
        CODECS_T,
        CODERETRIVE_T,
        CONTACTS_T,
        CONVERSATION_T,
        COUNTRY_T,
        DIALER_T,
        DIFFERENT_T,
        EDITCONTACT_T,
        FILETRANSFER_QUEUE_T,
        FILETRANSFER_VIEW_T,
        GET_CODE_T,
        HOME_T,
        GET_CODE_ERROR,
        HOME_T1,
        HAWK_T,
        IDENTITY_T,
        INTERCEPT_CALL_T,
        GENERAL_T,
        MESSAGING_T,
        MORE_T,
        ROAMING,
        EDITROAMING,
        ADD_ROAMING,
        NATT_T,
        NETWORK_T,
        PRESENCE_T,
        QOS_T,
        SETTINGS_T,
        SETTINGS1_T,
        SETUPSPLASH_T,
        SIGN_T,
        CHAT_SETTING_T,
        CHAT_SETTINGS_T,
        SECURITY_T,
        SPLASH_T,
        PROFILE_T,
        XMPP_CHAT_T,
        TAB_RECENT_T,
        TAB_CONTACTS,
        TAB_HISTORY_T,
        TAB_INFO_T,
        TAB_ONLINE,
        TAB_MESSAGES_T,
        TAB_SMS_T,
        ADD_CONTACT_NEW,
        AV_UTILS,
        CALL_TRYING,
        VIDEO_CALL,
        INCOMING_CALL,
        OUTGOING_CALL,
        IN_CALL,
        SIGN_IN,
        PROXITI_BASE,
        ZNAGI_MESSAGE_DIALOG,
        USER_PROMOTIONS,
        RATE_GET_FRAGMENT,
        GETTING_STARTED_FRAGMENT,
        BALANCE_FRAGMENT,
        AV_T,
        STICKER_GRID_VIEW,
        MY_FREE_MINUTES,
        FREE_MINUTES_LIST,
        SHARE_FACEBOOK,
        BASE_AV_CALL_SCREEN,
        VERIFY_FIRST_LOGIN,
        JOIN_ZANGI,
        FORGOT_PASS,
        GROUP_CHAT,
        RESET_PASS,
        USER_NUMBER,
        SCREEN_VERIFY_NUMBER,
        USER_NUMBER_FORGOT_PASS,
        SMILE_GRID,
        FILE_TANS_FRAGMENT,
        FREE_MINUTES_INFO_FRAGMENT,
        ENTER_PIN_FRAGMENT,
        STICKERS_LIST,
        STICKERS_PREVIEW,
        SCREEN_BUSY,
        SCREEN_UNAVAILABLE,
        THUMBNAIL_GALLERRY_FRAGMENT,
        VIDEO_THUMBNAIL_GALLERRY_FRAGMENT,
        IMAGE_SEND_FRAGMENT,
        MULTISELECT_LIST,
        R_SH_IN_RATE,
        R_SH_IN_SHARE,
        R_SH_IN_INVITE,
        STICKER_SHARE,
        RATES_FRAGMENT,
        SHARED_MEDIA_FRAGMENT,
        ABOUT_CREDIT,
        BALANCE_TRANSFER
    }

    /**
     * Log tag that the progress runnables in this package also use.
     */
    static String logTag = BaseScreenFragment.class.getCanonicalName();
    /**
     * Static, so the last fragment to call setCurrentScreen sets the value for the whole process,
     * and getCurrentScreen reads it without any fragment instance.
     */
    protected static ScreenType currentScreen;
    protected String screenName;
    /**
     * One toast shared by showCustomToast and showCustomToastRes: each call cancels the previous
     * one before creating and showing a new one.
     */
    public static Toast customToast;
    protected static Boolean enabledFlag = false;
    public static int defaultRequestCode = 777;
    /**
     * Handler on the main looper; ProgressRunnable posts its UI updates through it because it runs
     * on a background thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from onSaveInstanceState until the next onResume or onViewStateRestored; goBack checks
     * it.
     */
    private boolean stateSaved = false;
    /**
     * Set in onDestroy and never reset; isDestroyed exposes it.
     */
    private boolean destroyed = false;
    /**
     * Request code for the battery-optimization settings screen; onActivityResult matches it to
     * run the pending whiteListCallback.
     */
    private int whiteListRequestCode = 9417;

    /**
     * Pending callback from requestBatteryWhitelist; onActivityResult clears it after running it,
     * so it fires once per request.
     */
    WhiteListCallback whiteListCallback;

    /** Request code of the file browser that a chat opens to attach a file. */
    public static final int REQUEST_CODE_BROWS_FILE = 1006;

    /**
     * The preferences, configuration, config and global-prefs getters all return the same Engine
     * configuration service, so a value written through one is read back through the others.
     */
    public static PreferencesStore getPreferences() {
        return Engine.getInstance().getConfigurationService();
    }

    public static ConfigurationService getConfigurationService() {
        return Engine.getInstance().getConfigurationService();
    }

    public static ConfigurationService getConfigService() {
        return Engine.getInstance().getConfigurationService();
    }

    public static ConfigurationService getGlobalPrefs() {
        return Engine.getInstance().getConfigurationService();
    }

    public static ConfigurationService getStorageService() {
        return Engine.getInstance().getStorageService();
    }

    /**
     * Casts the Engine messaging service to the concrete MessagingService; a different
     * implementation would throw ClassCastException here.
     */
    protected static MessagingService getAccountManager() {
        return (MessagingService) Engine.getInstance().getMessagingService();
    }

    public static MessagingServiceInterface getMessagingService() {
        return Engine.getInstance().getMessagingService();
    }

    /**
     * getMediaManager and getRecordService are aliases for one record service, as
     * getCallController and getScreenService are for the screen service.
     */
    public static RecordService getMediaManager() {
        return Engine.getInstance().getRecordService();
    }

    public static RecordService getRecordService() {
        return Engine.getInstance().getRecordService();
    }

    public static ScreenService getCallController() {
        return Engine.getInstance().getScreenService();
    }

    public static ScreenService getScreenService() {
        return Engine.getInstance().getScreenService();
    }

    public static SignalingService getSignalingService() {
        return SignalingService.INSTANCE;
    }

    public static MessageStorage getContactStore() {
        return ZangiEngine.getInstance().getContactStore();
    }

    public static ZangiStickerService getStickerService() {
        return ZangiStickerServiceImpl.getInstance();
    }

    /**
     * Turns the share activity component on in the package manager; DONT_KILL_APP keeps the
     * running process alive across the change. disableShareActivity is its counterpart, called
     * before the invitation share choosers.
     */
    public static void enableShareActivity(Context context) {
        // enable activity
        PackageManager pm = context.getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(), "com.zalrebex.zangi.screens.ShareActivity");
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * The conversation-service, message-storage and profile-repository getters all return the same
     * message storage object.
     */
    public static MessageStorage getConversationService() {
        return ZangiEngine.getInstance().getMessageStorage();
    }

    public static MessageStorage getMessageStorage() {
        return ZangiEngine.getInstance().getMessageStorage();
    }

    public static MessageStorage getProfileRepository() {
        return ZangiEngine.getInstance().getMessageStorage();
    }

    public static ScreenType getCurrentScreen() {
        return currentScreen;
    }

    protected static MuteService getMuteManager() {
        return MuteManager.INSTANCE;
    }

    protected BaseScreenFragment() {
    }

    /**
     * Started from the host activity rather than the fragment, so the result goes to the
     * activity's onActivityResult under the chatNotificationId request code; the extra tells the
     * capture screen to take a photo.
     */
    private void openCameraForPhoto() {
        Intent i = new Intent(getActivity(), TakePhotoActivity.class);
        i.putExtra("capture_from_camera", "photo");
        i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getActivity().startActivityForResult(i, AppConstants.chatNotificationId);
    }

    /**
     * Same as openCameraForPhoto but asks for a video; EXTRA_VIDEO_QUALITY 0 is the low-quality
     * setting defined by MediaStore.
     */
    private void openCameraForVideo() {
        Intent i = new Intent(getActivity(), TakePhotoActivity.class);
        i.putExtra("capture_from_camera", "video");
        i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        getActivity().startActivityForResult(i, AppConstants.chatNotificationId);
    }

    /**
     * Marks no call as active and clears the call-out preference even while detached; the static
     * screen flags are reset and the activity finished only while this fragment has an activity.
     */
    protected void finishCallingActivity() {
        Logger.log(logTag, "PING-PONG OnRtmpEvent closeCall()" + " closeCallingActivity()");
        CallStateHolder.setActive(false);
        getPreferences().setBoolPrefDefault("CALL_OUT_ACTION", false);
        if (getActivity() != null) {
            CallingFragmentActivity.chatScreenButtonsState = false;
            VideoCallScreen.screenVisible = false;
            getActivity().finish();
            Logger.log(logTag, "!!!!!Activity finish");
        }
    }

    /**
     * Holding AVSession.sessionLock keeps the session count check and the finish together relative
     * to other code that takes that lock. Returns true only when the calling activity was finished
     * because no sessions remain.
     */
    protected boolean finishCallIfNoActiveCalls() {
        synchronized (AVSession.sessionLock) {
            if (AVSession.getSessionCount() > 0) {
                return false;
            } else {
                finishCallingActivity();
                return true;
            }
        }
    }

    public Bundle getActivityArgs2() {
        return Engine.getInstance().getScreenService().getArgs();
    }

    /**
     * Returns the stored language code unchanged unless it is "default". In that case it uses the
     * device language when language_cod lists it, and "en" otherwise. Example: stored "default",
     * device "de", and "de" missing from the array gives "en".
     */
    public String getCurrentLanguage() {
        final String KEY = AppConstants.languageCodeKey ;
        String language = getPreferences().getStringPrefDefault(KEY, "default");
        String [] languagesCodes = getResources().getStringArray(R.array.language_cod);
        ArrayList list = new ArrayList(Arrays.asList(languagesCodes));
        if (language.equals("default")) {
            language = Locale.getDefault().getLanguage();
            if (!list.contains(language)) {
                language = "en";
            }
        }
        return language;
    }

    protected Engine getCoreInstance() {
        return Engine.getInstance();
    }

    /**
     * Builds one item per entry of language_arrays, taking the code and native name from the same
     * index of language_cod and language_nat_arrays, so those arrays must line up and be at least
     * as long. An item is selected only when its code equals the stored preference string.
     */
    protected List<LanguageItem> getLanguageItems() {
        List<LanguageItem> languageItems = new ArrayList<>();
        String[] languages = getResources().getStringArray(R.array.language_arrays);
        String[] languagesCodes = getResources().getStringArray(R.array.language_cod);
        String[] nativeNames = getResources().getStringArray(R.array.language_nat_arrays);
        String current = getPreferences().getStringPrefDefault(AppConstants.languageCodeKey, "default");
        for (int i = 0; i < languages.length; i++) {
            LanguageItem item = new LanguageItem();
            item.setName(languages[i]);
            item.setCode(languagesCodes[i]);
            item.setNativeName(nativeNames[i]);
            if (current.equals(languagesCodes[i])) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
            languageItems.add(item);
        }
        return languageItems;
    }

    public String getIdentityUsername() {
        return getPreferences().getStringPrefDefault("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
    }

    protected IZangiProfileService getProfileService() {
        return Engine.getInstance().getZangiProfileService();
    }

    /**
     * Ends the current session in the way its state needs, then finishes the calling activity only
     * if no other session remains. Returns true when the activity was finished, which includes the
     * case where there was no session at all.
     */
    protected boolean hangUpCall() {
        Logger.log(logTag, "!!!!!hangup call");
        AVSession vsession = AVSession.getCurrentSession();

        if (null != vsession) {
            long startTime = System.currentTimeMillis();
            Logger.log(logTag, "hangUpCall Session Id = " + vsession.getId() + "getActivityArgs()=" + getActivityArgs2().toString());
            Logger.log(logTag, "!!!!!HangUp time" + (System.currentTimeMillis() - startTime));
            // A fake call has its own teardown and skips both the group path and the normal path.
            if (vsession.isFakeCallActive()) {
                vsession.hangUpFakeCall();
            } else {
                if (vsession.isGroupCallFlag()) {
                    // A group call the user has not joined yet is rejected rather than hung up.
                    if (vsession.getCallState() != AVSession2.CallState.IN_CALL) {
                        vsession.rejectCall();
                    } else {
                        vsession.hangUp();
                    }
                } else {
                    vsession.hangUp();
                }
            }
            return finishCallIfNoActiveCalls();
        } else {
            finishCallingActivity();
            return true;
        }
    }

    /**
     * Sign-out variant: it ends a fake call or hangs up, with no group-call reject branch and
     * without finishing the calling activity.
     */
    public void hangUpCallOnSignOut() {
        Logger.log(logTag, "!!!!!hangup call when sign ou");
        AVSession vsession = AVSession.getCurrentSession();

        if (null != vsession) {
            long startTime = System.currentTimeMillis();
            Logger.log(logTag, "hangUpCall Session Id = " + vsession.getId() + "getActivityArgs()=" + getActivityArgs2().toString());
            Logger.log(logTag, "!!!!!HangUp time" + (System.currentTimeMillis() - startTime));
            if (vsession.isFakeCallActive()) {
                vsession.hangUpFakeCall();
            } else {
                vsession.hangUp();
            }
        }
    }

    public boolean isDestroyed(){
        return destroyed;
    }

    public boolean isNetworkConnected() {
        return SystemServiceManager.INSTANCE.isNetworkConnected();
    }

    protected void showFontScaleDialog() {
        // Picking a size ends in applyFontScale, which kills the process, so the dialog is refused
        // while any call session is active.
        if (AVSession.hasActiveSessions()) {
            Toast.makeText(MainApplication.Companion.getAppContext(), getString(R.string.toast_when_change_text_size_in_call), Toast.LENGTH_SHORT).show();
            return;
        }
        String[] fontSCArray;

        AlertDialog dialog;
        // The preference falls back to the live system font scale, so before any choice is stored
        // the dialog marks the array entry closest to the device setting.
        float scale = MainApplication.Companion.getAppContext().getApplicationContext().getResources().getConfiguration().fontScale;
        final List<FontScaleItem> items = new ArrayList<>();
        fontSCArray = getResources().getStringArray(R.array.font_scale_arrays);
        float[] fontScaleS = new float[fontSCArray.length];
        for (int i = 0; i < fontSCArray.length; i++) {
            fontScaleS[i] = Float.parseFloat(fontSCArray[i]);
        }

        float fontsize = getPreferences().getFloatPref("FONT_SCALE_SIZE", scale);

        // The stored scale need not be an array entry; the nearest one is marked. Example: entries
        // 0.85, 1.0 and 1.15 with a stored 1.1 mark 1.15.
        float closesFontScale = findClosestFontScale(fontScaleS, fontsize);

        for (float size : fontScaleS) {
            FontScaleItem item = new FontScaleItem();
            item.setScale(size);
            if (closesFontScale == item.getScale()) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
            items.add(item);
        }
        FontScaleSizeAdapter adapter = new FontScaleSizeAdapter(items, getActivity());
        AlertDialog.Builder builder = DialogUtils.createAlertBuilder(getActivity());
        builder.setTitle(R.string.font_scale_size_alert_title);
        builder.setCancelable(true);
        // Picking an entry applies it at once, with no confirmation step.
        builder.setAdapter(adapter, (dialog1, which) -> applyFontScale(items.get(which).getScale()));
        dialog = builder.create();

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * When requestPermission returns true the camera opens right away; otherwise the callback
     * opens it once the user grants. 1011 is the request code passed to PermissionUtils.
     */
    protected void takePhotoWithPermission() {
        if (PermissionUtils.requestPermission(getActivity(), 1011, true, (grantedPermissions, isGranted) -> {
            if (isGranted) openCameraForPhoto();
        })) {
            openCameraForPhoto();
        }
    }

    protected void recordVideoWithPermission() {
        if (PermissionUtils.requestPermission(getActivity(), 1011, true, (grantedPermissions, isGranted) -> {
            if (isGranted)  openCameraForVideo();
        })) {
            openCameraForVideo();
        }
    }

    /**
     * Large and xlarge screen-size buckets count as tablets; normal and small do not.
     */
    public boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Hangs up when any listed number is the other party of the first active session, but only while
     * a calling activity exists.
     */
    public void hangUpCallWithNumbers(final List<String> numbers) {
        // Each matching entry triggers a close and a hang-up, and the first active session is
        // looked up again on every pass.
        if (numbers != null && !numbers.isEmpty()) {
            for(int i = 0; i < numbers.size(); i++) {
                if(AVSession.getFirstActiveSession() != null &&
                        numbers.get(i).equals(AVSession.getFirstActiveSession().getRemoteNumber()) && CallingFragmentActivity.getInstance() != null){
                    getCallController().closeCallScreen();
                    hangUpCall();
                }
            }
        }
    }

    /**
     * Always returns true, and nothing is hidden when v is null. getActivity is used without a
     * check, so the fragment must be attached.
     */
    protected boolean hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != v) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        return true;
    }

    /**
     * Grows the view vertically from zero to full height over 300 ms, anchored at its top edge by
     * the default pivot. A view that is already visible is left alone.
     */
    public void showWithAnimation(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            ScaleAnimation slide = new ScaleAnimation(1, 1, 0, 1);
            slide.setDuration(300);
            v.startAnimation(slide);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the SMS composer with the invitation text from resources as the message body.
     */
    protected void sendInvitationSms(String number) {
        openSmsComposer(number, MainApplication.Companion.getAppContext().getText(R.string.invitation_email_text));
    }

    /**
     * Stores the choice, or "default" together with the system language, and builds a Locale. It
     * pushes that locale into the application resources and date formatting, then finishes the
     * home and base activities and starts a new HomeActivity so screens are rebuilt in the new
     * language.
     */
    public void changeLanguage(String selectedLang) {
        String currentLanguage;
        if (selectedLang.equals("default")) {
            // Resources.getSystem reads the device configuration, not the app's own, which may
            // carry an overridden locale.
            currentLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
            getPreferences().setStringPref(AppConstants.languageCodeKey, "default", true);
        } else {
            getPreferences().setStringPref(AppConstants.languageCodeKey, selectedLang, true);
            currentLanguage = selectedLang;
        }
        Locale locale;
        // "br" maps to pt_BR and "pt" to pt_PT; every other code becomes a locale with the
        // language only.
        if (currentLanguage.equals("br")) {
            locale = new Locale("pt", "BR");
        } else if (currentLanguage.equals("pt")) {
            locale = new Locale(currentLanguage, "PT");
        } else {
            locale = new Locale(currentLanguage);
        }

        Configuration conf = MainApplication.Companion.getAppContext().getResources().getConfiguration();
        DisplayMetrics metrics = MainApplication.Companion.getAppContext().getResources().getDisplayMetrics();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
            // Both branches set the locale on the same configuration object that
            // updateConfiguration applies below.
            MainApplication.Companion.getAppContext().createConfigurationContext(conf);
        } else {
            conf.locale = locale;
        }

        MainApplication.Companion.getAppContext().getResources().updateConfiguration(conf, metrics);
        // Only the Arabic and Persian codes switch the cached layout direction to right-to-left.
        CacheManager.INSTANCE.setRtl(currentLanguage.equals("ar") || currentLanguage.equals("fa"));
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().finish();
        }
        if (BaseFragmentActivity.sInstance != null) {
            BaseFragmentActivity.sInstance.finish();
        }

        DateFormatHelper.INSTANCE.updateLocale(locale);
        Intent i = new Intent(getContext(), HomeActivity.class);
        startActivity(i);
    }

    public void setScreenName(String name) {
        this.screenName = name;
    }

    /**
     * Unlike showCustomToast, each call creates its own toast that is neither tracked nor
     * cancelled, and nothing happens while detached.
     */
    public void showToast(String text) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.toast_layout, null);

        TextView textview = layout.findViewById(R.id.toast_layout_text);
        textview.setText(text);
        Toast toast = new Toast(activity);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    protected void showToastSafe(final String format) {
        if (format == null) return;
        showToast(format);
    }

    /**
     * Normalizes the number to E.164 without the plus, using the default zip code, and shows an
     * error toast when that fails. It then opens the stored conversation, or a new one that is not
     * stored here. All chat screens are finished first; when a HomeActivity exists, the
     * conversation opens inside it under the drawer layout id as cache key.
     */
    protected void startConversationWithNumber(String numberString) {
        String zipCode = PhoneUtils.getDefaultZipCode();
        String jidString = PhoneUtils.toE164WithoutPlus(numberString, zipCode, false);
        Logger.log(logTag, "!!!!!Start conversation with " + jidString);
        if (jidString == null) {
            showToastRes(R.string.invalid_number);
            return;
        }

        Conversation conversation = Engine.getInstance().getMessageStorage().getConversation(jidString);
        if (conversation == null) {
            conversation = new Conversation();
            conversation.setConversationJid(jidString);
        }
        ChatScreenManager.INSTANCE.finishAllScreens();
        HomeActivity homeActivity = HomeActivity.getInstance();
        Integer cacheKey = null;
        if(homeActivity == null){
            ChatScreenManager.INSTANCE.openConversation(conversation, null, cacheKey, null, false, false);
        } else {
            cacheKey = R.id.drawer_layout;
            ChatScreenManager.INSTANCE.openConversation(conversation, homeActivity, cacheKey, null, false, false);
        }
    }

    /**
     * Only the battery-whitelist request is handled here, whatever its result code, and the
     * callback is dropped after one use. Every request, including that one, is then passed to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == whiteListRequestCode) {
            if (whiteListCallback != null) {
                whiteListCallback.onWhiteListChecked();
                whiteListCallback = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After resume, fragment transactions are allowed again, so goBack works once more.
        stateSaved = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        stateSaved = false;
    }

    protected void showErrorDialog(int msgId) {
        DialogUtils.showErrorDialog(this.getActivity(), msgId, false);
    }

    public void showToastById(int stringId) {
        showCustomToastRes(getActivity(), stringId);
    }

    public void showToastRes(int messageId) {
        showToastById(messageId);
    }

    public void showInfoMessage(int messageId) {
        showToastById(messageId);
    }

    /**
     * Skipped after onSaveInstanceState, because onBackPressed may commit fragment transactions
     * that the framework rejects once state is saved; also skipped while detached.
     */
    public void goBack() {
        if (!stateSaved) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    public void openBuyCredit() {
        Intent buyCreditIntent;
        if (AppConstants.privacyModeEnabled) {
            buyCreditIntent = new Intent(getContext(), BuyCreditActivity.class);
            getActivity().startActivity(buyCreditIntent);

        } else {
            buyCreditIntent = new Intent(getContext(), BuyCreditActivity.class);
            getActivity().startActivity(buyCreditIntent);
        }
    }

    /**
     * Finishes the calling activity first, then closes and releases sessions through AVSession
     * with a null argument.
     */
    public void closeCallAndEndSession() {
        Logger.log(logTag, "PING-PONG OnRtmpEvent closeCall()");
        Logger.log(logTag, "!!!!!Finish time = " + System.currentTimeMillis());

        finishCallingActivity();
        AVSession.closeAndReleaseSession(null);
    }

    /**
     * Replaces the shared customToast after cancelling the old one. The inflated layout has no
     * parent and is never attached, so its window token is null and show runs. Any exception
     * during inflation or display is logged instead of thrown.
     */
    public static void showCustomToast(Context context, String message) {
        if (context == null) return;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.toast_layout, null);

            TextView textview = layout.findViewById(R.id.toast_layout_text);
            textview.setText(message);
            if (BaseScreenFragment.customToast != null) {
                BaseScreenFragment.customToast.cancel();
            }
            BaseScreenFragment.customToast = new Toast(context);
            BaseScreenFragment.customToast.setView(layout);
            BaseScreenFragment.customToast.setDuration(Toast.LENGTH_LONG);
            if (layout.getWindowToken() == null) {
                BaseScreenFragment.customToast.show();
            }
        } catch (Exception e) {
            Logger.log(logTag, "showCustomToast error = " + e.getMessage());
        }
    }

    protected void showKeyPad(View view) {
        showKeyboardFor(view);
    }

    /**
     * Asks for the keyboard twice. The immediate request runs before the view has focus; the
     * request 40 ms later first focuses the view and moves the caret. The delayed part checks
     * getActivity again because the fragment may have been detached in between.
     */
    protected void showKeyboardFor(final View view) {
        if (getActivity() == null || view == null)
            return;
        final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                view.requestFocus();
                if (view instanceof EditText) {
                    EditText edit = (EditText) view;
                    // Puts the caret after the last character.
                    edit.setSelection(edit.getText().length());
                }
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 40);
        mgr.showSoftInput(view, 0);
    }

    public void setCurrentScreen(ScreenType screen) {
        currentScreen = screen;
    }

    /**
     * Confirmation for several conversations: confirming unmutes every conversation in the list,
     * and cancel only closes the dialog.
     */
    protected void showMuteConfirmList(final List<Conversation> conversations) {
        final AlertDialog dialog = DialogUtils.createAlertBuilder(getActivity()).create();
        dialog.setTitle(R.string.mute_button);
        dialog.setCancelable(true);
        dialog.setMessage(getResources().getString(R.string.mute_unmute_text));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), (dialog12, which) -> dialog.cancel());

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm).toUpperCase(), (dialog1, which) -> {
            for (int i = 0; i < conversations.size(); i++) {
                getMuteManager().unmute(conversations.get(i));
            }
        });
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.applyDialogStyle(dialog);
    }

    /**
     * Resource-id twin of showCustomToast, sharing the same customToast field.
     */
    public static void showCustomToastRes(Context context, int resId) {
        if (context == null) return;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.toast_layout, null);

            TextView textview = layout.findViewById(R.id.toast_layout_text);
            textview.setText(resId);
            if (BaseScreenFragment.customToast != null) {
                BaseScreenFragment.customToast.cancel();
            }
            BaseScreenFragment.customToast = new Toast(context);
            BaseScreenFragment.customToast.setView(layout);
            BaseScreenFragment.customToast.setDuration(Toast.LENGTH_LONG);
            if (layout.getWindowToken() == null) {
                BaseScreenFragment.customToast.show();
            }
        } catch (Exception e) {
            Logger.log(logTag, "showCustomToast error = " + e.getMessage());
        }
    }

    public void hideSoftInput(View v) {
        if (getActivity() == null || v == null) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Validates the number as startConversationWithNumber does and rejects the user's own number
     * by comparing it with the default display name. It then opens the contacts tab in single-chat
     * mode, passing the contact id, number and email only when each is present.
     */
    protected void openContactsForSingleChat(String number, String email, String contactId) {

        String zipCode = PhoneUtils.getDefaultZipCode();
        String jidString = PhoneUtils.toE164WithoutPlus(number, zipCode, false);
        if (jidString == null) {
            showToastRes(R.string.invalid_number);
            return;
        }

        if (jidString.equals(PhoneUtils.getDefaultDisplayName())) {
            showToastRes(R.string.send_message_same_number);
            return;
        }

        Bundle bundle = new Bundle();
        if (contactId != null && !contactId.equals("")) {
            bundle.putString("com.upcosystems.upco.selectedcontactextid", contactId);
        }
        if (number != null) {
            bundle.putString("KEY_SELECTED_NUMBER", number);
        }
        if (!TextUtils.isEmpty(email)) {
            bundle.putString("KEY_SELECTED_EMAIL", email);
        }
        bundle.putSerializable("FOR_WHICH_SCREEN", ScreenTabContacts.ForWhichScreen.SINGLE_CHAT);
        getCallController().openScreen(ScreenTabContacts.class, bundle);
    }

    /**
     * Offers mute durations for several conversations at once. A null entry stops the method with
     * no dialog, and the first muted conversation found hands the whole list to
     * showMuteConfirmList. Otherwise the item list is rebuilt on every pass and the last one is
     * shown; the chosen entry applies the same type to every conversation.
     */
    protected void showMuteListDialog(final List<Conversation> conversations) {
        List<MuteItem> mutedList = new ArrayList<>();
        final List<MuteSetting.MuteType> muteTypes = new ArrayList<>();
        MuteListAdapter adapter = null;
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i) == null) return;
            mutedList = new ArrayList<>();
            String[] mutedArray = getResources().getStringArray(R.array.mute_array);
            MuteSetting.MuteType type = getMuteManager().getConversationMuteType(conversations.get(i));
            muteTypes.add(type);
            boolean change = false;
            // Array index j becomes the mute type with code j, so mute_array must be ordered by
            // code; starting at 1 leaves out the entry at index 0.
            int numberArrayStart = 1;
            if (type != null && type != MuteSetting.MuteType.NOT_MUTED) {
                change = true;
                numberArrayStart = 0;
            }
            if (change) {
                showMuteConfirmList(conversations);
                return;
            }
            for (int j = numberArrayStart; j < mutedArray.length; j++) {
                MuteItem item = new MuteItem();
                item.setTitle(mutedArray[j]);
                item.setMuteType(MuteSetting.MuteType.fromCode(j));
                if (change) {
                    if (type.equals(MuteSetting.MuteType.fromCode(j))) {
                        item.setSelected(true);
                    } else {
                        item.setSelected(false);
                    }
                }

                mutedList.add(item);
            }
            adapter = new MuteListAdapter(mutedList, getActivity());
        }

        AlertDialog.Builder builder = DialogUtils.createAlertBuilder(getActivity());
        builder.setTitle(R.string.mute_button);
        builder.setCancelable(true);
        final List<MuteItem> items = mutedList;
        builder.setAdapter(adapter, (dialog, which) -> {
            // muteTypes holds one entry per conversation, so this runs once per conversation with
            // the single chosen type.
            if (muteTypes.size() != 0) {
                for (int i = 0; i < muteTypes.size(); i++) {
                    MuteSetting.MuteType mt = items.get(which).getMuteType();
                    switch (mt) {
                        case NOT_MUTED:
                            getMuteManager().unmute(conversations.get(i));
                            break;
                        case MUTED_15_MIN:
                        case MUTED_60_MIN:
                        case MUTED_8_HRS:
                        case MUTED_24_HRS:
                        case MUTED_FOREVER:
                            getMuteManager().setMuteType(conversations.get(i), mt);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The unblock request runs on the app executor, off the main thread, while the button text
     * flips at once without waiting for the result. The dialog is not cancelable, so only its
     * buttons close it.
     */
    public void showUnblockDialog(final List<String> numbers, final TextView button) {
        if (getActivity() == null)
            return;

        final AlertDialog.Builder builder = DialogUtils.createAlertBuilder(getActivity());
        builder.setTitle(R.string.unbloc_button);
        builder.setMessage(R.string.unblock_contact_text);
        builder.setCancelable(false);
        builder.setPositiveButton((getActivity().getString(R.string.unbloc_button)).toUpperCase(), (dialog, which) -> {
            MainApplication.Companion.getExecutor().submit(() -> ContactService.getInstance().blockContacts(numbers, "unblock"));
            button.setText(getActivity().getString(R.string.block_contact));
        });
        builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), (dialog, which) -> { });

        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.applyDialogStyle(dialog);
    }

    /**
     * Mirror of showUnblockDialog with the "block" action; unlike that dialog, this one can be
     * cancelled.
     */
    public void showBlockDialog(final List<String> numbers, final TextView button) {
        if (getActivity() == null)
            return;

        final AlertDialog.Builder builder = DialogUtils.createAlertBuilder(getActivity());
        builder.setTitle(R.string.bloc_button);
        builder.setMessage(R.string.block_contact_info_text);
        builder.setCancelable(true);
        builder.setPositiveButton((getActivity().getString(R.string.bloc_button)).toUpperCase(), (dialog, which) -> {
            MainApplication.Companion.getExecutor().submit(() -> ContactService.getInstance().blockContacts(numbers, "block"));
            button.setText(getActivity().getString(R.string.unblock_contact));
        });
        builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), (dialog, which) -> { });

        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.applyDialogStyle(dialog);
    }

    /**
     * Turns the share activity component off, so the package manager stops resolving it; the
     * invitation choosers call this before they open.
     */
    private static void disableShareActivity(Context context) {
        // disable activity
        PackageManager pm = context.getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(), "com.zalrebex.zangi.screens.ShareActivity");
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Shrinks the view vertically to zero over 300 ms and sets it GONE only when the animation
     * ends, so it keeps its space while shrinking. A view that is not visible is left alone.
     */
    public void hideWithAnimation(final View v) {
        if (v.getVisibility() == View.VISIBLE) {
            ScaleAnimation slide = new ScaleAnimation(1, 1, 1, 0);
            slide.setDuration(300);
            slide.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.GONE);
                }
            });
            v.startAnimation(slide);
        }
    }

    /**
     * Opens the conversation with no host activity or cache key and without the push flag.
     */
    protected void openConversation(final Conversation conversation) {
        ChatScreenManager.INSTANCE.openConversation(conversation, null, null, null, false, false);
    }

    /**
     * Puts invite on the negative button, the buy-credit screen on the neutral button and cancel
     * on the positive button. The invite goes through InviteManager with this fragment as the
     * caller. The dialog is not cancelable.
     */
    protected void showInviteAlert(final String number, int messageId, int titleId) {
        if (getActivity() == null) return;
        final AlertDialog dialog = DialogUtils.createAlertBuilder(getActivity()).create();
        dialog.setTitle(titleId);
        dialog.setCancelable(false);
        dialog.setMessage(getString(messageId));
        final BaseScreenFragment fragment = this;
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.invite_btn).toUpperCase(), (dialog1, which) ->
                InviteManager.INSTANCE.sendInviteForContact(number, null, true, fragment, null, null, null));

        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.learn_how).toUpperCase(), (dialog12, which) -> openBuyCredit());

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel).toUpperCase(), (dialog13, which) -> dialog.cancel());

        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.applyDialogStyle(dialog);
    }

    /**
     * Falls back to the application context when detached and returns null only if neither context
     * exists. The rendered bitmap is passed through ScreenUtils.roundBitmap.
     */
    public Bitmap createAvatarBitmap(String firstName, String lastName, String key) {
        Context context = getActivity() != null ? getActivity() : MainApplication.Companion.getAppContext();
        if (context == null) {
            return null;
        } else {
            AvatarRenderer avatarRenderer = new AvatarRenderer(context, true);
            Bitmap b2 = avatarRenderer.render(firstName, lastName, key);
            return ScreenUtils.roundBitmap(b2);
        }
    }

    /**
     * Stores the scale, applies it to this fragment's resources, finishes the home and base
     * activities and then kills the current process. The stored preference outlives the process,
     * and nothing after killProcess runs.
     */
    public void applyFontScale(float value) {
        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.fontScale = value;
        getPreferences().setFloatPref("FONT_SCALE_SIZE", value, true);
        res.updateConfiguration(conf, metrics);

        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().finish();
        }
        if (BaseFragmentActivity.sInstance != null) {
            BaseFragmentActivity.sInstance.finish();
        }
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    /**
     * With several numbers a chooser lists them; with exactly one the chat opens directly; with
     * none, or a null list, nothing happens.
     */
    protected void showContactNumberChooser(final Contact c) {
        final List<ContactNumber> numbers = c.getContactNumbers();
        if (numbers != null) {
            if (numbers.size() > 1) {
                AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), c, AledtDialogAdapter.DisplayMode.ALL);
                AlertDialog.Builder builder = DialogUtils.createAlertBuilder(getActivity());
                builder.setTitle(R.string.send_message);
                builder.setAdapter(adapter, (dialog, which) -> {
                    startConversation(numbers.get(which).getNumber(), false);
                    dialog.dismiss();
                });
                Dialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            } else if (numbers.size() == 1) {
                startConversation(numbers.get(0).getNumber(), false);
            }
        }
    }

    /**
     * Same as startConversationWithOptions, without updating the contact info screen.
     */
    protected void startConversation(String number, boolean openByPush) {
        startConversationWithOptions(number, openByPush, false);
    }

    /**
     * Unlike startConversationWithNumber, a new conversation gets the current time as its last
     * update, and the conversation is stored unless its jid is blocked. When requested, an open
     * contact info screen is pointed at the same conversation. After opening, the remaining chat
     * screens are closed.
     */
    protected void startConversationWithOptions(String number, boolean openByPush, boolean isOpenContactInfo) {
        String zipCode = PhoneUtils.getDefaultZipCode();
        String jidString = PhoneUtils.toE164WithoutPlus(number, zipCode, false);
        Logger.log(logTag, "!!!!!Start conversation with " + jidString);
        if (jidString == null) {
                showToastRes(R.string.invalid_number);
            return;
        }

        Conversation conversation = Engine.getInstance().getMessageStorage().getConversation(jidString);
        if (conversation == null) {
            conversation = new Conversation();
            conversation.setLastUpdateDate(System.currentTimeMillis());
            conversation.setConversationJid(jidString);
        }
        // A blocked jid is not stored here, but its chat still opens.
        if(!ZangiEngine.getInstance().getMessageStorage().isBlocked(conversation.getConversationJid())) {
            ZangiEngine.getInstance().getMessageStorage().storeConversation(conversation);
        }
        HomeActivity homeActivity = HomeActivity.getInstance();
        Integer cacheKey = null;
        if(isOpenContactInfo && ContactInfoActivity.Companion.getInstanceRef() != null && ContactInfoActivity.Companion.getInstanceRef().get() != null){
            ContactInfoActivity.Companion.getInstanceRef().get().setConversation(conversation);
        }
        if (homeActivity == null) {
            ChatScreenManager.INSTANCE.openConversation(conversation, null, null, null, openByPush, false);
        } else {
            cacheKey = R.id.drawer_layout;
            ChatScreenManager.INSTANCE.openConversation(conversation, homeActivity, cacheKey, null, openByPush, true);
        }
        ChatScreenManager.INSTANCE.closeAllScreens(true);
    }

    /**
     * A null number does nothing. On KitKat and later an smsto URI targets the default SMS app
     * when the system reports one; a failed lookup is logged and the intent stays unbound. Older
     * versions use the legacy mms-sms view type with an address extra. The body goes into sms_body
     * either way, and a failure to start is logged.
     */
    protected void openSmsComposer(String number, CharSequence message) {
        if (number == null) return;
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = null;
            try {
                defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            } catch (Exception e) {
                Logger.logError(logTag, e.getLocalizedMessage());
            }
            Uri uri = Uri.parse("smsto:" + Uri.encode(number));
            intent = new Intent(Intent.ACTION_SENDTO, uri);
            if (defaultSmsPackageName != null) {
                intent.setPackage(defaultSmsPackageName);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", number);
        }

        intent.putExtra("sms_body", message);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Logger.logError(logTag, e.getMessage(), e);
        }
    }

    /**
     * Builds a mailto URI with percent-encoded subject and body, while the recipient string is
     * used as given. The content goes through String.valueOf, so null becomes "null". When no app
     * handles the intent, nothing happens.
     */
    protected void openEmailComposer(Context activity, String recipients, CharSequence content, String subject) {
        String uriText = "mailto:" + recipients +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(String.valueOf(content));
        Uri uri = Uri.parse(uriText);

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.setData(uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Static, needing only an activity and a navigator. Entry 0 opens the invite-contacts screen
     * through the navigator once the permission with request code 1006 is granted, or right away
     * when requestPermission returns true. Entry 1 builds the mail text around the link, disables
     * the share activity and opens a share chooser for a result under code 1041.
     */
    public static void showInviteDialog(final Activity activity, final RegisterNavigator coordinator, final String invitationLink) {
        AlertDialog.Builder builder = DialogUtils.createAlertBuilder(activity);
        builder.setTitle(R.string.send_invitation_more);
        builder.setCancelable(true);
        builder.setItems(new CharSequence[] {activity.getString(R.string.invite_by_SMS),
                activity.getString(R.string.invite_by_mail)}, (dialog, which) -> {
            switch (which) {
                case 0:
                    if (PermissionUtils.requestPermission(activity, 1006, (grantedPermissions, isGranted) -> {
                        if (isGranted) {
                            coordinator.goToInviteContactsScreen(invitationLink);
                        }
                    })) {
                        if (coordinator != null) {
                            coordinator.goToInviteContactsScreen(invitationLink);
                        }
                    }
                    break;

                case 1:
                    String mailBody = String.format(activity.getString(R.string.invitation_from_deep_link_2), invitationLink);
                    disableShareActivity(activity);
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.send_invitation_by_email_subject));
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);
                    emailIntent.setType("text/plain");
                    activity.startActivityForResult(Intent.createChooser(emailIntent, activity.getString(R.string.send_mail)), 1041);
                    break;
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Same share as the mail entry of showInviteDialog but with the fixed invitation text. The
     * time argument becomes the chooser title, and the chooser is started without a result.
     */
    public static void shareInvitation(Context context, String time) {
        disableShareActivity(context);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.send_invitation_by_email_subject));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.invitation_email_text));

        emailIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(emailIntent, time));
    }

    /**
     * Updates only the first non-null number whose full number equals the event's number, and
     * returns whether one was found; a null or empty list returns false.
     */
    protected boolean updateContactNumberActivity(List<ContactNumber> numbers, ContactEvent event) {
        if (numbers != null && !numbers.isEmpty()) {
            for (ContactNumber number : numbers) {
                if (number != null && number.getFullNumber().equals(event.getNumber())) {
                    number.setUserLastActivity(event);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Validates the number, refuses the user's own number, stores it under a preference and
     * requires a connected signaling service. It then sends a background callback request followed
     * by a balance check. Returns true once the task is queued, not when the callback succeeds,
     * and a successful result shows nothing here.
     */
    public boolean makeCallBack(String number, RelativeLayout loaderLayout, View v) {
        final String myNumber = PhoneUtils.getDefaultDisplayName();
        final String jidString = PhoneUtils.toE164WithoutPlus(number, PhoneUtils.getDefaultZipCode(), false);

        if (jidString != null) {
            if (jidString.equals(myNumber)) {
                showToastRes(R.string.same_number_as_registred);
                return false;
            }
            getPreferences().setStringPref("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);

            if (!getSignalingService().isConnected()) {
                Logger.logError(logTag, "Not registered yet");
                showToastRes(R.string.not_connected_system_error);
                return false;
            }


            new AsyncTask<Void, Boolean, ServiceResult<String>>() {
                ServiceResult<String> callbackResult;
                ServiceResult<Boolean> balanceResult;

                @Override
                protected ServiceResult<String> doInBackground(Void... voids) {
                    Thread.currentThread().setName("makeCallBack");
                    try {
                        // An IOException in either request is logged. If the first request throws,
                        // callbackResult stays null and onPostExecute shows the unable-to-callback
                        // toast; if the second throws, balanceResult stays null.
                        callbackResult = ContactService.getInstance().requestCallback(jidString, false);
                        balanceResult = ContactService.getInstance().checkCallbackBalance(jidString, false);
                    } catch (IOException e) {
                        Logger.logError(logTag, e.getMessage(), e);
                    }
                    return callbackResult;
                }

                @Override
                protected void onPostExecute(ServiceResult<String> ret) {
                    super.onPostExecute(ret);
                    if (ret != null) {
                        // A failed request is explained only when the balance check answered: a
                        // true body leads to the buy-credit alert and false to the invite alert,
                        // each shown only when multiAccountEnabled. In both cases the loader is
                        // hidden now instead of at the end of the progress thread.
                        if (!ret.isOk() && balanceResult != null) {
                            if (balanceResult.getBody()) {
                                if (AppConstants.multiAccountEnabled) {
                                    showAlert(R.string.not_balance_callback, R.string.call_back);
                                }
                                if (loaderLayout != null) {
                                    onCallBackFinished(loaderLayout, v);
                                }
                            } else {
                                if (AppConstants.multiAccountEnabled) {
                                    showInviteAlert(jidString, R.string.not_balance_callback_not_zangi, R.string.call_back);
                                }
                                if (loaderLayout != null) {
                                    onCallBackFinished(loaderLayout, v);
                                }
                            }
                        }
                    } else {
                        showToastRes(R.string.unable_to_make_callback);
                    }
                }
            }.executeOnExecutor(MainApplication.Companion.getExecutor());
            return true;
        } else {
            showToastRes(R.string.invalid_number);
            return false;
        }
    }

    /**
     * Undoes showCallBackProgress: hides the loader and enables the home tab layout and the whole
     * view tree again.
     */
    protected void onCallBackFinished(final RelativeLayout loaderLayout, View v) {
        loaderLayout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        setEnabledRecursive(v, true);
    }

    /**
     * Shows the loader, disables the home tab layout and the view tree, then starts a thread that
     * advances the bar one step about every 100 ms for 100 steps, roughly ten seconds, before
     * onCallBackFinished runs on the main thread. The single-element array lets the thread and the
     * main-thread runnables share one progress value.
     */
    public void showCallBackProgress(final RelativeLayout progressLayout, final View v, final ProgressBar bar) {
        final int[] progress = {0};
        progressLayout.setVisibility(View.VISIBLE);
        HomeActivity.tabLayout.setEnabled(false);
        setEnabledRecursive(v, false);

        new Thread(new ProgressRunnable(this, progress, bar, progressLayout, v), "showCallBackThread").start();
    }

    /**
     * Fills an avatar view and a name label from the contact, the stored profile or the number.
     * Returns true when the label shows a number or the item text instead of a name. Any bitmap
     * chosen is also cached under the jid in ActiveScreenHolder.
     */
    protected boolean setAvatarAndCache(Contact contact, ImageView avatarImage, ImageView avatarImage2, View avatarPlaceholder, TextView nameLabel, String jidString, int avatarIcon, boolean createAvatar, String item) {
        boolean flag = false;
        boolean usePlaceholder = false;
        Bitmap bitmapAvatar = null;
        // For a known contact the order is: the profile image file, the device contact photo at
        // the avatar view's height, the profile file of its first user number, then a generated
        // avatar or a hidden view.
        if (contact != null && !contact.getIdentifire().equals("")) {
            Profile profile = getProfileService().getUserProfile(jidString);
            if (profile != null) {
                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    String imagePath = getProfileService().getProfileAvatarDir(profile.getKey());
                    bitmapAvatar = BitmapFactory.decodeFile(imagePath, new BitmapFactory.Options());
                } else {
                    bitmapAvatar = ContactsManagerHelper.INSTANCE.getPhotoBitmap(contact.getIdentifire(), avatarImage.getLayoutParams().height);
                }
            } else {
                bitmapAvatar = ContactsManagerHelper.INSTANCE.getPhotoBitmap(contact.getIdentifire(), avatarImage.getLayoutParams().height);
            }

            if (bitmapAvatar == null) {
                if (avatarKey(contact) != null) {
                    String imagePath = getProfileService().getProfileAvatarDir(avatarKey(contact));
                    bitmapAvatar = BitmapFactory.decodeFile(imagePath, new BitmapFactory.Options());
                }
            }
            if (bitmapAvatar == null) {
                if (createAvatar) {
                    bitmapAvatar = createAvatarBitmap(contact.getFirstName(), contact.getLastName(), contact.getIdentifire());
                    avatarImage.setVisibility(View.VISIBLE);
                } else {
                    avatarImage.setVisibility(View.GONE);
                }
                // A generated or missing avatar counts as a placeholder, so avatarImage2 receives
                // no copy of it below.
                usePlaceholder = true;
            }
            nameLabel.setText(contact.getName());
        } else {
            // Without a contact the profile supplies the label. A profile with only a last name
            // shows it after a leading space, for example " Doe".
            Profile profile = getProfileService().getUserProfile(jidString);
            if (profile != null) {
                String dataDisplayName = "";
                String firstName = profile.getFirstName();
                String lastName = profile.getLastName();
                if (firstName != null && !firstName.isEmpty()) {
                    dataDisplayName = firstName;
                }
                if (lastName != null && !lastName.isEmpty()) {
                    dataDisplayName = dataDisplayName + " " + lastName;
                }
                // Spaces are removed only for this emptiness test, so a name made only of spaces
                // falls back to the item text or the number.
                boolean dData = dataDisplayName.replaceAll(" ", "").isEmpty();
                if (!dData) {
                    nameLabel.setText(dataDisplayName);
                } else {
                    flag = true;
                    if (!TextUtils.isEmpty(item) && AppConstants.contactPermissionGranted) {
                        nameLabel.setText(item);
                    } else {
                        String usernameWithoutPrefix = ScreenUtils.formatPhoneNumber(jidString);
                        String formattedNumber = usernameWithoutPrefix;
                        // In this branch the plus is added whenever it is missing.
                        if (!formattedNumber.startsWith("+")) {
                            formattedNumber = "+" + formattedNumber;
                        }
                        nameLabel.setText(formattedNumber);
                    }
                }
                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    String imagePath = getProfileService().getProfileAvatarDir(profile.getKey());
                    bitmapAvatar = BitmapFactory.decodeFile(imagePath, new BitmapFactory.Options());
                } else {
                    // With no local image a profile fetch from the server is started, and no
                    // bitmap is set on this call.
                    getProfileService().getUserProfileFromServer(profile.getKey());
                }
            } else {
                String usernameWithoutPrefix = ScreenUtils.formatPhoneNumber(jidString);
                flag = true;
                String formattedNumber = "";
                if (usernameWithoutPrefix != null) {
                    formattedNumber = usernameWithoutPrefix;
                    // Short numbers stay without a plus, and the item text, when allowed, replaces
                    // the number entirely.
                    if (!formattedNumber.startsWith("+") && !PhoneUtils.isShortNumber(formattedNumber)) {
                        formattedNumber = "+" + formattedNumber;
                    }
                }
                if (!TextUtils.isEmpty(item) && AppConstants.contactPermissionGranted) {
                    formattedNumber = item;
                }
                nameLabel.setText(formattedNumber);
            }
        }

        // avatarImage2 gets a mutable copy of a real avatar, or stays unchanged for a placeholder
        // because applyAvatarToView skips null. The placeholder view is shown whenever
        // avatarImage2 exists and hidden otherwise.
        if (bitmapAvatar != null) {
            if (avatarImage2 != null) {
                Bitmap dataBitmapScaled = bitmapAvatar;
                Bitmap temp = null;
                if (usePlaceholder) {
                    dataBitmapScaled = null;
                } else {
                    temp = dataBitmapScaled.copy(dataBitmapScaled.getConfig(), true);
                    dataBitmapScaled = temp;
                }
                applyAvatarToView(avatarImage2, dataBitmapScaled);
                if (avatarPlaceholder != null) {
                    avatarPlaceholder.setVisibility(View.VISIBLE);
                }
            } else if (avatarPlaceholder != null) {
                avatarPlaceholder.setVisibility(View.GONE);
            }
            ActiveScreenHolder.getInstance().cacheBitmap(jidString, bitmapAvatar);
            avatarImage.setImageBitmap(bitmapAvatar);
        } else if (avatarIcon != 0) {
            avatarImage.setImageResource(avatarIcon);
            avatarImage.setVisibility(View.VISIBLE);
            if (avatarPlaceholder != null) {
                avatarPlaceholder.setVisibility(View.GONE);
            }
        } else {
            avatarImage.setVisibility(View.GONE);
            if (avatarPlaceholder != null) {
                avatarPlaceholder.setVisibility(View.VISIBLE);
            }
        }
        return flag;
    }

    /**
     * Steps the size down recursively from maxTextSize until the text fits the measured width or
     * the size reaches the minimum. Each step is half the gap between the two dimension resources.
     * Example: min 20 px and max 40 px give a step of 10, so the sizes tried are 40, then 30, then
     * 20, where it stops.
     */
    protected void fitTextSize(TextView tv, float maxTextSize) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);

        float minTextSizePixel = getResources().getDimensionPixelSize(R.dimen.call_screens_name_min_size_dp);
        float maxTextSizePixel = getResources().getDimensionPixelSize(R.dimen.call_screens_name_max_size_dp);
        float step = (maxTextSizePixel - minTextSizePixel) / 2;

        int avalibleWidthPixel = tv.getMeasuredWidth();
        String text = tv.getText().toString();

        Paint myPaint = new Paint();
        Rect bounds = new Rect();

        myPaint.setTextAlign(Paint.Align.LEFT);
        myPaint.setTextSize(tv.getTextSize());
        myPaint.getTextBounds(text, 0, text.length(), bounds);

        // The left plus right of the bounds serves as the text width; once a size is settled the
        // view is made visible.
        if ((Math.abs(bounds.left + bounds.right) > avalibleWidthPixel) && !(maxTextSize <= minTextSizePixel)) {
            fitTextSize(tv, (maxTextSize - step));
        } else {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
            tv.setVisibility(View.VISIBLE);
            return;
        }
    }

    /** The key of a contact's profile avatar: the full number of its first user number, or null. */
    private static String avatarKey(Contact contact) {
        for (ContactNumber number : contact.getContactNumbers()) {
            if (number.isZangi() == 1) {
                return number.getFullNumber();
            }
        }
        return null;
    }

    /**
     * For a contact with an id, the result is true when the device has a photo for it or the
     * profile file of its first user number exists; the id must parse as a long. Without a
     * contact, it is true only when the other party's profile names an image. The photo stream is
     * opened only to test that it exists and is closed right after.
     */
    protected boolean hasContactPhoto(final Contact c, String otherPrtJid){
        boolean ret = true;
        if (c != null && !c.getIdentifire().equals("")) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(c.getIdentifire()));
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), contactUri, true);
            if (input == null && (avatarKey(c) == null || !getProfileService().isFileExist(avatarKey(c), true))) {
                    ret = false;
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        } else {
            Profile profile = getProfileService().getUserProfile(otherPrtJid);
            ret = (profile == null || profile.getImg() == null || profile.getImg().isEmpty())?false:true;
        }
        return ret;
    }

    /**
     * A null bitmap leaves the view's current image in place.
     */
    private void applyAvatarToView(ImageView iconView, Bitmap imageBitmap) {
        if (imageBitmap != null) {
            iconView.setImageBitmap(imageBitmap);
        }
    }

    /**
     * Alert whose positive button opens the buy-credit screen; it is not cancelable, so only its
     * buttons close it.
     */
    protected void showAlert(int name, int title) {
        if (getActivity() == null) return;
        final AlertDialog dialog = DialogUtils.createAlertBuilder(getActivity()).create();
        dialog.setTitle(title);
        dialog.setCancelable(false);
        dialog.setMessage(getString(name));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), (dialog1, which) -> dialog.cancel());

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.learn_how).toUpperCase(), (dialog12, which) -> openBuyCredit());

        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.applyDialogStyle(dialog);
    }

    /**
     * Applies the flag depth-first to the view and every descendant.
     */
    protected void setEnabledRecursive(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Single-conversation version of showMuteConfirmList.
     */
    protected void showMuteConfirm(final Conversation conversation) {
        final AlertDialog dialog = DialogUtils.createAlertBuilder(getActivity()).create();
        dialog.setTitle(R.string.mute_button);
        dialog.setCancelable(true);
        dialog.setMessage(getResources().getString(R.string.mute_unmute_text));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, (getString(R.string.cancel)).toUpperCase(), (dialog1, which) -> dialog.cancel());

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, (getString(R.string.confirm)).toUpperCase(), (dialogInterface, i) -> getMuteManager().unmute(conversation));
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.applyDialogStyle(dialog);
    }

    /**
     * When no conversation is passed, it is looked up from the recent item's jid with prefix
     * symbols stripped, and nothing happens if it is still missing. A muted conversation goes to
     * the unmute confirmation. Otherwise mute_array entries from index 1 are offered, entry i
     * mapping to the type with code i.
     */
    protected void showMuteDialog(final Conversation conversation, RecentItem recentItem) {
        Conversation mutedConversation = conversation;
        if (mutedConversation == null && recentItem != null && !TextUtils.isEmpty(recentItem.getJid())) {
            mutedConversation = ZangiEngine.getInstance().getMessageStorage().getConversation(PhoneUtils.stripPrefixSymbols(recentItem.getJid()));
        }
        if (null == mutedConversation) return;
        final List<MuteItem> mutedList = new ArrayList<>();
        String[] mutedArray = getResources().getStringArray(R.array.mute_array);
        MuteSetting.MuteType type = getMuteManager().getConversationMuteType(mutedConversation);
        boolean change = false;
        int numberArrayStart = 1;
        if (type != null && type != MuteSetting.MuteType.NOT_MUTED) {
            change = true;
            numberArrayStart = 0;
        }
        if (change) {
            showMuteConfirm(mutedConversation);
            return;
        }
        for (int i = numberArrayStart; i < mutedArray.length; i++) {
            MuteItem item = new MuteItem();
            item.setTitle(mutedArray[i]);
            item.setMuteType(MuteSetting.MuteType.fromCode(i));
            if (change) {
                if (type.equals(MuteSetting.MuteType.fromCode(i))) {
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }
            }

            mutedList.add(item);
        }
        MuteListAdapter adapter = new MuteListAdapter(mutedList, getActivity());

        AlertDialog.Builder builder = DialogUtils.createAlertBuilder(getActivity());
        builder.setTitle(R.string.mute_button);
        builder.setCancelable(true);
        Conversation finalConversation = mutedConversation;
        builder.setAdapter(adapter, (dialog, which) -> {
            // The chosen entry's type decides between setMuteType and unmute; any other type does
            // nothing.
            MuteSetting.MuteType mt = mutedList.get(which).getMuteType();
            switch (mt) {
                case MUTED_15_MIN:
                case MUTED_60_MIN:
                case MUTED_8_HRS:
                case MUTED_24_HRS:
                case MUTED_FOREVER:
                    getMuteManager().setMuteType(finalConversation, mt);
                    break;
                case NOT_MUTED:
                    getMuteManager().unmute(finalConversation);
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setMuteDescription(MuteSetting.MuteType type, Long time, InfoAdditionalItem infoAdditionalItem, boolean fromOwn) {
        if (infoAdditionalItem == null) return;
        infoAdditionalItem.setDescription(getMuteDescription(type, time, fromOwn));
    }

    public void setMuteText(MuteSetting.MuteType type, Long time, TextView infoAdditionalItem, boolean fromOwn) {
        if (infoAdditionalItem == null) return;
        infoAdditionalItem.setText(getMuteDescription(type, time, fromOwn));
    }

    /**
     * Formats the end time in the default locale's short style, prefixed with the till-tomorrow
     * text when it falls on a later calendar day. Example: an end on day 101 while today is day
     * 100, or any day in a later year, takes the prefix. Timed types wrap that text in
     * mute_till_text, NOT_MUTED reads "on", and MUTED_FOREVER reads "off" for the user's own
     * setting and "on" otherwise. The time is unboxed, so it must not be null.
     */
    private String getMuteDescription(MuteSetting.MuteType type, Long time, boolean fromOwn) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Calendar currentCalendar = Calendar.getInstance();
        String timeText;
        // the mute ends on a later calendar day than today
        boolean laterDay = calendar.get(Calendar.YEAR) > currentCalendar.get(Calendar.YEAR)
                || (calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) > currentCalendar.get(Calendar.DAY_OF_YEAR));
        if (laterDay) {
            timeText = getResources().getString(R.string.mute_till_tomorrow_text)
                    + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.getTime());
        } else {
            timeText = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.getTime());
        }
        switch (type) {
            case NOT_MUTED:
                return getResources().getString(R.string.on);
            case MUTED_15_MIN:
            case MUTED_60_MIN:
            case MUTED_8_HRS:
            case MUTED_24_HRS:
                return String.format(getResources().getString(R.string.mute_till_text), timeText);
            case MUTED_FOREVER:
                return fromOwn ? getResources().getString(R.string.off) : getResources().getString(R.string.on);
        }
        return "";
    }

    public void onTextChanged2(String text) {
    }

    /**
     * Linear scan for the entry with the smallest absolute difference. On a tie the earlier entry
     * wins, because only a strictly smaller difference replaces it. An empty array throws.
     */
    private float findClosestFontScale(float[] scales, float current) {
        int closestIndex = 0;
        float minDiff = Math.abs(scales[0] - current);
        for (int i = 1; i < scales.length; i++) {
            float diff = Math.abs(scales[i] - current);
            if (minDiff > diff) {
                minDiff = diff;
                closestIndex = i;
            }
        }
        return scales[closestIndex];
    }

    /**
     * Opens a host activity of class clss that shows fragmentClass, passed as a serializable
     * extra. When the given intent has extras, they are copied along with its flags and its action
     * value, which is 0 when absent. The result returns to this fragment under requestCode.
     */
    protected void startFragmentForResult(Class<?> fragmentClass, Class<?> clss, Intent intent, int requestCode) {
        Intent intent2 = new Intent(getActivity(), clss);
        if (intent.getExtras() != null) {
            intent2.putExtras(intent.getExtras());
            intent2.addFlags(intent.getFlags());
            intent2.putExtra(AppConstants.zangiActionKey, intent.getExtras().getInt(AppConstants.zangiActionKey));
        }

        intent2.putExtra("com.upcosystems.upco.FragmentName", fragmentClass);
        intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(intent2, requestCode);
    }

    /**
     * Asks the system to exempt the app from battery optimization only while the
     * whiteListRequested preference is unset, and sets it first. The callback runs at once when
     * the request was already made, when the app is already exempt, or when no settings screen
     * handles the intent. Otherwise it runs from onActivityResult after the settings screen
     * returns. A fixed package name is used when no context is available.
     */
    @SuppressLint("BatteryLife")
    public void requestBatteryWhitelist(WhiteListCallback whiteListCallback) {
        this.whiteListCallback = whiteListCallback;
        String appPackageName;
        if (getContext() != null && !TextUtils.isEmpty(getContext().getPackageName())) {
            appPackageName = getContext().getPackageName();
        } else {
            appPackageName = "com.upcosystems.upco";
        }
        if(!ZangiEngine.getInstance().getPreferences().getBoolPref("whiteListRequested", false)) {
            ZangiEngine.getInstance().getPreferences().setBoolPref("whiteListRequested", true, true);
            Intent batteryIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + appPackageName));
            PackageManager packageManager = MainApplication.Companion.getAppContext().getPackageManager();
            boolean isIgnoringBatteryOptimizations = MainApplication.Companion.getAppContext().getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(appPackageName);
            if (isIgnoringBatteryOptimizations || batteryIntent.resolveActivity(packageManager) == null) {
                whiteListCallback.onWhiteListChecked();
            } else {
                startActivityForResult(batteryIntent, whiteListRequestCode);
            }
        } else {
            whiteListCallback.onWhiteListChecked();
        }
    }
}

/*
 * Shows the registration step that follows a successful automatic PIN and sends the user on when
 * they tap continue. The host activity is reached through getScreenManager, which onCreateView
 * uses to set the title, toolbar and back icon before binding the text and button. The button's
 * listener picks the next registration screen by Android version. When the configuration changes,
 * the texts are reloaded from resources, so that callback relies on the views bound in
 * onCreateView.
 */
package com.zalrebex.project.screens.register;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.register.RegistrationActivity;
import com.zalrebex.zangi.screens.register.RegistrationManager;
import com.zalrebex.project.utils.UIUtils;

public class AutoPinSuccessScreen extends BaseScreenFragment {

    private final String TAG = AutoPinSuccessScreen.class.getCanonicalName();

    private AppCompatButton continueBtn;
    private RegistrationManager mScreenManager;
    private TextView congratulationsText;

    public AutoPinSuccessScreen() {
        super();
        Log.i(TAG, "Constructor");
    }

    /**
     * The host must be a RegistrationActivity or the cast throws ClassCastException; every toolbar
     * and navigation call in this class goes through it.
     */
    public RegistrationManager getScreenManager() {
        return (RegistrationActivity) this.getActivity();
    }

    /**
     * Title, text and button label are set again from resources so they follow the new
     * configuration; both views must already be bound by onCreateView.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        getScreenManager().setTitle(R.string.reg_congratulations_title);
        congratulationsText.setText(getString(R.string.reg_congratulations_text));
        continueBtn.setText(getString(R.string.continue_txt));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.auto_pin_success_screen, container, false);

        // Toolbar state is pushed to the activity each time the view is created, with the title,
        // toolbar and back icon all shown.
        getScreenManager().setTitle(R.string.reg_congratulations_title);
        getScreenManager().setToolbarVisibility(true);
        getScreenManager().setBackIconVisibility(true);

        this.congratulationsText = view.findViewById(R.id.congratulations_text);

        this.continueBtn = view.findViewById(R.id.continue_btn);
        UIUtils.setButtonTint(continueBtn, getActivity(), R.color.app_main_color, R.color.app_gray_2);

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Contacts permission is requested at runtime from Android M on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getScreenManager().show(RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN);
                    return;
                }
                // Below API 23 there is no runtime permission step, so registration goes straight
                // to the profile screen.
                getScreenManager().show(RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN);
            }
        });

        return view;
    }

    private void continueButtonFunctional(String password) {
    }
}

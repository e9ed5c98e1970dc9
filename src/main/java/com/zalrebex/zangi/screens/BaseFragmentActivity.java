package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.controllers.ScreenService;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

import java.io.Serializable;

/**
 * The host of fragment screens: it shows the fragment that its intent names in the
 * "com.upcosystems.upco.FragmentName" extra (a class or a class name), under a toolbar that the
 * fragment may title. The intent's extras become the fragment's arguments.
 */
public class BaseFragmentActivity extends AppModeNotifierActivity {

    /** The host that was created last and is not yet destroyed. */
    public static BaseFragmentActivity sInstance;

    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        toolbar = new Toolbar(this);
        root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        if (savedInstanceState == null) {
            String name = fragmentName();
            if (name != null) {
                Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), name);
                fragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commitNow();
            }
        }
    }

    private String fragmentName() {
        Serializable extra = getIntent().getSerializableExtra(ScreenService.FRAGMENT_NAME);
        if (extra instanceof Class) {
            return ((Class<?>) extra).getName();
        }
        return extra != null ? extra.toString() : defaultFragmentName();
    }

    /** The fragment shown when the intent names none. */
    protected String defaultFragmentName() {
        return null;
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}

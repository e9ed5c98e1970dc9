/*
 * Empty FragmentActivity subclass with no behavior beyond what FragmentActivity provides.
 */
package com.zalrebex.project.screens.settings.free.minutes;

import androidx.fragment.app.FragmentActivity;

public class ShareFacebookActivity extends FragmentActivity {
}

/*
 * Checks the launcher's routing: with an empty stored identity username it starts LoginActivity,
 * and with a non-empty one it starts HomeActivity. In both cases it must already be finishing.
 * launch builds the launcher and returns the intent it recorded.
 */
package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.screens.register.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Intent launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        // The started intent is only recorded on the shadow, so its component names the activity
        // that was chosen.
        return Shadows.shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void withoutIdentityTheLauncherOpensSignIn() {
        // Confirms that Robolectric created the app's own Application class, so
        // MainApplication.getMainContext is in place for the code under test.
        assertTrue(MainApplication.getMainContext() instanceof MainApplication);
        ConfigurationService.getInstance().putString(LauncherActivity.IDENTITY_USERNAME, "", true);
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withAStoredIdentityTheLauncherOpensHome() {
        // Any non-empty username counts here; no password is stored for it.
        ConfigurationService.getInstance().putString(LauncherActivity.IDENTITY_USERNAME, "15550001", true);
        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
    }
}

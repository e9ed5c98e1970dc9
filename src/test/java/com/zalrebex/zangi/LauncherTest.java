package com.zalrebex.zangi;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void appStartsFromTheLauncherAndShowsItsFirstScreen() {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        assertTrue(MainApplication.getMainContext() instanceof MainApplication);
        assertTrue(launcher.get().getWindow().getDecorView().isShown());
    }
}

package com.zalrebex.zangi.screens.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.SignalingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnterPinFragmentTest {

    @Test
    public void theServersPinStoresTheIdentityAndAWrongPinStoresNothing() throws Exception {
        TestServer.start();
        String number = "1558" + System.nanoTime() % 1000000;
        assertTrue(ZangiHTTPServices.getInstance().verifyNumberNewSMS(number, "US", "en", "US", false).isOk());
        String pin = TestServer.lastPin(number);
        ConfigurationService settings = ConfigurationService.getInstance();

        assertFalse(EnterPinFragment.signIn(number, pin.equals("0000") ? "0001" : "0000").isOk());
        assertEquals("", settings.getString(EnterPinFragment.USERNAME, ""));

        assertTrue(EnterPinFragment.signIn(number, pin).isOk());
        assertEquals(number, settings.getString(EnterPinFragment.USERNAME, ""));
        assertFalse(settings.getString(EnterPinFragment.PASSWORD, "").isEmpty());
        SignalingService.INSTANCE.stop();
    }
}

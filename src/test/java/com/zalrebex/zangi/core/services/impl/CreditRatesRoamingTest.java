package com.zalrebex.zangi.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.adapter.RateCountryAdapter;
import com.zalrebex.zangi.core.model.http.RateResponse;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;

/** Rates and call forwarding through the app's HTTP clients against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CreditRatesRoamingTest {

    private SignInResponse me;

    @Before
    public void signIn() throws Exception {
        TestServer.start();
        me = ContactServiceTest.signUp("1557" + System.nanoTime() % 1000000);
        ConfigurationService settings = ConfigurationService.getInstance();
        settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
        settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);
    }

    @Test
    public void ratesListTheServersCountriesAndSearchNarrowsThem() throws Exception {
        ServiceResult<RateResponse> rates = ContactService.getInstance().getRates("US", "US", false);
        assertTrue(rates.isOk());
        assertEquals("US", rates.getBody().getLocalRate().getCode());
        RateCountryAdapter adapter = new RateCountryAdapter(rates.getBody().getCountryList(), RuntimeEnvironment.getApplication());
        int all = adapter.getCount();
        assertTrue(all > 1);
        adapter.getFilter().filter("Germ");
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter.getCount());
        assertEquals("DE", adapter.getItem(0).getCountryCode());
    }

    @Test
    public void aForwardingNumberIsAddedActivatedAndDeleted() throws Exception {
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        assertTrue(http.editRoamingNumberByIso("GB", "447700900123", false).isOk());
        Set<ZangiRoamingNumber> list = http.getRoamingNumberListByIso(false).getBody();
        assertEquals(1, list.size());
        assertFalse(list.iterator().next().getActive());

        assertTrue(http.setActiveRoamingNumberByIso("GB", false).isOk());
        assertTrue(http.getRoamingNumberListByIso(false).getBody().iterator().next().getActive());

        assertTrue(http.deleteRoamingNumberByIso("GB", false).isOk());
        assertTrue(http.getRoamingNumberListByIso(false).getBody().isEmpty());
        assertFalse(http.deleteRoamingNumberByIso("GB", false).isOk());
    }
}

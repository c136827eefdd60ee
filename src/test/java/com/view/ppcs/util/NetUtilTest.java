/*
 * Sets the capabilities of the phone's active network through Robolectric shadows. It checks that
 * NetUtil.isAP reports a camera hotspot only for a Wi-Fi network that lacks the validated
 * capability.
 */
package com.view.ppcs.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.view.ppcs.AppApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Adding a camera through its hotspot starts only when the phone is on a Wi-Fi that gives no
 * internet, as a camera's own access point does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetUtilTest {

    /**
     * Each call replaces the capabilities of whichever network is currently active, so the test
     * can switch state without building networks. INTERNET is always present, so only VALIDATED
     * tells the two cases apart.
     */
    private void setActiveNetwork(int transport, boolean validated) {
        Application ctx = RuntimeEnvironment.getApplication();
        AppApplication.appContext = ctx;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void cameraHotspotIsWifiWithoutInternet() {
        setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI, false);
        assertTrue(NetUtil.isAP());

        // The same transport, now validated, is a normal Wi-Fi with working internet and must not
        // be taken for a camera.
        setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI, true);
        assertFalse(NetUtil.isAP());
    }
}

package com.view.ppcs.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import com.view.ppcs.AppApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network facts about the phone. Neither method takes a Context; the application context is used.
 */
public class NetUtil {
    private static final String TAG = "NetUtil";

    /**
     * The phone's first IPv4 address that is not a loopback address, or "" when it has none.
     */
    public static String getIpAddressString() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "read ip address failed", e);
        }
        return "";
    }

    /**
     * True when the phone is on a camera's own hotspot: the current network is Wi-Fi and it gives
     * no internet access (the system did not validate it), as a camera's access point does.
     */
    public static boolean isAP() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) AppApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (caps == null) {
            return false;
        }
        boolean isAP = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Log.d(TAG, "isAP " + isAP);
        return isAP;
    }
}

/*
 * Stand-in for the P2P SDK's session info (com.p2p.pppp_api.st_PPCS_Session), which is not
 * available. Filled by the loopback transport in PPCS_APIs.PPCS_Check.
 */
package com.p2p.pppp_api;

public class st_PPCS_Session {
    int mode = 0; // 0 P2P, 1 relay
    String remoteIP = "";
    int remotePort = 0;

    public int getMode() {
        return mode;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public int getRemotePort() {
        return remotePort;
    }
}

/*
 * Stand-in for the P2P SDK's network-detect result (com.p2p.pppp_api.st_PPCS_NetInfo), which is
 * not available. Filled by the loopback transport in PPCS_APIs.PPCS_NetworkDetect.
 */
package com.p2p.pppp_api;

public class st_PPCS_NetInfo {
    String myLanIP = "";
    String myWanIP = "";
    int bFlagInternet = 0;
    int bFlagHostResolved = 0;
    int bFlagServerHello = 0;
    int natType = 0;

    public String getMyLanIP() {
        return myLanIP;
    }

    public String getMyWanIP() {
        return myWanIP;
    }

    public int getbFlagInternet() {
        return bFlagInternet;
    }

    public int getbFlagHostResolved() {
        return bFlagHostResolved;
    }

    public int getbFlagServerHello() {
        return bFlagServerHello;
    }

    public int getNAT_Type() {
        return natType;
    }
}

/*
 * Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.modelbase.BaseResp: the answer handed
 * to IWXAPIEventHandler.onResp. errCode 0 = done, -2 = cancelled by the user.
 */
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    public int errCode;
    public String errStr;
    private final int mType;

    public BaseResp(int type, int errCode, String errStr) {
        mType = type;
        this.errCode = errCode;
        this.errStr = errStr;
    }

    public int getType() {
        return mType;
    }
}

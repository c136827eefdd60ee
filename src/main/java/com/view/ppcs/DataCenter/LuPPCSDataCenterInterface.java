package com.view.ppcs.DataCenter;

/**
 * 数据中心的媒体数据回调
 * The sessions forward what the parse tool decodes for their device to the one listener set
 * through LuPPCSDataCenter.setInterface.
 */
public interface LuPPCSDataCenterInterface {

    /**
     * One whole video frame. frameNo rises by one per frame, keyFlag 1 marks an I-frame,
     * params[2] is the battery level and params[3] == 3 means H265.
     */
    void handleVideoData(String did, int ch, byte[] data, int len, int width, int height,
                         long frameNo, int keyFlag, long timestampMs, long duration, int[] params);

    /**
     * One audio packet; codecIdx 0 G711A, 1 PCMA, 2 AAC, 3 G711U.
     */
    void handleAudioData(String did, byte[] data, int p3, int codecIdx);

    /**
     * One download packet; packetNum -1000 marks the last one, userid is the one of the request.
     */
    void handleDownloadData(String did, byte[] data, int len, int packetNum, int userid);
}

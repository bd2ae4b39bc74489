package com.selnolix.securityphone.main.nrtc;

/**
 * Callbacks from the video room to the monitor screen: member, camera, network, TV status and
 * recording events.
 */
public interface NRtcRoomListener {
    void onUserUnbind();

    void onUserJoined(long uid);

    void onUserLeft(long uid);

    //开始接收视频流
    void onFirstFrame();

    //tv端关闭摄像头
    void onCameraClosed();

    //tv/other用户use_camera
    void onCameraConflict();

    /**
     * Reports a snapshot command; localFile is where the picture was saved.
     */
    void onTakesnapShotResult(boolean success, int reason,String localFile);

    void onComcntResult(boolean success);

    /**
     * The flag tells whether the network was still available before this loss, so a repeated
     * report can be told from a real one.
     */
    void onNetDisconnect(boolean wasConnected);

    void onNetConnect();

    void onUserBind();

    void onTvOffline();

    void onTvOfflineReason();

    void onTvOnline();

    void gotTvAdmin(String admin);

    void onTvVideoOff(boolean videoOn);

    //请开始准备房间
    void onPrepareConnect();


    void onVideoRecordResult(boolean success, int reason);

    /**
     * Elapsed call time for the on-screen counter.
     */
    void onCntTimer(long callTime);

    void userNotPermitted();

    void onVoiceMute();

    void onVideoRecordTimer(long time);
}

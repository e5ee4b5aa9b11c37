package com.welteren.gcd10000.core;

/** The listeners that the app's screens hand to the P2P core. */
public interface P2PInterface {

    interface IAVListener {
        /** A state or a reply: connecting (1), failed (2, errCode), or a command's code with its text. */
        void updateAVInfo(String did, int channel, int codeInfo, int errCode, String strInfo);

        /** One decoded video frame: its encoded data, frame type and picture size. */
        void updateMoreDataAVInfo(String did, int channel, byte[] data, int size, int frameType,
                                  int width, int height, int fps, int codecId);

        void updateMoreDataAVInfoDate(String did, int channel, int seconds, byte position, int codeRate);

        /** The frame's picture as planar YUV 4:2:0. */
        void updateMoreYUVFrame(String did, int channel, byte[] yuv, int width, int height);
    }

    interface ISettingListener {
        void retLocalPlaybackFinish();
    }
}

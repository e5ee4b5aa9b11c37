package com.welteren.gcd10000.core.global;

import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.device.P2PNewDev;

public class DevicesManage {
    /** Handed in by the app; told when a local playback ends. */
    public static ISettingListener mSettingListener;

    private static DevicesManage instance;

    public static synchronized DevicesManage getInstance() {
        if (instance == null) {
            instance = new DevicesManage();
        }
        return instance;
    }

    /** Holds ("true") or releases ("false") the camera's remote playback (command 403). */
    public void playbackPause(String did, String pause) {
        byte[] data = pause.getBytes();
        P2PNewDev.getInstance().sendCommand(did, 403, data, data.length);
    }
}

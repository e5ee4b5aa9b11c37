package com.welteren.gcd10000.core.global;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.device.P2PNewDev;

import java.nio.charset.StandardCharsets;

/** Takes the camera's replies that P2PNewDev reads on the command channel (it finds this class by name). */
public class DevicesOperate {

    /** data: the 16-byte head (command code in bytes 4-5, payload size at 12), then the payload. */
    public static void receiveCommand(String did, byte[] data) {
        int commandCode = (data[4] & 0xFF) | (data[5] & 0xFF) << 8;
        int size = PublicFunction.byteToInt(data, 12);
        String payload = new String(data, 16, size, StandardCharsets.UTF_8);
        P2PNewDev.getInstance().updateAVListenerInfo(did, -1, commandCode, 0, payload);
    }
}

/*
 * A manual walkthrough of P2PNewDev against one camera id taken from a system property. The steps
 * run in order: init, connect, register a listener for live frames, start channel 0's stream, and
 * record about four seconds into a temporary file. Recording and stream are then stopped, and the
 * file is played back to a second listener until the settings listener fires or 30 seconds pass.
 * Finally it disconnects, deinits and deletes the file. It prints what it sees and asserts
 * nothing.
 */
package com.welteren.gcd10000.core;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The P2P core as an app's screen uses it: live view, recording, local playback. Not part of the test run:
 * mvn test -Dtest=P2PExample -Dsurefire.failIfNoSpecifiedTests=false -Dp2p.camera.online=VLN-000001-EAGLE
 */
@RunWith(RobolectricTestRunner.class)
public class P2PExample {

    /** Counts the decoded frames that the core hands over. */
    static class FrameCounter implements IAVListener {
        /**
         * volatile, so the test thread reads the counts that the core's callbacks write.
         */
        volatile int frames, keyFrames, width, height;
        volatile long bytes;

        public void updateAVInfo(String did, int channel, int codeInfo, int errCode, String strInfo) {
            System.out.println("  info: code " + codeInfo + ", error " + errCode + ", " + strInfo);
        }

        public void updateMoreDataAVInfo(String did, int channel, byte[] data, int size, int frameType,
                                         int width, int height, int fps, int codecId) {
            frames++;
            keyFrames += frameType == 1 ? 1 : 0;
            bytes += size;
            // The size of the latest frame is kept, not that of the first.
            this.width = width;
            this.height = height;
        }

        /**
         * Playback time and YUV pictures are not counted.
         */
        public void updateMoreDataAVInfoDate(String did, int channel, int seconds, byte position, int codeRate) {
        }

        public void updateMoreYUVFrame(String did, int channel, byte[] yuv, int width, int height) {
        }

        public String toString() {
            return frames + " frames (" + keyFrames + " I frames), " + bytes + " bytes of H.264, pictures of "
                    + width + "x" + height;
        }
    }

    @Test
    public void run() throws Exception {
        // Takes the first entry of a comma-separated list. An unset property gives an empty id,
        // for which connectDev returns RESULT_5000.
        String did = System.getProperty("p2p.camera.online", "").split(",")[0];
        P2PNewDev core = P2PNewDev.getInstance();
        core.init();
        System.out.println("connectDev(" + did + ") = " + core.connectDev(did));
        FrameCounter live = new FrameCounter();
        // 10000 is a listener key that, in the connection tests, receives news from more than one
        // channel.
        core.regAVListener(did, 10000, live);

        File file = File.createTempFile("p2p-example", ".rec");
        // Command 100 with "0" starts channel 0's live stream and command 101 stops it; the
        // recording runs between the two.
        core.sendCommand(did, 100, null, 0, "0");
        core.startRecord(did, 0, file.getPath());
        Thread.sleep(4000);
        core.stopRecord();
        core.sendCommand(did, 101, null, 0, "0");
        Thread.sleep(500);
        System.out.println("Live view: " + live);
        System.out.println("Recording: " + file + ", " + file.length() + " bytes, "
                + core.getLocalPlayTotolTime(file.getPath()) + " s from its first I frame");

        FrameCounter local = new FrameCounter();
        CountDownLatch finished = new CountDownLatch(1);
        // The latch is released when the core calls this listener, which the print below treats as
        // the end of playback. await returns false if 30 seconds pass first.
        DevicesManage.mSettingListener = finished::countDown;
        core.regAVListenerPlayBack(did, 0, local);
        core.startLocalPalyBack(did, file.getPath());
        core.setLocalPlayAudio(true);
        System.out.println("Local playback finished: " + finished.await(30, TimeUnit.SECONDS));
        System.out.println("Local playback: " + local);

        core.disconnectDev(did);
        core.deinit();
        file.delete();
    }
}

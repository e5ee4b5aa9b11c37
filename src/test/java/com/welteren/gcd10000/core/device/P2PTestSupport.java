package com.welteren.gcd10000.core.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.p2p.pppp_api.StandInCamera;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the P2P tests share: a fresh core, waiting, and a listener that keeps what it hears. */
public class P2PTestSupport {
    static final String DID = "VLN-000001-EAGLE";
    static final String GLSP_DID = "AGLSP-000002-EAGLE";
    static final String KYPTP_DID = "KYPTP-000003-EAGLE";
    /**
     * Not in the online property set by freshCore, so a connect to it is refused as not online.
     */
    static final String OFFLINE_DID = "VLN-999999-GONE";

    /** The singleton as the app first meets it: a new instance, initialised, with the cameras online. */
    static P2PNewDev freshCore() throws Exception {
        System.setProperty(StandInCamera.ONLINE_PROPERTY, DID + "," + GLSP_DID + "," + KYPTP_DID);
        // The private static field instance holds the singleton: an earlier one is disconnected
        // and deinitialised, then cleared, so that getInstance builds a new one.
        P2PNewDev old = (P2PNewDev) field(P2PNewDev.class, "instance").get(null);
        if (old != null) {
            old.disconnectDev(DID, GLSP_DID, KYPTP_DID);
            old.deinit();
        }
        field(P2PNewDev.class, "instance").set(null, null);
        P2PNewDev core = P2PNewDev.getInstance();
        core.init();
        return core;
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    /** Waits up to ten seconds for the condition, letting the main looper run. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the ten seconds; idling the main looper each round runs
        // callbacks posted to the main thread.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails with the name of what was awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * True while some live thread has exactly this name.
     */
    static boolean threadAlive(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** Keeps every call, as text, and each picture. */
    static class Listener implements IAVListener {
        /**
         * Copy-on-write lists, because callbacks arrive on other threads while the test reads
         * them.
         */
        final List<String> infos = new CopyOnWriteArrayList<String>();
        final List<int[]> frames = new CopyOnWriteArrayList<int[]>(); // frame type, width, height, codec, seconds
        final List<byte[]> pictures = new CopyOnWriteArrayList<byte[]>();

        public void updateAVInfo(String did, int channel, int codeInfo, int errCode, String strInfo) {
            infos.add(did + " " + channel + " " + codeInfo + " " + errCode + " " + strInfo);
        }

        public void updateMoreDataAVInfo(String did, int channel, byte[] data, int size, int frameType,
                                         int width, int height, int fps, int codecId) {
            frames.add(new int[]{frameType, width, height, codecId, 0});
        }

        public void updateMoreDataAVInfoDate(String did, int channel, int seconds, byte position, int codeRate) {
            // Sets the seconds of the most recently recorded frame, so this call is taken to date
            // the frame that came just before it.
            frames.get(frames.size() - 1)[4] = seconds;
        }

        public void updateMoreYUVFrame(String did, int channel, byte[] yuv, int width, int height) {
            // A copy is kept so that later changes to the passed array do not alter what was
            // stored.
            pictures.add(yuv.clone());
        }
    }
}

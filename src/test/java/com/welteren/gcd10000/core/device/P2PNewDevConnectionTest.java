/*
 * Robolectric tests of P2PNewDev's session handling, with StandInCamera objects on the far side
 * and helpers from P2PTestSupport. They check the state after init, connecting each kind of camera
 * id, status codes as a session lives and ends, and failure news for an offline id. They also
 * check how a command is framed and its reply routed, and how stream commands fill and free the
 * sixteen channel slots. Finally they check which listener key hears which channel, and what
 * reconnect keeps that disconnect drops. Each test builds a freshCore and ends by disconnecting
 * all three ids and calling deinit.
 */
package com.welteren.gcd10000.core.device;

import static com.welteren.gcd10000.core.device.P2PTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.p2p.pppp_api.StandInCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class P2PNewDevConnectionTest {
    private P2PNewDev core;
    private final Listener listener = new Listener();

    @Before
    public void setUp() throws Exception {
        core = freshCore();
    }

    @After
    public void tearDown() {
        // Disconnects every id the tests connect, whether or not this test used it.
        core.disconnectDev(DID, GLSP_DID, KYPTP_DID);
        core.deinit();
    }

    @Test
    public void initFillsTheSlotsStartsTheAudioThreadAndFindsDevicesOperate() throws Exception {
        // Init leaves sixteen empty slots.
        assertEquals(16, core.m_locationList.size());
        assertTrue(core.m_locationList.stream().allMatch(String::isEmpty));
        assertTrue(threadAlive("ThreadPlayAudio"));
        // get reads a private field by reflection, and init has looked up receiveCommand for it.
        assertEquals("receiveCommand", ((java.lang.reflect.Method) get(core, "method")).getName());
    }

    @Test
    public void onlineDidsConnectByEachBranchAndStatusFollowsTheSession() throws Exception {
        // Each id takes a different connect branch. While its session is up the status is 0 and a
        // receive thread named after the id is running.
        for (String did : new String[]{GLSP_DID, KYPTP_DID, DID}) {
            assertEquals(0, core.connectDev(did));
            assertEquals(0, core.checkStatus(did));
            assertTrue(threadAlive("ThreadReceiveAction" + did));
        }
        // A hung-up session reports -12 until disconnect, after which the id is unknown and gets
        // RESULT_5000.
        StandInCamera.of(DID).hangUp();
        assertEquals(-12, core.checkStatus(DID));
        core.disconnectDev(DID);
        assertEquals(P2PNewDev.RESULT_5000, core.checkStatus(DID));
    }

    @Test
    public void anOfflineDidFailsAndTheListenersHearIt() {
        // The listener registered between the two attempts hears the second one as two news items
        // on channel -1: code 1 with error 0, then code 2 with error -6.
        assertEquals(-6, core.connectDev(OFFLINE_DID));
        core.regAVListener(OFFLINE_DID, 10000, listener);
        assertEquals(-6, core.connectDev(OFFLINE_DID));
        assertEquals(Arrays.asList(OFFLINE_DID + " -1 1 0 null", OFFLINE_DID + " -1 2 -6 null"), listener.infos);
        // An empty id is refused with RESULT_5000.
        assertEquals(P2PNewDev.RESULT_5000, core.connectDev(""));
    }

    @Test
    public void commandsReachTheCameraAndItsReplyReachesTheListener() throws Exception {
        core.connectDev(DID);
        core.regAVListener(DID, 10000, listener);
        byte[] payload = "night".getBytes();
        // The return value is the number of bytes sent: a 16-byte header plus the 5 payload bytes.
        assertEquals(16 + 5, core.sendCommand(DID, 300, payload, payload.length));

        // The camera's answer arrives as news on channel -1, with the command code, error 0 and
        // the answer's text.
        waitFor("the reply", () -> listener.infos.contains(DID + " -1 300 0 OK"));
        byte[] sent = StandInCamera.of(DID).received(0).get(0);
        assertArrayEquals(new byte[]{(byte) 0xA3, 1, 0, (byte) 0xFF, 44, 1, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0,
                'n', 'i', 'g', 'h', 't'}, sent);

        // A negative length, a negative command, an unconnected id and a bad sendIOCtrl call each
        // get RESULT_5000.
        assertEquals(P2PNewDev.RESULT_5000, core.sendCommand(DID, 300, payload, -1));
        assertEquals(P2PNewDev.RESULT_5000, core.sendCommand(DID, -1, null, 0));
        assertEquals(P2PNewDev.RESULT_5000, core.sendCommand(OFFLINE_DID, 300, null, 0));
        assertEquals(P2PNewDev.RESULT_5000, core.sendIOCtrl(0, -1, null, 0));

        StandInCamera.of(DID).hangUp();
        // After the hang-up the send fails with a negative code. That code also reaches the
        // listener as channel 0 news, with the id in its text.
        int failed = core.sendCommand(DID, 300, null, 0);
        assertTrue(failed < 0);
        assertTrue(listener.infos.contains(DID + " 0 300 " + failed + " send command failed,did=" + DID));
    }

    @Test
    public void streamCommandsFillAndFreeTheChannelSlots() throws Exception {
        core.connectDev(DID);
        // A mask marks channel i with a '1' at position i, so mask0101 takes slots for channels 1
        // and 3; the plain "2" then takes the next free slot.
        core.sendCommand(DID, 100, null, 0, "mask0101");
        core.sendCommand(DID, 100, null, 0, "2");
        assertEquals(Arrays.asList(DID + "_1", DID + "_3", DID + "_2"), core.m_locationList.subList(0, 3));

        core.sendCommand(DID, 101, null, 0, "mask0101");
        // Stopping clears slots to empty strings in place, so DID_2 stays at index 2.
        assertEquals(Arrays.asList("", "", DID + "_2"), core.m_locationList.subList(0, 3));
        core.sendCommand(DID, 101, null, 0, "2");
        assertTrue(core.m_locationList.stream().allMatch(String::isEmpty));
    }

    @Test
    public void listenersHearTheirChannelAndTheDefaultKeysHearAll() {
        core.connectDev(DID);
        Listener channel0 = new Listener();
        Listener other = new Listener();
        // Key 0 hears only channel 0, while key 10001 hears channels 0 and 2.
        core.regAVListener(DID, 0, channel0);
        core.regAVListener(DID, 10001, listener);
        core.updateAVListenerInfo(DID, 0, 7, 0, "a");
        core.updateAVListenerInfo(DID, 2, 8, 0, "b");
        assertEquals(Arrays.asList(DID + " 0 7 0 a"), channel0.infos);
        assertEquals(Arrays.asList(DID + " 0 7 0 a", DID + " 2 8 0 b"), listener.infos);

        // Unregistering a listener that was never registered leaves channel0 in place, so it still
        // hears "c". Once channel0 itself is removed it misses "d".
        core.unregAVListener(DID, 0, other);
        core.updateAVListenerInfo(DID, 0, 9, 0, "c");
        assertEquals(2, channel0.infos.size());
        core.unregAVListener(DID, 0, channel0);
        core.updateAVListenerInfo(DID, 0, 10, 0, "d");
        assertEquals(2, channel0.infos.size());
    }

    @Test
    public void reconnectKeepsTheListenersAndDisconnectForgetsThem() throws Exception {
        core.connectDev(DID);
        core.regAVListener(DID, 10000, listener);
        StandInCamera first = StandInCamera.of(DID);
        // Reconnect sends the old camera two IO controls and leaves the status at -11, but keeps
        // the listeners.
        core.reconnectDev(DID);
        assertIoControls(first);
        assertEquals(-11, core.checkStatus(DID));
        core.updateAVListenerInfo(DID, 0, 1, 0, "kept");
        assertTrue(listener.infos.contains(DID + " 0 1 0 kept"));

        assertEquals(0, core.connectDev(DID));
        StandInCamera second = StandInCamera.of(DID);
        // Disconnect sends the same two IO controls, then forgets both the listeners and the id.
        core.disconnectDev(DID);
        assertIoControls(second);
        core.updateAVListenerInfo(DID, 0, 2, 0, "gone");
        assertFalse(listener.infos.contains(DID + " 0 2 0 gone"));
        assertEquals(P2PNewDev.RESULT_5000, core.checkStatus(DID));
    }

    /**
     * Waits until the camera holds two messages in received(2), then compares them byte for byte.
     */
    private static void assertIoControls(StandInCamera camera) throws InterruptedException {
        waitFor("two IO controls", () -> camera.received(2).size() == 2);
        List<byte[]> received = camera.received(2);
        assertArrayEquals(new byte[]{4, 0, 0, 3, 2, 0, 0, 0}, received.get(0));
        assertArrayEquals(new byte[]{4, 0, 0, 3, 4, 0, 0, 0}, received.get(1));
    }
}

/*
 * Robolectric tests of P2PNewDev's media paths against a connected StandInCamera. They cover live
 * video decoded into YUV pictures, how the FIFODecode thread chooses frames and renews its
 * decoder, news routing by channel, and live audio that plays only while live. They also cover
 * talk, which sends the microphone to the camera, and remote playback with hold, pause, seek and
 * stop. Before each test the core connects to DID with the shared listener on channel 0, and a
 * ShadowAudioTrack hook copies every buffer written for playback into played. Afterwards the hook
 * is removed before the core disconnects and deinits.
 */
package com.welteren.gcd10000.core.device;

import static com.welteren.gcd10000.core.device.P2PTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.p2p.pppp_api.StandInCamera;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNode;
import com.welteren.gcd10000.core.global.ConstantsCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class P2PNewDevMediaTest {
    /**
     * Key of DID's channel 0 in the slot list and the fifo map, in the did_channel form that
     * stream commands use.
     */
    private static final String KEY = DID + "_0";
    private P2PNewDev core;
    private StandInCamera camera;
    private final Listener listener = new Listener();
    /**
     * Written from the core's playback threads and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> played.add(data);

    @Before
    public void setUp() throws Exception {
        core = freshCore();
        core.connectDev(DID);
        camera = StandInCamera.of(DID);
        core.regAVListener(DID, 0, listener);
        ShadowAudioTrack.addAudioDataListener(player);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(player);
        core.disconnectDev(DID);
        core.deinit();
    }

    @Test
    public void liveVideoReachesTheListenerAsTheCamerasPictureUntilStopped() throws Exception {
        core.sendCommand(DID, 100, null, 0, "0");
        waitFor("pictures", () -> listener.pictures.size() >= 3);
        assertTrue(Arrays.equals(new int[]{1, 320, 240, 78}, Arrays.copyOf(listener.frames.get(0), 4)));
        assertEquals(2, listener.frames.get(1)[0]);

        byte[] yuv = listener.pictures.get(0);
        // 320 × 240 × 3 / 2 = 115200 bytes: a full luma plane followed by two quarter-size chroma
        // planes.
        assertEquals(320 * 240 * 3 / 2, yuv.length);
        int bright = 0, belowTheSquare = 0;
        // A pixel counts as bright when it lies above the midpoint between the background luma and
        // the square luma; i / 320 is its row.
        for (int i = 0; i < 320 * 240; i++) {
            if ((yuv[i] & 0xFF) > (StandInCamera.BACKGROUND_LUMA + StandInCamera.SQUARE_LUMA) / 2) {
                bright++;
                belowTheSquare += i / 320 >= StandInCamera.SQUARE_SIZE ? 1 : 0;
            }
        }
        // About 64 × 64 pixels are bright, within 200, and none lie at or below row SQUARE_SIZE.
        assertEquals(64 * 64, bright, 200);
        assertEquals(0, belowTheSquare);
        // A chroma byte near 128, within 3, which in YUV means no colour.
        assertEquals(128, yuv[320 * 240 + 100] & 0xFF, 3);

        // Pictures must resume after both a reconnect and a disconnect, and the disconnect frees
        // channel 0's slot.
        core.reconnectDev(DID);
        picturesAfterConnectingAgain("a reconnect");
        core.disconnectDev(DID);
        assertFalse(core.m_locationList.contains(KEY));
        picturesAfterConnectingAgain("a disconnect");

        // Stopping after all that leaves neither a slot nor a fifo for the key.
        core.sendCommand(DID, 101, null, 0, "0");
        assertFalse(core.m_locationList.contains(KEY));
        assertFalse(core.m_fifoMap.containsKey(KEY));
    }

    /**
     * Waits for the stream reader to end, then connects again and re-registers the listener,
     * because disconnect forgets listeners. It then restarts channel 0 and waits until ten more
     * pictures arrive.
     */
    private void picturesAfterConnectingAgain(String after) throws Exception {
        waitFor("the stream's reader to end after " + after, () -> !threadAlive("ThreadReadStream" + DID));
        Thread.sleep(200);
        int shown = listener.pictures.size();
        core.connectDev(DID);
        core.regAVListener(DID, 0, listener);
        core.sendCommand(DID, 100, null, 0, "0");
        waitFor("pictures after " + after, () -> listener.pictures.size() >= shown + 10);
    }

    @Test
    public void aChannelsPicturesAndNewsReachItsListenerAndNotTheListenerOfAChannelWithMoreDigits() throws Exception {
        // Pictures and news for channel 1 must reach only channel 1's listener, even though 10
        // starts with the digit 1.
        Listener channel1 = new Listener(), channel10 = new Listener();
        core.regAVListener(DID, 1, channel1);
        core.regAVListener(DID, 10, channel10);
        core.m_locationList.set(0, DID + "_1");
        P2PNewDev.FIFODecode decode = core.new FIFODecode(DID + "_1", DID, 1, 60);
        ((FIFOVideo) get(decode, "m_fifoVideo")).addLast(node(1, 0, StandInCamera.videoFrames()[0]));
        decode.start();
        waitFor("the picture of channel 1", () -> channel1.pictures.size() == 1);
        decode.close();
        core.updateAVListenerInfo(DID, 1, 7, 0, "one");
        assertEquals(Arrays.asList(DID + " 1 7 0 one"), channel1.infos);
        assertTrue(channel10.frames.isEmpty());
        assertTrue(channel10.infos.isEmpty());
    }

    @Test
    public void decodingStartsAtAnIFrameSkipsPFramesAfterAFailureAndRenewsTheDecoderAfterFive() throws Exception {
        byte[][] video = StandInCamera.videoFrames();
        byte[] broken = new byte[200];
        Arrays.fill(broken, (byte) 0x55);
        core.m_locationList.set(0, KEY);
        // Set to -1 so that the later change to 0 shows the decoder was renewed.
        ConstantsCore.m_nInitH264DecoderMore[0] = -1;
        P2PNewDev.FIFODecode decode = core.new FIFODecode(KEY, DID, 0, 60);
        FIFOVideo fifo = (FIFOVideo) get(decode, "m_fifoVideo");
        int frameNo = 0;
        for (byte[] frame : new byte[][]{video[1], video[0], video[1], video[2], video[3], broken, video[5],
                video[25], video[26], broken, broken, broken, broken, video[25], video[26],
                broken, broken, broken, broken}) {
            fifo.addLast(node(frame == video[0] || frame == video[25] || frame == broken ? 1 : 2, frameNo++, frame));
        }
        decode.start();
        waitFor("the queue to drain", fifo::isEmpty);
        // Gives the last decoded frame time to reach the listener after the queue empties.
        Thread.sleep(200);
        List<Integer> types = new ArrayList<Integer>();
        listener.frames.forEach(frame -> types.add(frame[0]));
        assertEquals(Arrays.asList(1, 2, 2, 2, 1, 2, 1, 2), types);
        assertEquals(-1, ConstantsCore.m_nInitH264DecoderMore[0]);

        fifo.addLast(node(1, frameNo, broken));
        waitFor("a new decoder after the fifth failure", () -> ConstantsCore.m_nInitH264DecoderMore[0] == 0);
        decode.close();
    }

    @Test
    public void liveAudioIsPlayedOnlyWhileTheLiveFlagIsOn() throws Exception {
        // get reads the core's private audio queue. Each frame is a 32-byte header followed by 320
        // bytes of payload.
        FIFO fifo = (FIFO) get(core, "m_fifoAudio");
        fifo.addLast(audioFrame(), 32 + 320);
        waitFor("the audio thread to take the frame", fifo::isEmpty);
        Thread.sleep(100);
        // The audio thread took the frame while nothing was live, and nothing was played.
        assertTrue(played.isEmpty());

        core.sendCommand(DID, 100, null, 0, "0");
        waitFor("sound", () -> played.size() >= 3);
        byte[] pcm = played.get(0);
        // 640 bytes of PCM for 320 code bytes, at two bytes per sample; the loudest sample is
        // about 8000, within 300.
        assertEquals(640, pcm.length);
        int loudest = 0;
        for (int i = 0; i < pcm.length; i += 2) {
            loudest = Math.max(loudest, Math.abs((short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8)));
        }
        assertEquals(8000, loudest, 300);

        // After the stop, frames still in the queue are removed by clearAudioData.
        core.sendCommand(DID, 101, null, 0, "0");
        for (int i = 0; i < 3; i++) {
            fifo.addLast(audioFrame(), 32 + 320);
        }
        core.clearAudioData();
        assertTrue(fifo.isEmpty());
    }

    @Test
    public void talkSendsTheMicrophoneAsMuLawToTheCameraUntilStopped() throws Exception {
        // Every microphone sample is 1000, written as two little-endian bytes, filling whatever
        // size is requested.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    data[offset + i] = (byte) 1000;
                    data[offset + i + 1] = (byte) (1000 >> 8);
                }
                return size;
            }
        });
        // Command 104 and setSendAudio(true) start talk; command 106 below ends it and its thread.
        core.sendCommand(DID, 104, null, 0);
        core.setSendAudio(true);
        waitFor("the camera to hear", () -> camera.received(3).size() >= 2);
        byte[] frame = camera.received(3).get(0);
        RealMediaHeader header = new RealMediaHeader();
        header.setData(frame);
        // The header fields match those that audioFrame builds, and media_length is the frame size
        // minus its 32-byte header.
        assertEquals(Arrays.asList(0xFF0001A5, 2, 0x89, 8, frame.length - 32),
                Arrays.asList(header.sync_code, header.streamIOType, header.codec_id, header.frametype, header.media_length));
        byte[] pcm = new byte[2];
        // One payload byte past the header decodes back to about 1000; the round-trip bound for
        // 1000 in AdpcmCodecTest is 35, under the 40 allowed here.
        com.welteren.core.AdpcmCodec.G711U_AudioDecode(pcm, new int[1], new byte[]{frame[40]}, 1);
        assertEquals(1000, PublicFunction.byteToInt(new byte[]{pcm[0], pcm[1], 0, 0}, 0), 40);

        core.sendCommand(DID, 106, null, 0);
        waitFor("the talk thread to end", () -> !threadAlive("ThreadSendAudio_" + DID));
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void remotePlaybackHoldsTheCameraPausesSeeksAndStops() throws Exception {
        // Command 402 with "0" starts remote playback. commands(403) lists, in order, the payloads
        // the camera received for code 403.
        core.sendCommand(DID, 402, null, 0, "0");
        core.setPlayControl(false);
        waitFor("pictures", () -> listener.pictures.size() >= 1);
        waitFor("the recording's sound", () -> !played.isEmpty());
        waitFor("the camera held at 100 frames", () -> commands(403).equals(Arrays.asList("true")));

        // While the user pause flag is set, the frame count may move by at most one over 300 ms.
        core.m_isPlaybackPauseByUser = true;
        Thread.sleep(200);
        int shown = listener.frames.size();
        Thread.sleep(300);
        assertEquals(shown, listener.frames.size(), 1);

        // Seeks 4 seconds ahead. Once unpaused, the queue is emptied and the camera released with
        // 403 "false", and index 4 of the sixth frame after the seek is four seconds past the very
        // first frame's.
        core.sendCommand(DID, 405, "4".getBytes(), 1);
        core.m_isPlaybackPauseByUser = false;
        waitFor("the queue emptied and the camera released", () -> commands(403).equals(Arrays.asList("true", "false")));
        int firstSecond = listener.frames.get(0)[4];
        waitFor("frames after the seek", () -> listener.frames.size() > shown + 5);
        assertEquals(firstSecond + 4, listener.frames.get(shown + 5)[4]);

        // Once the camera has sent everything, seeking to 0 goes back to the first second and
        // brings another hold and release.
        waitFor("the camera to have sent its whole recording", () -> !threadAlive("StandInCameraMedia" + DID));
        int seekAtTheEnd = listener.frames.size();
        core.sendCommand(DID, 405, "0".getBytes(), 1);
        waitFor("frames after the seek", () -> listener.frames.size() > seekAtTheEnd + 5);
        assertEquals(firstSecond, listener.frames.get(seekAtTheEnd + 5)[4]);
        waitFor("a hold, then a release at 30 frames",
                () -> commands(403).equals(Arrays.asList("true", "false", "true", "false")));

        // Command 406 ends playback, freeing the slot and every fifo.
        core.sendCommand(DID, 406, null, 0, "0");
        assertFalse(core.m_locationList.contains(KEY));
        assertTrue(core.m_fifoMap.isEmpty());
    }

    /**
     * Picks command messages by the little-endian code in bytes 4 and 5, and returns each payload
     * after the 16-byte header as text.
     */
    private List<String> commands(int code) {
        List<String> payloads = new ArrayList<String>();
        for (byte[] message : camera.received(0)) {
            if ((message[4] & 0xFF | (message[5] & 0xFF) << 8) == code) {
                payloads.add(new String(message, 16, message.length - 16));
            }
        }
        return payloads;
    }

    /**
     * Builds a queue entry with the header kept apart and the data placed after 32 empty bytes.
     * tv_msec is frameNo × 40000, for example 120000 for frame 3.
     */
    private static VideoNode node(int frameType, int frameNo, byte[] data) {
        RealMediaHeader header = new RealMediaHeader();
        header.codec_id = 78;
        header.frametype = frameType;
        header.frameno = frameNo;
        header.tv_msec = frameNo * 40000;
        header.media_length = data.length;
        byte[] buffer = new byte[32 + data.length];
        System.arraycopy(data, 0, buffer, 32, data.length);
        return new VideoNode(header, buffer, data.length);
    }

    /**
     * Takes the header's bytes and uses copyOf to pad or cut them to 32 + 320, so the payload part
     * is all zeros.
     */
    private static byte[] audioFrame() {
        RealMediaHeader header = new RealMediaHeader();
        header.streamIOType = 2;
        header.codec_id = 0x89;
        header.frametype = 8;
        header.media_length = 320;
        return Arrays.copyOf(header.getData(), 32 + 320);
    }
}

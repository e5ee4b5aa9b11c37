package com.welteren.gcd10000.core.device;

import static com.welteren.gcd10000.core.device.P2PTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.p2p.pppp_api.StandInCamera;
import com.p2p.protocol.Protocol_APIs;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class P2PNewDevRecordingTest {
    /**
     * The second that recording() stamps on its first second's frames; the seek test addresses
     * seconds relative to it, and the first frame shown must carry it.
     */
    private static final int FIRST_SECOND = 1000;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private P2PNewDev core;
    private final Listener listener = new Listener();
    /**
     * Counts calls of DevicesManage.mSettingListener, which the playback tests take as the end of
     * a local playback; each of them expects exactly one.
     */
    private final AtomicInteger finished = new AtomicInteger();
    private final AtomicInteger played = new AtomicInteger();
    /**
     * Adds up the bytes written to every shadowed AudioTrack, so the playback test can tell that
     * sound was played.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> played.addAndGet(data.length);

    @Before
    public void setUp() throws Exception {
        core = freshCore();
        // Registered before any playback starts, so an early finish is not missed.
        DevicesManage.mSettingListener = finished::incrementAndGet;
        core.regAVListenerPlayBack(DID, 0, listener);
        // Registered through a static method, so tearDown must remove it or later tests would
        // still count into played.
        ShadowAudioTrack.addAudioDataListener(player);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(player);
        core.stopLocalPalyBack();
        core.disconnectDev(DID);
        core.deinit();
    }

    @Test
    public void recordWritesTheFileHeadThenEachFrameOfTheChannelUntilStopped() throws Exception {
        core.connectDev(DID);
        core.sendCommand(DID, 100, null, 0, "0");
        // 78 and 80 are the codec numbers the SPS stub treats as H.264 and H.265; each pass
        // records to its own file.
        for (int codec : new int[]{78, 80}) {
            StandInCamera.of(DID).videoCodec = codec;
            File file = new File(folder.getRoot(), codec + ".rec");
            core.startRecord(DID, 0, file.getPath());
            // The file appears once the recorder opens it; the 1.5 s sleep then yields about 35
            // video frames, the figure checked below with a margin of 10.
            waitFor("the recording to begin", file::exists);
            Thread.sleep(1500);
            core.stopRecord();
            // Once isRecording drops, the size must stay the same 200 ms later, which shows that
            // nothing is written after the stop.
            waitFor("the recording to close", () -> !core.isRecording);
            long size = file.length();
            Thread.sleep(200);
            assertEquals(size, file.length());

            int video = 0, audio = 0, lastCodec = 0;
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // Layout read back: a 19-byte head equal to LOCAL_FILE_HEAD, then frames of a
                // 28-byte header followed by media_length payload bytes, until the size taken at
                // the stop is used up.
                byte[] head = new byte[19];
                in.readFully(head);
                assertArrayEquals(ConstantsCore.LOCAL_FILE_HEAD, head);
                for (long read = 19; read < size; ) {
                    byte[] frameHead = new byte[28];
                    in.readFully(frameHead);
                    RealMediaHeader header = Protocol_APIs.getLocalPlayHead(frameHead);
                    byte[] payload = new byte[header.media_length];
                    in.readFully(payload);
                    read += 28 + payload.length;
                    // The timestamp at byte 8 counts 90 per millisecond, separately for video and
                    // audio: the third video frame (video is 2) must carry 2 * FRAME_MS * 90.
                    int timestamp = PublicFunction.byteToInt(frameHead, 8);
                    // streamIOType 1 marks video; any other value is taken as audio.
                    if (header.streamIOType == 1) {
                        assertEquals(video++ * StandInCamera.FRAME_MS * 90, timestamp);
                        lastCodec = header.codec_id;
                        assertTrue(header.frametype == 1 || header.frametype == 2);
                        // Each video payload must start with the Annex-B start code 0 0 0 1.
                        assertArrayEquals(new byte[]{0, 0, 0, 1}, Arrays.copyOf(payload, 4));
                    } else {
                        assertEquals(audio++ * StandInCamera.FRAME_MS * 90, timestamp);
                        // Every audio frame must have codec 0x89, frame type 8 and a 320-byte
                        // payload.
                        assertEquals(Arrays.asList(0x89, 8, 320), Arrays.asList(header.codec_id, header.frametype, payload.length));
                    }
                }
            }
            // The last video frame's codec must match the camera's, so each pass really records
            // the codec it asked for.
            assertEquals(codec, lastCodec);
            assertEquals(35, video, 10);
            // Audio keeps pace with video, frame for frame, within 2.
            assertEquals(video, audio, 2);
        }
    }

    @Test
    public void totalTimeRunsFromTheFirstIFrameToTheLastFrame() throws Exception {
        File file = new File(folder.getRoot(), "times.rec");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ConstantsCore.LOCAL_FILE_HEAD);
            int[][] frames = {{2, 0, 90}, {1, 0, 100}, {2, 0, 101}, {8, 2, 104}};
            for (int[] frame : frames) {
                out.write(Protocol_APIs.getInstance().P2PtoP6SHead(0, frame[0], frame[1], 0, frame[2], 0, 0, 3));
                // Each payload matches the length 3 given in its header.
                out.write(new byte[3]);
            }
        }
        assertEquals(4, core.getLocalPlayTotolTime(file.getPath()));
        // A file that does not exist gives -1.
        assertEquals(-1, core.getLocalPlayTotolTime(new File(folder.getRoot(), "none.rec").getPath()));
    }

    @Test
    public void localPlaybackDecodesTheRecordingPausesPlaysItsSoundAndFinishes() throws Exception {
        // Two seconds: 50 video and 50 audio frames.
        File file = recording(2);
        core.startLocalPalyBack(DID, file.getPath());
        core.setLocalPlayAudio(true);
        // isLocalPlaying reports 1 while playing, 2 while paused and 0 once finished or stopped.
        assertEquals(1, core.isLocalPlaying());
        waitFor("pictures", () -> listener.pictures.size() >= 3);
        core.setLocalpause(true);
        assertEquals(2, core.isLocalPlaying());
        // The first sleep lets a frame already in flight arrive; over the next 300 ms at most one
        // more may be shown.
        Thread.sleep(200);
        int shown = listener.frames.size();
        Thread.sleep(300);
        assertEquals(shown, listener.frames.size(), 1);
        core.setLocalpause(false);

        waitFor("the finish", () -> finished.get() == 1);
        assertEquals(0, core.isLocalPlaying());
        assertTrue(Arrays.equals(new int[]{1, 320, 240, 78, FIRST_SECOND}, listener.frames.get(0)));
        // About one frame per recorded video frame, 50, within 4.
        assertEquals(50, listener.frames.size(), 4);
        // A 320 by 240 picture at 12 bits per pixel (YUV 4:2:0) takes 320 * 240 * 3 / 2 = 115200
        // bytes.
        assertEquals(320 * 240 * 3 / 2, listener.pictures.get(0).length);
        // At least 25600 bytes must reach the AudioTrack, the size of 40 sound frames at 640 bytes
        // each.
        assertTrue(played.get() >= 40 * 640);
    }

    @Test
    public void stopEndsALocalPlaybackEarly() throws Exception {
        // Ten seconds, or 250 video frames, so a stop after the first picture must end the
        // playback long before they are all shown.
        core.startLocalPalyBack(DID, recording(10).getPath());
        waitFor("pictures", () -> listener.pictures.size() >= 1);
        core.stopLocalPalyBack();
        waitFor("the finish", () -> finished.get() == 1);
        assertEquals(0, core.isLocalPlaying());
        // Fewer than 100 frames shown proves the stop cut the playback short.
        assertTrue(listener.frames.size() < 100);
    }

    @Test
    public void seekGoesOnFromTheSoughtSecondHoldsAndAMissingSecondEndsThePlayback() throws Exception {
        // Seeking and holding with no playback running change nothing: the state stays 0.
        core.localPlaySeekToTime(FIRST_SECOND + 1);
        core.setlocalPlaySeek(true);
        assertEquals(0, core.isLocalPlaying());

        core.startLocalPalyBack(DID, recording(10).getPath());
        waitFor("pictures", () -> listener.pictures.size() >= 1);
        core.localPlaySeekToTime(FIRST_SECOND + 6);
        // Seconds 1002 to 1005 must be skipped; 1000 and 1001 may still show, since playback can
        // reach them before the seek takes effect.
        waitFor("the sought second", () -> listener.frames.stream().anyMatch(frame -> frame[4] == FIRST_SECOND + 6));
        assertTrue(listener.frames.stream().noneMatch(frame -> frame[4] > FIRST_SECOND + 1 && frame[4] < FIRST_SECOND + 6));

        // setlocalPlaySeek(true) holds the playback: after 300 ms to settle, no new frame may
        // arrive in the next 300 ms, and releasing the hold lets frames come again.
        core.setlocalPlaySeek(true);
        Thread.sleep(300);
        int shown = listener.frames.size();
        Thread.sleep(300);
        assertEquals(shown, listener.frames.size());
        core.setlocalPlaySeek(false);
        waitFor("playing on", () -> listener.frames.size() > shown);

        // Second 1060 lies past the ten recorded seconds; seeking to a second the file lacks ends
        // the playback with one finish.
        core.localPlaySeekToTime(FIRST_SECOND + 60);
        waitFor("the finish", () -> finished.get() == 1);
        assertEquals(0, core.isLocalPlaying());
    }

    /** A recording of the camera's picture and a tone, as the recorder writes it. */
    private File recording(int seconds) throws IOException {
        File file = folder.newFile();
        byte[][] video = StandInCamera.videoFrames();
        byte[] sound = new byte[320];
        Arrays.fill(sound, (byte) 0x10);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ConstantsCore.LOCAL_FILE_HEAD);
            for (int i = 0; i < seconds * 25; i++) {
                int second = FIRST_SECOND + i / 25;
                byte[] frame = video[i % video.length];
                // The timestamp rises 3600 per frame, which is 40 ms at 90 per millisecond and
                // matches 25 frames a second; the sixth argument rises 40000 per frame and
                // restarts each second.
                out.write(Protocol_APIs.getInstance().P2PtoP6SHead(i, i % 25 == 0 ? 1 : 2, 0, i * 3600, second,
                        i % 25 * 40000, 0, frame.length));
                out.write(frame);
                // Each video frame is followed by a 320-byte sound frame of type 8 with the same
                // index, timestamp and second.
                out.write(Protocol_APIs.getInstance().P2PtoP6SHead(i, 8, 2, i * 3600, second, i % 25 * 40000, 0, 320));
                out.write(sound);
            }
        }
        return file;
    }
}

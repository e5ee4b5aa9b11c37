package com.p2p.pppp_api;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.utils.Utils;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the IP camera (a device that can't be had here), answering one PPCS_APIs session in the
 * same process. It answers every command on channel 0 with a head of the same code and the text "OK",
 * streams live media on 100 (until 101), plays its recording on 402 at five times real time (403 "true"/"false"
 * holds and releases it, 405 plays it on from the second given, 406 stops it), keeps what it hears on the talk
 * channel between 104 and 106, and stops its streams on IO control 2 and 4.
 * Its video is H.264 made by JCodec from a square moving over a dark picture; its sound a mu-law tone.
 * With videoCodec set to 80 it sends the same video labelled H.265, as an H.265 camera's.
 */
public class StandInCamera extends Thread {
    /** The system property listing the DIDs that are online, separated by commas. */
    public static final String ONLINE_PROPERTY = "p2p.camera.online";
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    public static final int FRAME_MS = 40;
    public static final int BACKGROUND_LUMA = 40;
    public static final int SQUARE_LUMA = 220;
    public static final int SQUARE_SIZE = 64;
    public static final int AUDIO_BYTES = 320;
    /** The recording that remote playback plays: six seconds. */
    public static final int RECORDING_FRAMES = 150;
    private static final int LOOP_FRAMES = 50;
    private static final int IDLE = 0, LIVE = 1, PLAYBACK = 2;

    private static final Map<String, StandInCamera> cameras = new ConcurrentHashMap<String, StandInCamera>();
    private static byte[][] videoFrames;
    private static byte[] audioFrame;

    private final String did;
    private final PPCS_APIs.Session session;
    private final List<List<byte[]>> received = new ArrayList<List<byte[]>>();
    private volatile int mode = IDLE;
    private volatile boolean paused;
    private volatile int seekSecond = -1;
    private volatile boolean talking;
    /** The codec id of the video it sends: 78 H.264, 80 H.265. */
    public volatile int videoCodec = 78;
    private Thread media;
    /** When its recording began, and its live time starts. */
    private final long startSecond = System.currentTimeMillis() / 1000;

    private StandInCamera(String did, PPCS_APIs.Session session) {
        super("StandInCamera" + did);
        this.did = did;
        this.session = session;
        for (int i = 0; i < PPCS_APIs.CHANNELS; i++) {
            received.add(Collections.synchronizedList(new ArrayList<byte[]>()));
        }
        setDaemon(true);
    }

    static boolean isOnline(String did) {
        String online = System.getProperty(ONLINE_PROPERTY, "");
        return did != null && Arrays.asList(online.split(",")).contains(did);
    }

    static void answer(String did, PPCS_APIs.Session session) {
        StandInCamera camera = new StandInCamera(did, session);
        cameras.put(did, camera);
        camera.start();
    }

    /** The camera of the DID's newest session. */
    public static StandInCamera of(String did) {
        return cameras.get(did);
    }

    /** Each message it received on the channel, whole: commands and IO controls with their heads, talk frames. */
    public List<byte[]> received(int channel) {
        synchronized (received.get(channel)) {
            return new ArrayList<byte[]>(received.get(channel));
        }
    }

    /** Ends the session from the camera's side. */
    public void hangUp() {
        session.close();
    }

    /** Reads what the app sends, until the session is closed and all that came before is read. */
    public void run() {
        while (true) {
            boolean idle = true;
            if (session.toDevice[0].available() >= 16) {
                byte[] head = take(0, 16);
                byte[] message = concat(head, take(0, PublicFunction.byteToInt(head, 12)));
                received.get(0).add(message);
                onCommand(shortAt(head, 4), new String(message, 16, message.length - 16, StandardCharsets.UTF_8));
                idle = false;
            }
            if (session.toDevice[2].available() >= 8) {
                byte[] head = take(2, 8);
                received.get(2).add(concat(head, take(2, shortAt(head, 6))));
                int type = shortAt(head, 4);
                if (type == 2 || type == 4) {
                    mode = IDLE;
                }
                idle = false;
            }
            if (session.toDevice[3].available() >= RealMediaHeader.SIZE) {
                byte[] head = take(3, RealMediaHeader.SIZE);
                byte[] frame = concat(head, take(3, PublicFunction.byteToInt(head, 20)));
                if (talking) {
                    received.get(3).add(frame);
                }
                idle = false;
            }
            if (idle) {
                if (session.isClosed()) {
                    break;
                }
                pause(5);
            }
        }
        mode = IDLE;
    }

    private void onCommand(int code, String payload) {
        switch (code) {
            case 100:
                startMedia(LIVE);
                break;
            case 402:
                paused = false;
                startMedia(PLAYBACK);
                break;
            case 101:
            case 406:
                mode = IDLE;
                break;
            case 403:
                paused = "true".equals(payload.trim());
                break;
            case 405:
                seekSecond = Integer.parseInt(payload.trim());
                startMedia(PLAYBACK);
                break;
            case 104:
                talking = true;
                break;
            case 106:
                talking = false;
                break;
            default:
                break;
        }
        byte[] text = "OK".getBytes(StandardCharsets.UTF_8);
        byte[] head = new byte[16];
        System.arraycopy(Utils.intToByteArrayLittle(0xFF0001A3), 0, head, 0, 4);
        head[4] = (byte) code;
        head[5] = (byte) (code >>> 8);
        System.arraycopy(Utils.intToByteArrayLittle(text.length), 0, head, 12, 4);
        session.toApp[0].write(concat(head, text), 16 + text.length);
    }

    private synchronized void startMedia(final int newMode) {
        mode = newMode;
        if (media != null && media.isAlive()) {
            return;
        }
        media = new Thread("StandInCameraMedia" + did) {
            public void run() {
                stream();
            }
        };
        media.setDaemon(true);
        media.start();
    }

    private void stream() {
        int frame = 0;
        int streaming = IDLE;
        while (mode != IDLE && !session.isClosed()) {
            if (mode != streaming) {
                streaming = mode;
                frame = 0;
            }
            boolean playback = streaming == PLAYBACK;
            if (playback && seekSecond >= 0) {
                frame = seekSecond * 1000 / FRAME_MS;
                seekSecond = -1;
            }
            if (playback && (paused || frame >= RECORDING_FRAMES)) {
                if (frame >= RECORDING_FRAMES) {
                    mode = IDLE;
                }
                pause(5);
                continue;
            }
            int ms = frame * FRAME_MS;
            int sec = (int) (startSecond + ms / 1000);
            int subSecond = playback ? ms % 1000 : ms % 1000 * 1000;
            byte[] video = videoFrames()[frame % LOOP_FRAMES];
            send(1, frame % 25 == 0 ? 1 : 2, videoCodec, sec, subSecond, frame, video);
            send(2, 8, 0x89, sec, subSecond, frame, audioFrame);
            frame++;
            pause(playback ? FRAME_MS / 5 : FRAME_MS);
        }
    }

    private void send(int streamType, int frameType, int codec, int sec, int subSecond, int frameNo, byte[] data) {
        RealMediaHeader header = new RealMediaHeader();
        header.sync_code = 0xFF0001A5;
        header.streamIOType = streamType;
        header.codec_id = codec;
        header.frametype = frameType;
        header.tv_sec = sec;
        header.tv_msec = subSecond;
        header.frameno = frameNo;
        header.media_length = data.length;
        session.toApp[1].write(concat(header.getData(), data), RealMediaHeader.SIZE + data.length);
    }

    /** Two seconds of the moving square, encoded once: an I frame every 25 frames, P frames between. */
    public static synchronized byte[][] videoFrames() {
        if (videoFrames == null) {
            H264Encoder encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(25);
            videoFrames = new byte[LOOP_FRAMES][];
            for (int i = 0; i < LOOP_FRAMES; i++) {
                Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
                byte[] luma = picture.getPlaneData(0);
                Arrays.fill(luma, (byte) (BACKGROUND_LUMA - 128));
                int left = squareLeft(i);
                for (int y = 0; y < SQUARE_SIZE; y++) {
                    Arrays.fill(luma, y * WIDTH + left, y * WIDTH + left + SQUARE_SIZE, (byte) (SQUARE_LUMA - 128));
                }
                ByteBuffer out = ByteBuffer.allocate(WIDTH * HEIGHT * 3);
                ByteBuffer data = encoder.encodeFrame(picture, out).getData();
                videoFrames[i] = Arrays.copyOfRange(data.array(), data.position(), data.limit());
            }
            byte[] pcm = new byte[AUDIO_BYTES * 2];
            for (int i = 0; i < AUDIO_BYTES; i++) {
                int sample = (int) (8000 * Math.sin(2 * Math.PI * 400 * i / 8000.0));
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
            audioFrame = new byte[AUDIO_BYTES];
            AdpcmCodec.G711U_AudioEncode(audioFrame, new int[1], pcm, pcm.length);
        }
        return videoFrames;
    }

    /** Where the square stands in frame i: it moves 4 pixels a frame along the top. */
    public static int squareLeft(int frame) {
        return frame % LOOP_FRAMES * 4;
    }

    private byte[] take(int channel, int size) {
        byte[] data = new byte[size];
        byte[] part = new byte[size];
        int done = 0;
        while (done < size) {
            int n = session.toDevice[channel].read(part, size - done, 100);
            if (n < 0) {
                break;
            }
            System.arraycopy(part, 0, data, done, n);
            done += n;
        }
        return data;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static int shortAt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

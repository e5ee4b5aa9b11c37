package com.p2p.pppp_api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native P2P library (PPCS), which no registry serves. It carries the bytes for real,
 * per session and channel, between the app and a StandInCamera in the same process: a DID listed in the
 * system property p2p.camera.online connects; any other answers ERROR_PPCS_DEVICE_NOT_ONLINE.
 */
public class PPCS_APIs {
    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
    public static final int CHANNELS = 8;

    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
    private static final AtomicInteger nextHandle = new AtomicInteger();

    /**
     * bEnableLanSearch and udpPort are ignored here, unlike the real library, which uses them to
     * reach the device over the network; this stub reaches no network and goes by the online
     * property alone.
     */
    public static int PPCS_Connect(String did, byte bEnableLanSearch, int udpPort) {
        return connect(did);
    }

    /** The server string is taken as given. */
    public static int PPCS_ConnectByServer(String did, byte bEnableLanSearch, int udpPort, String server) {
        return connect(did);
    }

    private static int connect(String did) {
        if (!StandInCamera.isOnline(did)) {
            return ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
        int handle = nextHandle.getAndIncrement();
        Session session = new Session();
        sessions.put(handle, session);
        StandInCamera.answer(did, session);
        return handle;
    }

    /** Returns the bytes written, or an error. */
    public static int PPCS_Write(int handle, byte channel, byte[] data, int size) {
        Session session = sessions.get(handle);
        if (session == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (channel < 0 || channel >= CHANNELS || size < 0 || size > data.length) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        return session.toDevice[channel].write(data, size) ? size : ERROR_PPCS_SESSION_CLOSED_REMOTE;
    }

    /** Reads up to size[0] bytes: 0 when all came, ERROR_PPCS_TIME_OUT with size[0] set to those that did. */
    public static int PPCS_Read(int handle, byte channel, byte[] buffer, int[] size, int timeoutMs) {
        Session session = sessions.get(handle);
        if (session == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (channel < 0 || channel >= CHANNELS) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        int wanted = Math.min(size[0], buffer.length);
        int count = session.toApp[channel].read(buffer, wanted, timeoutMs);
        if (count < 0) {
            size[0] = 0;
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        size[0] = count;
        return count == wanted ? ERROR_PPCS_SUCCESSFUL : ERROR_PPCS_TIME_OUT;
    }

    /**
     * info is left unfilled here, unlike the real PPCS_Check, which writes the session's details
     * into it; only whether the session was closed is reported.
     */
    public static int PPCS_Check(int handle, st_PPCS_Session info) {
        Session session = sessions.get(handle);
        if (session == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        return session.isClosed() ? ERROR_PPCS_SESSION_CLOSED_REMOTE : ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Close(int handle) {
        Session session = sessions.remove(handle);
        if (session == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        session.close();
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Both directions of every channel of one connection. */
    static class Session {
        final Pipe[] toDevice = new Pipe[CHANNELS];
        final Pipe[] toApp = new Pipe[CHANNELS];

        Session() {
            for (int i = 0; i < CHANNELS; i++) {
                toDevice[i] = new Pipe();
                toApp[i] = new Pipe();
            }
        }

        void close() {
            for (int i = 0; i < CHANNELS; i++) {
                toDevice[i].close();
                toApp[i].close();
            }
        }

        boolean isClosed() {
            return toApp[0].isClosed();
        }
    }

    /** A bounded byte stream: a writer waits while it is full. */
    static class Pipe {
        private final byte[] ring = new byte[64 * 1024];
        private int head;
        private int count;
        private boolean closed;

        synchronized boolean write(byte[] data, int size) {
            int done = 0;
            while (done < size) {
                while (count == ring.length && !closed) {
                    try {
                        wait(100);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                if (closed) {
                    return false;
                }
                int n = Math.min(size - done, ring.length - count);
                for (int i = 0; i < n; i++) {
                    ring[(head + count + i) % ring.length] = data[done + i];
                }
                count += n;
                done += n;
                notifyAll();
            }
            return true;
        }

        /** Up to wanted bytes, waiting at most timeoutMs for them to begin; -1 when closed and empty. */
        synchronized int read(byte[] buffer, int wanted, int timeoutMs) {
            if (count < wanted && !closed) {
                try {
                    wait(Math.max(1, timeoutMs));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (count == 0 && closed) {
                return -1;
            }
            int n = Math.min(wanted, count);
            for (int i = 0; i < n; i++) {
                buffer[i] = ring[(head + i) % ring.length];
            }
            head = (head + n) % ring.length;
            count -= n;
            notifyAll();
            return n;
        }

        synchronized int available() {
            return count;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        synchronized boolean isClosed() {
            return closed;
        }
    }
}

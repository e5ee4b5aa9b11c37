package com.welteren.gcd10000.core.device;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.entity.LocalAudioNode;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.TalkHeader;
import com.welteren.gcd10000.core.entity.VideoNode;
import com.welteren.gcd10000.core.entity.VideoNodeByLocalPlayBack;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.utils.Utils;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;
import com.p2p.protocol.Protocol_APIs;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本类负责P2P协议层实现
 */
public class P2PNewDev {
    private static final String TAG = P2PNewDev.class.getSimpleName();
    /**
     * Upper bound on the bytes requested from one PPCS_Read call, narrowed to int from a long in
     * ConstantsCore. ThreadReadStream also sizes its read buffer with it, so capping each request
     * at this value keeps every read inside that buffer.
     */
    public static final int MAX_SIZE_READ = (int)ConstantsCore.lMaxMemory;
    /**
     * Upper bound on one header plus payload in a destination buffer. Both read helpers return
     * RESULT_5000 instead of copying when the assembled frame would pass it, and ThreadReadStream
     * drops payloads whose reported length reaches it.
     */
    public static final int MAX_SIZE_BUF = (int)ConstantsCore.lMaxVideoBuff;
    public static final int RESULT_DEFAULT = -1;
    /**
     * Returned for bad arguments, unknown device IDs and oversize frames, kept apart from the
     * negative codes that PPCS_APIs calls return.
     */
    public static final int RESULT_5000 = -5000;

    private static P2PNewDev instance = null;
    /**
     * Creates the instance on the first call and returns that same object afterwards; the
     * constructor is public, so this accessor is what gives callers one shared instance.
     */
    public static P2PNewDev getInstance(){
        if(instance == null){
            instance = new P2PNewDev();
        }
        return instance;
    }
    
    /**
     * Device ID to session record. connectDev adds a record for every new ID even when the
     * connection then fails, and only disconnectDev removes one, so listeners registered against
     * an ID survive failed connects and reconnectDev.
     */
    private LinkedHashMap<String, P2PVO> m_didMap = new LinkedHashMap<String, P2PVO>();
    /**
     * Devices that have at least one stream key in use. The value stays false until
     * createReadStreamThread has started that device's ThreadReadStream and is true afterwards,
     * which keeps a second reader from being started for the same device.
     */
    private HashMap<String, Boolean> m_didOpenMap = new HashMap<String, Boolean>(4);
    /**
     * Devices whose ThreadReadStream must stop. The reader removes its own ID when it sees it, so
     * one entry stops one reader. The set is synchronized because reader threads remove entries
     * while caller threads add them.
     */
    private Set<String> m_didCloseSet = Collections.synchronizedSet(new HashSet<String>(4));
    
    /**
     * Sixteen slots holding "did_channel" keys, with the empty string marking a free slot. A key's
     * slot index is its index in ConstantsCore's decoder arrays and, as text, its FFmpeg channel
     * name. ThreadReadStream drops frames whose key has no slot.
     */
    public ArrayList<String> m_locationList = new ArrayList<String>(16);
    /**
     * Stream key to the thread decoding it. ThreadReadStream creates the entry on the first video
     * frame of a key, and deleteLocation or deleteChannel closes the thread and removes the entry.
     */
    public ConcurrentHashMap<String, FIFODecode> m_fifoMap = new ConcurrentHashMap<String, FIFODecode>(16);

    /**
     * Loop condition of ThreadPlayAudio; deinit clears it to end the thread.
     */
    private boolean m_playAudio = false;
    private ThreadPlayAudio m_threadPlayAudio = null;
    /**
     * While remote playback is active and this is true, ThreadPlayAudio drops audio frames.
     * Command 402 sets it, so playback audio stays muted until setPlayControl(false) is called.
     */
    private boolean m_isPlayControl = false;
    /**
     * Loop condition of ThreadSendAudio, set by command 104 and cleared by command 106.
     */
    private boolean m_sendAudio = false;
    private ThreadSendAudio m_threadSendAudio = null;
    /**
     * Gate inside ThreadSendAudio: while it is false the thread keeps running but neither reads
     * the microphone nor sends anything.
     */
    private boolean isSendAudio = false;

    public void setSendAudio(boolean isSendAudio) {
        this.isSendAudio = isSendAudio;
    }

    public void setPlayControl(boolean isPlayControl) {
        this.m_isPlayControl = isPlayControl;
    }

    /**
     * Set once initAudioDev has built and started m_AudioTrack, and cleared by deinitAudioDev.
     * While it is set, initAudioDev returns false without doing anything.
     */
    private boolean m_bInitAudio = false;
    /**
     * Live-stream audio frames, each stored as the device media header followed by its payload;
     * ThreadReadStream fills it and ThreadPlayAudio drains it.
     */
    private FIFO m_fifoAudio = new FIFO();
    private AudioTrack m_AudioTrack = null;
    /**
     * True from command 402 (and set again by 405) until command 406. It makes frame timestamps
     * count as milliseconds instead of microseconds, gives new decoders a 300-frame queue, turns
     * on the pause and resume flow control in FIFODecode, and lets frames through whatever their
     * sync code.
     */
    private boolean m_isPlaybackFlag = false;
    /**
     * Set by command 405; the first FIFODecode that sees it while playback is active empties its
     * queue and clears it.
     */
    private boolean m_isPlaybackSeek = false;
    /**
     * Set by commands 100 and 101 and cleared by 402 and 406. Outside remote playback,
     * ThreadPlayAudio plays audio only while it is true.
     */
    private boolean m_isStreamFlag = false;
    /**
     * Slot index where the search for a free m_locationList entry starts. It moves past each slot
     * filled and wraps from 16 back to 0.
     */
    private int location = 0;
    /**
     * While this is true and remote playback is active, FIFODecode leaves queued frames undecoded,
     * so the picture holds.
     */
    public boolean m_isPlaybackPauseByUser = false;

    /**
     * PPCS channel used by sendIOCtrl. The other channels in use are 0 for commands and replies, 1
     * for media and 3 for talk audio.
     */
    public static final byte CHANNEL_IOCTRL = 2;
    public P2PNewDev(){}

    /**
     * Prepares the shared state: it marks the 16 location slots free, starts the audio playback
     * thread if none is running, and resolves the receiveCommand method that ThreadReceiveAction
     * invokes. It has to run before any connection delivers a reply, because each reply goes
     * through the method resolved here.
     */
    public void init(){
        for(int i=0; i<16; i++){
            this.m_locationList.add("");
        }
        if(m_threadPlayAudio == null){
            m_playAudio = true;
            m_threadPlayAudio = new ThreadPlayAudio();
            m_threadPlayAudio.setName("ThreadPlayAudio");
            m_threadPlayAudio.start();
        }
        // The receiver class and its entry point are found by name at run time. receiveCommand
        // later passes the Class object as the call's receiver, which Java ignores only for a
        // static method, so that method has to be static.
        String DEVICES_OPREATE = "com.welteren.gcd10000.core.global.DevicesOperate";
        String RECEIVE_COMMAND = "receiveCommand";
        try {
            clazz = Class.forName(DEVICES_OPREATE);
            method = clazz.getMethod(RECEIVE_COMMAND, String.class, byte[].class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the loop flag so ThreadPlayAudio leaves its loop and releases the AudioTrack. The
     * thread is not joined, so it may still be finishing its current frame when this returns, and
     * init() can start a new one at once.
     */
    public void deinit(){
        if(m_threadPlayAudio != null){
            m_playAudio = false;
            m_threadPlayAudio = null;
        }
    }

    /**
     * Opens a session for the device unless its record already holds one. It returns 0 on success
     * or when already connected, RESULT_5000 for an empty ID, and the negative PPCS code when
     * connecting fails. A successful connect stores the handle in the record and starts the
     * receive thread for replies.
     */
    public int connectDev(final String m_didConnect){
        int m_iSessionHandle = -1;
        int result = 0;
        if(Utils.isEmpty(m_didConnect)){
            return RESULT_5000;
        } else {
            P2PVO vo = null;
            if(!m_didMap.containsKey(m_didConnect)){
                vo = new P2PVO();
                vo.did = m_didConnect;
                m_didMap.put(m_didConnect, vo);
            } else {
                vo = m_didMap.get(m_didConnect);
            }

            m_iSessionHandle = vo.handleSession;
            if(m_iSessionHandle < 0){
                // Tells listeners on channel -1 or on the catch-all channels 10000 and 10001 that
                // a connect is starting (code 1); after a failure the same listeners get code 2
                // with the error. A record created by this very call has no listeners yet, so on a
                // first connect nobody hears code 1.
                updateAVListenerInfo(vo.did,
                        -1,
                        1,
                        0,
                        null);
                // IDs whose characters 1 to 4 read "GLSP", or whose first five read "KYPTP",
                // ignoring case, connect through PPCS_ConnectByServer with a fixed init string per
                // prefix. For example, "XGLSP12345" matches the first test. Every other ID uses
                // PPCS_Connect, and both tests need the ID to be longer than five characters.
                if(vo.did != null
                        && vo.did.length() > 5
                        && "GLSP".equalsIgnoreCase(vo.did.substring(1, 5))){
                    m_iSessionHandle = PPCS_APIs.PPCS_ConnectByServer(vo.did, (byte)1, 0,
                            "EEGDFHBBKBIFGEJJFDHGFDENGFNHHCMEHDFKAJDAAAIIKCKICGBDDIPFHBKDIOKCBFNCKBCFPFNKBJDH");
                } else if(vo.did != null
                        && vo.did.length() > 5
                        && "KYPTP".equalsIgnoreCase(vo.did.substring(0, 5))){
                    m_iSessionHandle = PPCS_APIs.PPCS_ConnectByServer(vo.did, (byte)1, 0,
                            "EEGDFHBBKBIFGCJKFAHNENFHGEMMGGMHGHENAEDHBBIFKIKACOBODDOJHLKCJCKCBBNHLLCCPFMH");
                }else {
                    m_iSessionHandle = PPCS_APIs.PPCS_Connect(vo.did, (byte)1, 0);
                }

                if(m_iSessionHandle < 0){
                    updateAVListenerInfo(vo.did,
                            -1,
                            2,
                            m_iSessionHandle,
                            null);
                    result = m_iSessionHandle;
                } else {
                    // Empty session descriptor; checkStatus passes it to PPCS_Check to be filled.
                    st_PPCS_Session ppcsSession = new st_PPCS_Session();

                    vo.handleSession = m_iSessionHandle;
                    vo.ppcsSession = ppcsSession;
                    String did = vo.did;

                    m_didMap.put(did, vo);

                    // Allows one receive thread per record. The flag is both the guard here and
                    // the receiver's loop condition; clearData or clear resets it, which ends the
                    // old thread and lets the next connect start a new one.
                    if(!vo.isLoadThread){
                        vo.isLoadThread = true;
                        vo.receiveThread = new ThreadReceiveAction(did);
                        vo.receiveThread.setName("ThreadReceiveAction" + did);
                        vo.receiveThread.start();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Drops the session of each given device but keeps its record and listeners, so connectDev can
     * reopen it. IDs without a record or without an open handle are skipped. Moving the ID from
     * m_didOpenMap to m_didCloseSet stops that device's ThreadReadStream, while its location slots
     * and decoders are left in place.
     */
    public void reconnectDev(String... params){
        if(params == null || params.length <= 0){
            return;
        }
        for(String did : params){
            if(m_didMap.containsKey(did)){
                P2PVO vo = m_didMap.get(did);
                int m_iSessionHandle = vo.handleSession;
                if(m_iSessionHandle < 0){
                    continue;
                }
                // IO control types 2 and 4, with no payload, are sent in that order before the
                // close; disconnectDev sends the same pair.
                sendIOCtrl(m_iSessionHandle, 2, null, 0);
                sendIOCtrl(m_iSessionHandle, 4, null, 0);

                if(m_didOpenMap.remove(did) != null) {
                    m_didCloseSet.add(did);
                }
                PPCS_APIs.PPCS_Close(m_iSessionHandle);
                vo.clearData();
            }
        }
    }

    /**
     * Fully tears down each given device. After the two IO controls it frees every location slot
     * whose key starts with "did_", which closes the matching decoders and tells the reader to
     * stop. It then closes the session, empties the listener map and removes the record. IDs with
     * no open handle are skipped and keep their record.
     */
    public void disconnectDev(String... params){
        if(params == null || params.length <= 0){
            return;
        }
        for(String did : params){
            if(m_didMap.containsKey(did)){
                P2PVO vo = m_didMap.get(did);
                int m_iSessionHandle = vo.handleSession;
                if(m_iSessionHandle < 0){
                    continue;
                }
                sendIOCtrl(m_iSessionHandle, 2, null, 0);
                sendIOCtrl(m_iSessionHandle, 4, null, 0);

                // The channel is whatever follows "did_": for device "ABC", slot "ABC_3" gives
                // "3". The loop walks a copy of the list while deleteLocation rewrites slots.
                for(String location : new ArrayList<String>(m_locationList)) {
                    if(location.startsWith(did + "_")) {
                        deleteLocation(did, location.substring(did.length() + 1));
                    }
                }
                PPCS_APIs.PPCS_Close(m_iSessionHandle);
                vo.clear();
                m_didMap.remove(vo.did);
            }
        }
    }

    /**
     * Builds an 8-byte header plus payload and writes it on CHANNEL_IOCTRL, returning the
     * PPCS_Write result, or RESULT_5000 when the type or size is negative. Bytes 0 to 2 come from
     * Utils.intToByteArrayLittle(4 + size), and byte 3 is then forced to 0x03. Bytes 4 and 5 hold
     * the low 16 bits of the type, low byte first, so type 0x0204 gives 0x04 then 0x02. Bytes 6
     * and 7 hold the size, written only when data is given.
     */
    public int sendIOCtrl(int m_iSessionHandle, int nIOCtrlType, byte[] pIOData, int nIODataSize){
        int ret = RESULT_5000;
        if(nIODataSize < 0 || nIOCtrlType < 0){
            return ret;
        }

        // pIOData must hold at least nIODataSize bytes, since exactly that many are copied after
        // the header.
        int nSize = 8+nIODataSize;
        byte szBuffer[] = new byte[nSize];
        Arrays.fill(szBuffer, (byte)0);

        byte mBuffer[] = Utils.intToByteArrayLittle(4+nIODataSize);
        System.arraycopy(mBuffer, 0, szBuffer, 0, 4);
        szBuffer[3] = (byte)0x03;
        szBuffer[4] = (byte)(nIOCtrlType);
        szBuffer[5] = (byte)(nIOCtrlType>>>8);
        if(pIOData != null){
            szBuffer[6] = (byte)(nIODataSize);
            szBuffer[7] = (byte)(nIODataSize>>>8);
            System.arraycopy(pIOData, 0, szBuffer, 8, nIODataSize);
        }

        ret = PPCS_APIs.PPCS_Write(m_iSessionHandle, CHANNEL_IOCTRL, szBuffer, nSize);
        return ret;
    }

    /**
     * Target of the reflective call made by every ThreadReceiveAction; init() sets it once and all
     * devices share it.
     */
    private Class clazz;
    private Method method;
    /**
     * First applies the side effects of the command code to the shared stream flags, location
     * slots and threads, then writes a 16-byte header plus payload on channel 0. The side effects
     * happen before the write and stay even if the write fails. Returns the PPCS_Write result, or
     * RESULT_5000 for an unknown device or a negative code or size. The method is synchronized, so
     * slot and flag changes from concurrent callers do not interleave.
     */
    public synchronized int sendCommand(String did, int nCommandCode, byte[] pCommandData, int nCommandDataSize, String... params){
        int ret = RESULT_5000;
        P2PVO vo = m_didMap.get(did);
        if(vo == null){
            return ret;
        }

        if(nCommandDataSize < 0 || nCommandCode < 0){
            return ret;
        }
        // Code 100 starts a live stream and 101 stops it; 402 starts remote playback with audio
        // muted, 406 ends it and 405 marks a seek; 104 starts the microphone sender and 106 stops
        // it. The start codes also start a reader for any device not yet being read.
        if(100 == nCommandCode){
            m_isStreamFlag = true;
            addLocation(did, params);
            createReadStreamThread();
        } else if(101 == nCommandCode){
            m_isStreamFlag = true;
            deleteLocation(did, params);
        } else if(402 == nCommandCode){
            m_isStreamFlag = false;
            m_isPlaybackFlag = true;
            m_isPlayControl = true;
            addLocation(did, params);
            createReadStreamThread();
        } else if(406 == nCommandCode){
            m_isStreamFlag = false;
            m_isPlaybackFlag = false;
            m_isPlayControl = true;
            m_isPlaybackSeek = false;
            deleteLocation(did, params);
        }else if(405 == nCommandCode) {
            m_isPlaybackFlag = true;
            m_isPlaybackSeek = true;
        } else if(104 == nCommandCode){
            // The thread name carries the device ID, which ThreadSendAudio reads back through
            // m_threadSendAudio to find its session.
            m_sendAudio = true;
            m_threadSendAudio = new ThreadSendAudio();
            m_threadSendAudio.setName("ThreadSendAudio_" + did);
            m_threadSendAudio.start();
        } else if(106 == nCommandCode){
            m_sendAudio = false;
        }

        // Header layout: bytes 0 to 3 come from Utils.intToByteArrayLittle(0xFF0001A3), and bytes
        // 4 and 5 hold the low 16 bits of the code, low byte first. Bytes 12 to 15 hold the
        // payload size when data is given, and the rest are zero. For code 100 with no data, byte
        // 4 is 0x64 and the frame is 16 bytes. ThreadReceiveAction reads replies with the same
        // 16-byte framing, taking the length from byte 12.
        int nSize = 16 + nCommandDataSize;
        byte szBuffer[] = new byte[nSize];
        Arrays.fill(szBuffer, (byte)0);
        System.arraycopy(Utils.intToByteArrayLittle(0xFF0001A3), 0, szBuffer, 0, 4);
        szBuffer[4] = (byte)(nCommandCode);
        szBuffer[5] = (byte)(nCommandCode>>>8);
        if(pCommandData != null){
            System.arraycopy(Utils.intToByteArrayLittle(nCommandDataSize), 0, szBuffer, 4+4+4, 4);
            System.arraycopy(pCommandData, 0, szBuffer, 16, nCommandDataSize);
        }

        ret = PPCS_APIs.PPCS_Write(vo.handleSession, (byte)0, szBuffer, nSize);
        // A failed write is reported to listeners of channel 0 and of the catch-all channels, with
        // the command code as codeInfo and the PPCS error as errCode.
        if(ret < 0){
            updateAVListenerInfo(did, 0, nCommandCode, ret, "send command failed,did="+did);
            logError("send command failed,did="+did+",ret="+ret);
        }

        return ret;
    }

    /**
     * Starts a ThreadReadStream for each device whose m_didOpenMap value is still false, and sets
     * that value to true, so repeated start commands for a device reuse its existing reader. The
     * reader recovers its device ID by removing "ThreadReadStream" from its own name, so the name
     * must keep this form.
     */
    private void createReadStreamThread() {
        ArrayList<String> paramList = new ArrayList<String>(5);
        Set<String> keySet = m_didOpenMap.keySet();
        for (String key : keySet) {
            boolean bFlag = m_didOpenMap.get(key);
            if (!bFlag) {
                paramList.add(key);
            }
        }

        for (String key : paramList) {
            m_didOpenMap.put(key, true);
            ThreadReadStream threadReadStream = new ThreadReadStream();
            threadReadStream.setName("ThreadReadStream" + key);
            threadReadStream.start();
        }
    }

    public void clearAudioData(){
        if(m_fifoAudio != null){
            m_fifoAudio.removeAll();
        }
    }

    /**
     * Reserves location slots for "did_channel", with the channel defaulting to "0". A plain key
     * goes into the first free slot found from location onward, wrapping at 16, and a key already
     * present is not added again. When all 16 slots are taken, the key overwrites the slot at
     * location. The device is then marked in m_didOpenMap as needing a reader, even for a mask
     * key.
     */
    private void addLocation(String did, String... params) {
        try {
            String channel = "0";
            if(params != null && params.length > 0){
                channel = params[0];
            }

            String key = did + "_" + channel;

            // addChannel expands keys containing "mask" into per-channel keys and returns false,
            // so the mask key itself never takes a slot; any other key makes it return true.
            if(addChannel(did, key)) {
                if(!(m_locationList.contains(key))) {
                    String location_str = "";
                    int index = 0;
                    if(this.location == 16) {
                        this.location = 0;
                    }

                    // Example: with slots 0 and 1 taken and location at 2 with slot 2 empty, i
                    // starts at 2, the key is stored there and location becomes 3.
                    for(int i=this.location; i<this.location+16; i++) {
                        index = i%16;
                        if(m_locationList.get(index).equals(location_str)) {
                            this.location = index;
                            break;
                        }
                    }
                    m_locationList.set(this.location++, key);
                }
            }

            if(!m_didOpenMap.containsKey(did)) {
                m_didOpenMap.put(did, false);
            }
        }catch(Exception e) {
            logError(e.toString(), e);
        }

    }

    /**
     * Frees the slot of "did_channel" (or of each channel in a mask key), then closes and removes
     * its decoder thread. If no remaining slot then contains the device ID, the device moves from
     * m_didOpenMap to m_didCloseSet so its ThreadReadStream exits. Exceptions are logged and
     * swallowed.
     */
    private void deleteLocation(String did, String... params) {
        try {
            String channel = "0";
            if(params != null && params.length > 0){
                channel = params[0];
            }

            String key = did + "_" + channel;

            if(deleteChannel(did, key)) {
                int index = m_locationList.indexOf(key);
                if(index > -1) {
                    String location_str = "";
                    m_locationList.set(index, location_str);
                }
                if(m_fifoMap.containsKey(key)) {
                    FIFODecode decode = m_fifoMap.get(key);
                    decode.close();
                    m_fifoMap.remove(key);
                }
            }

            // The test uses contains, so any slot whose key includes the ID text, not only "did_"
            // keys, keeps the reader alive.
            boolean isDeleteDID = true;
            for(String location : m_locationList) {
                if(location.contains(did)) {
                    isDeleteDID = false;
                    break;
                }
            }

            if(isDeleteDID && m_didOpenMap.containsKey(did)) {
                m_didOpenMap.remove(did);
                m_didCloseSet.add(did);
            }

        } catch (Exception e) {
            logError(e.toString(), e);
        }
    }

    /**
     * Expands a mask key. The text after "did_mask" is read one character per channel, and each
     * '1' at position i reserves the slot key "did_i". For device "D" and key "D_mask0101",
     * positions 1 and 3 give "D_1" and "D_3", each placed with the same wrapping free-slot search
     * as addLocation. Returns true for keys without "mask" and false after expanding.
     */
    private boolean addChannel(String did, String key) {
        String val, channel_str;
        if(TextUtils.isEmpty(key) || !key.contains("mask")) {
            return true;
        }
        val = key.replace(did+"_mask", "");
        int val_len = val.length();
        channel_str = "1";
        StringBuilder stringBuilder = new StringBuilder(25);
        int index = 0;
        for(int i=0; i<val_len; i++) {
            String channel = val.substring(i, i+1);
            if(channel_str.equals(channel)) {
                stringBuilder.setLength(0);
                stringBuilder.append(did).append("_").append(i);
                String key_str = stringBuilder.toString();
                if(!(m_locationList.contains(key_str))) {
                    String location_str = "";
                    if(this.location == 16) {
                        this.location = 0;
                    }

                    for(int j=this.location; j<this.location+16; j++) {
                        index = j%16;
                        if(m_locationList.get(index).equals(location_str)) {
                            this.location = index;
                            break;
                        }
                    }
                    m_locationList.set(this.location++, key_str);
                }
            }
        }

        return false;
    }

    /**
     * Undoes addChannel for the same mask string: each '1' at position i frees slot "did_i" and
     * closes and removes its decoder, so "D_mask0101" frees "D_1" and "D_3". Returns true for keys
     * without "mask", telling deleteLocation to free the key itself.
     */
    private boolean deleteChannel(String did, String key) {
        String val, channel_str;
        if(TextUtils.isEmpty(key) || !key.contains("mask")) {
            return true;
        }
        val = key.replace(did+"_mask", "");
        int val_len = val.length();
        channel_str = "1";
        StringBuilder stringBuilder = new StringBuilder(25);
        for(int i=0; i<val_len; i++) {
            String channel = val.substring(i, i+1);
            if(channel_str.equals(channel)) {
                stringBuilder.setLength(0);
                stringBuilder.append(did).append("_").append(i);
                String key_str = stringBuilder.toString();
                int index = m_locationList.indexOf(key_str);
                if(index > -1) {
                    String location_str = "";
                    m_locationList.set(index, location_str);
                }
                if(m_fifoMap.containsKey(key_str)) {
                    FIFODecode decode = m_fifoMap.get(key_str);
                    decode.close();
                    m_fifoMap.remove(key_str);
                }
            }
        }

        return false;
    }

    /**
     * Creates m_AudioTrack in streaming mode on the music stream with the minimum buffer size and
     * starts it. Channel 1 selects stereo and any other value mono; dataBit 1 selects 16-bit PCM
     * and any other value 8-bit. Returns true only when a new track was started, and false when a
     * track already exists, when the platform rejects the parameters or when the constructor
     * throws. ThreadPlayAudio calls it with 8000, 0, 1, meaning 8 kHz mono 16-bit.
     */
    public synchronized boolean initAudioDev(int sampleRateInHz, int channel, int dataBit) {
        if (m_bInitAudio) {
            return false;
        }

        int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        if (channel == 1) {
            channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        }

        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        if (dataBit != 1) {
            audioFormat = AudioFormat.ENCODING_PCM_8BIT;
        }

        int mMinBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        if (mMinBufSize == AudioTrack.ERROR || mMinBufSize == AudioTrack.ERROR_BAD_VALUE) {
            return false;
        } else {
            try {
                m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRateInHz,
                    channelConfig,
                    audioFormat,
                    mMinBufSize,
                    AudioTrack.MODE_STREAM);
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                return false;
            }
         }
        m_AudioTrack.play();
        m_bInitAudio = true;

        return m_bInitAudio;
    }

    /**
     * Stops and releases the track and clears the flag, so the next initAudioDev builds a new one.
     * It is synchronized with initAudioDev so the two do not interleave.
     */
    public synchronized void deinitAudioDev() {
        if(m_bInitAudio){
            if(m_AudioTrack != null){
                m_AudioTrack.stop();
                m_AudioTrack.release();
                m_AudioTrack = null;
            }
            m_bInitAudio = false;
        }
    }

    /**
     * Returns PPCS_Check's result for the device's handle, which also fills the record's session
     * descriptor, or RESULT_5000 when the ID has no record.
     */
    public synchronized int checkStatus(String m_did){
        int ret = RESULT_5000;
        if(!m_didMap.containsKey(m_did)){
            return ret;
        }else{
            P2PVO vo = m_didMap.get(m_did);
            ret = PPCS_APIs.PPCS_Check(vo.handleSession, vo.ppcsSession);
        }
        return ret;
    }

    /**
     * Registers the listener under "did_channel" on an existing device record; unknown IDs are
     * ignored. An existing key is replaced only when this listener is not already registered under
     * some key. Listeners on channels 10000 and 10001 receive the events and frames of every
     * channel of the device.
     */
    public void regAVListener(String m_did, int channel, IAVListener listener) {
        P2PVO vo = m_didMap.get(m_did);
        if (vo == null) {
            return;
        }

        String m_key = m_did + "_" + channel;

        ConcurrentHashMap<String, IAVListener> m_avListeners = vo.avListeners;
        if (!m_avListeners.containsKey(m_key)) {
            m_avListeners.put(m_key, listener);
        } else if(!m_avListeners.containsValue(listener)){
            m_avListeners.put(m_key, listener);
        }
    }

    /**
     * Removes the key only if the listener is registered in the map, under this key or any other.
     * The entry removed is whatever the key holds, which may be a different listener.
     */
    public void unregAVListener(String m_did, int channel, IAVListener listener) {
        P2PVO vo = m_didMap.get(m_did);
        if (vo == null) {
            return;
        }

        String m_key = m_did + "_" + channel;

        ConcurrentHashMap<String, IAVListener> m_avListeners = vo.avListeners;
        if (m_avListeners.containsKey(m_key) && m_avListeners.containsValue(listener)) {
            m_avListeners.remove(m_key);
        }
    }

    /**
     * Calls updateAVInfo on each listener of the device whose key is "did_channel" or one of the
     * two catch-all keys. An exception thrown by one listener is logged and skips the listeners
     * after it.
     */
    public void updateAVListenerInfo(String strDID, int channel, int codeInfo, int errCode, String strInfo) {
        P2PVO vo = m_didMap.get(strDID);
        if (vo == null) {
            return;
        }

        Map<String, IAVListener> m_avListeners = vo.avListeners;
        String m_key = strDID + "_" + channel;
        String m_default_one = strDID + "_10000";
        String m_default_two = strDID + "_10001";

        try {
            Set<Map.Entry<String, IAVListener>> entrySet = m_avListeners.entrySet();
            for (Map.Entry<String, IAVListener> entry : entrySet) {
                String key = entry.getKey();
                IAVListener listener = entry.getValue();

                if (key.equals(m_key) || key.equals(m_default_one) || key.equals(m_default_two)) {
                    listener.updateAVInfo(strDID, channel, codeInfo, errCode, strInfo);
                }
            }
        } catch (Exception e) {
            logError(e.getMessage(), e);
        }
    }

    private void logError(String msg, Exception e) {
        Log.e(TAG, msg, e);
    }

    private void logError(String msg) {
        Log.e(TAG, msg);
    }

    /** 接收P2P线程 */
    class ThreadReceiveAction extends Thread {
        /**
         * Per-device reader of channel 0 replies. Each reply is a 16-byte header whose bytes 12 to
         * 15 give the payload length; it is read in two steps into mDestBuff and handed whole to
         * receiveCommand. Both buffers hold 256000 bytes.
         */
        private static final int ZWP2P_MAX_RECV_BUFFER_LENGTH = 256000;
        /**
         * Scratch state for readP2PActionData, kept in fields because only this thread uses it.
         */
        private int nRet;
        private int ret;
        private int tmp_iReadSum;
        private int tmp_iTimeOutCount;
        private int tmp_iTotalLength;
        private String did;
        private boolean isRun = true;

        byte[] mDestBuff = new byte[ZWP2P_MAX_RECV_BUFFER_LENGTH];
        byte[] mReadBuff = new byte[ZWP2P_MAX_RECV_BUFFER_LENGTH];

        public ThreadReceiveAction(String did) {
            this.did = did;
        }

        /**
         * Loops while the record's isLoadThread stays set, so clearData or clear ends it within
         * one pass. A handle of -1 at start means there is no session, and the thread returns at
         * once. The same mDestBuff array is passed on every call and overwritten by the next read,
         * so receiveCommand's target must copy anything it keeps.
         */
        public void run() {
            P2PVO vo = m_didMap.get(did);
            if (vo == null) {
                return;
            }

            int m_iSessionHandle = vo.handleSession;
            if (m_iSessionHandle == -1) {
                return;
            }

            ret = 0;
            int[] in_pData = new int[1];

            while (isRun && vo.isLoadThread) {
                try {
                    // 20 ms pause between replies; each PPCS_Read below also waits up to 20 ms.
                    sleep(20);
                    in_pData[0] = 16;
                    ret = readP2PActionData(m_iSessionHandle,
                        (byte) 0,
                        mDestBuff,
                        0,
                        mReadBuff,
                        in_pData,
                        20);
                    if (ret == 0) {
                        // The payload length comes from the header just read. A negative value, or
                        // one above 255984 (the buffer size minus the header), skips the payload
                        // read for this pass.
                        in_pData[0] = PublicFunction.byteToInt(mDestBuff, 12);
                        if (in_pData[0] < 0 || in_pData[0] > mDestBuff.length - 16) {
                            continue;
                        }
                        ret = readP2PActionData(m_iSessionHandle,
                            (byte) 0,
                            mDestBuff,
                            16,
                            mReadBuff,
                            in_pData,
                            20);
                        if (ret == 0) {
                            receiveCommand(vo.did, mDestBuff);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception ---ThreadReceive is exit. " + e.toString());
                }
            }

            mDestBuff = null;
            mReadBuff = null;

            Log.e(TAG, "---ThreadReceive is exit.");
        }

        /**
         * Argument array reused for every invoke; receiveCommand runs only on this thread.
         */
        private Object[] commandObjects = new Object[2];
        protected void receiveCommand(String in_strDID, byte[] in_pData){
            try{
                commandObjects[0] = in_strDID;
                commandObjects[1] = in_pData;
                method.invoke(clazz, commandObjects);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        private int[] m_tmp_iReadLength = new int[1];
        /**
         * Reads exactly io_DataSize[0] bytes into out_DataBuf from in_iDestStartPos, asking
         * PPCS_Read each time for the remaining count, capped at MAX_SIZE_READ and the read buffer
         * length. Returns 0 when complete, a negative PPCS code on error, -3 after more than 1000
         * empty timeouts, or RESULT_5000 when the data would pass MAX_SIZE_BUF or the buffer end.
         * Except on the RESULT_5000 path, io_DataSize[0] ends as the count copied. If 16 bytes are
         * needed and the first read yields 10, the next read asks for 6.
         */
        int readP2PActionData(int in_iSessionHandle, byte in_bChannel,
                              byte[] out_DataBuf, int in_iDestStartPos,
                              byte[] in_ReadBuff,
                              int[] io_DataSize, int in_iTimeOut_ms) {
            tmp_iTotalLength = io_DataSize[0];
            m_tmp_iReadLength[0] = io_DataSize[0];
            tmp_iReadSum = 0;
            tmp_iTimeOutCount = 0;
            while (tmp_iReadSum < tmp_iTotalLength) {
                if (m_tmp_iReadLength[0] > P2PNewDev.MAX_SIZE_READ) {
                    m_tmp_iReadLength[0] = P2PNewDev.MAX_SIZE_READ;
                }
                if (m_tmp_iReadLength[0] > in_ReadBuff.length) {
                    m_tmp_iReadLength[0] = in_ReadBuff.length;
                }

                nRet = PPCS_APIs.PPCS_Read(in_iSessionHandle, in_bChannel, in_ReadBuff, m_tmp_iReadLength, in_iTimeOut_ms);

                // -3 is the one negative result retried here. It counts as a timeout only when no
                // bytes came back; any bytes that did come with it are still copied below.
                if (nRet < 0 && nRet != -3) {
                    io_DataSize[0] = tmp_iReadSum;
                    return nRet;
                }

                // With the 20 ms timeout this thread passes, 1000 empty waits come to roughly 20
                // seconds before giving up, if each empty read waits its full timeout.
                if (m_tmp_iReadLength[0] == 0 && -3 == nRet) {
                    tmp_iTimeOutCount++;
                    if (tmp_iTimeOutCount > 1000) {
                        io_DataSize[0] = tmp_iReadSum;
                        return nRet;
                    }
                }

                // A zero or negative length re-arms the request with the remaining count before
                // retrying.
                if (m_tmp_iReadLength[0] <= 0) {
                    m_tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum;
                    continue;
                }

                if (tmp_iReadSum + in_iDestStartPos + m_tmp_iReadLength[0] > P2PNewDev.MAX_SIZE_BUF
                        || tmp_iReadSum + in_iDestStartPos + m_tmp_iReadLength[0] > out_DataBuf.length) {
                    logError("====nRecvSize>1024000");
                    return P2PNewDev.RESULT_5000;
                }

                System.arraycopy(in_ReadBuff, 0, out_DataBuf, tmp_iReadSum + in_iDestStartPos, m_tmp_iReadLength[0]);
                tmp_iReadSum += m_tmp_iReadLength[0];
                m_tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum;
            }

            io_DataSize[0] = tmp_iReadSum;
            return 0;
        }
    }
    
    /**
     * 发送音频数据
     */
    class ThreadSendAudio extends Thread {
        /**
         * Sends microphone audio to the device on PPCS channel 3 until m_sendAudio is cleared. The
         * recorder is created on the first pass and released when the loop ends.
         */
        private AudioRecord mAudioRecord;
        private int readSize;
        private byte[] buffer;

        /**
         * Creates the recorder once, at 8 kHz mono 16-bit with the minimum buffer size. On each
         * later pass with isSendAudio set, it reads one buffer, encodes it with G711U_AudioEncode,
         * wraps it in a TalkHeader and writes it. Errors in a pass, including a missing session
         * record, are logged and the loop goes on.
         */
        public void run() {
            boolean first = true;
            // The device ID comes from the name of the most recently started sender, read through
            // the outer field, not from this thread's own name.
            String did = m_threadSendAudio.getName().replace("ThreadSendAudio_", "");
            P2PVO p2p = m_didMap.get(did);

            int[] pOutLen = new int[1];
            while(true){
                if(!m_sendAudio){
                    break;
                }

                try{
                    sleep(20);
                    if(first) {
                        int MIN_BUFFER = AudioRecord.getMinBufferSize(8000,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT
                        );

                        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            8000,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            MIN_BUFFER
                        );

                        buffer = new byte[MIN_BUFFER];
                        first = false;
                    }

                    if(!isSendAudio){
                        continue;
                    }

                    // startRecording is called on every pass, before each read.
                    mAudioRecord.startRecording();
                    readSize = mAudioRecord.read(buffer, 0, buffer.length);
                    byte[] output = new byte[buffer.length];
                    // The encoder reports the encoded length in pOutLen, and that length is what
                    // TalkHeader.getData receives along with the encoded bytes.
                    AdpcmCodec.G711U_AudioEncode(output, pOutLen, buffer, buffer.length);

                    TalkHeader talkHeader = new TalkHeader();
                    byte[] pNew = talkHeader.getData(output, pOutLen[0]);

                    PPCS_APIs.PPCS_Write(p2p.handleSession, (byte)0x03, pNew, pNew.length);
                }catch(Exception e){
                    logError("ThreadSendAudio," + e.toString());
                }
            }

            releaseAudio();
        }

        /**
         * Stops and releases the recorder once the send loop has ended.
         */
        private void releaseAudio(){
            if(mAudioRecord != null){
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            }
        }
    }

    /**
     * 播放声音线程
     */
    class ThreadPlayAudio extends Thread {
        /**
         * Plays live and remote-playback audio from m_fifoAudio. One encoded G.711 block is 320
         * bytes and decodes to 640 bytes of 16-bit PCM, each one-byte sample becoming two; pRaw's
         * 5120 bytes therefore hold eight decoded blocks per write.
         */
        public static final int MAX_AUDIOBUF               = 5*1024;
        public static final int ADPCM_ENCODE_BYTE_SIZE     = 320;
        public static final int ADPCM_DECODE_BYTE_SIZE     = 640;

        byte[] pRaw = new byte[MAX_AUDIOBUF];
        byte[] bufTmp = new byte[ADPCM_DECODE_BYTE_SIZE];
        RealMediaHeader stFrameHead = new RealMediaHeader();

        boolean bPlaying = false;
        private byte[] reAudioData = new byte[1];

        /**
         * Runs until m_playAudio or bPlaying is cleared, then releases the track. The queue is
         * emptied at start, so frames queued before the thread began are not played.
         */
        public void run() {
            byte[] audioData;
            boolean bFirst = true;
            bPlaying = true;

            m_fifoAudio.removeAll();
            while (true) {
                if (!(m_playAudio && bPlaying)) {
                    break;
                }

                try {
                    // Idle back-off: the first 100 empty polls wait 20 ms each, about 2 seconds in
                    // all, and later ones wait 1 second. count resets on the next frame, so after
                    // a long silence the first audio can wait up to a second.
                    if(m_fifoAudio.isEmpty()){
                        if(count < 100){
                            count++;
                            Thread.sleep(20);
                        } else {
                            Thread.sleep(1000);
                        }
                        continue;
                    }
                    count = 0;

                    audioData = m_fifoAudio.removeHead();

                    if(audioData == null){
                        continue;
                    }

                    // Frames come off the queue before this check, so muted frames are dropped
                    // rather than held. That happens during playback while m_isPlayControl is set,
                    // and outside playback unless m_isStreamFlag is set.
                    if (m_isPlaybackFlag){
                        if(m_isPlayControl){
                            continue;
                        }
                    } else if(!m_isStreamFlag){
                        continue;
                    }

                    // The track is opened on the first frame that will be played; if opening
                    // fails, bFirst stays true and every later frame retries.
                    if(bFirst){
                        boolean bRet = initAudioDev(8000, 0, 1);
                        if(bRet) {
                            bFirst = false;
                            m_AudioTrack.play();
                        }
                    }

                    stFrameHead.setData(audioData);
                    // The frame is the media header followed by the payload. The payload is copied
                    // out, and reAudioData is reallocated only when the payload size changes.
                    int nAudioDataSize = audioData.length - RealMediaHeader.SIZE;

                    if(reAudioData.length != nAudioDataSize){
                        reAudioData = new byte[nAudioDataSize];
                    }

                    System.arraycopy(audioData, RealMediaHeader.SIZE, reAudioData, 0, nAudioDataSize);
                    //音频数据处理
                    doAudioPlayer(stFrameHead.getCodec_id(), reAudioData, nAudioDataSize);
                }catch(Exception e){
                    logError(e.getMessage(), e);
                }
            }

            deinitAudioDev();

            logError("---ThreadPlayAudio is exit.");
        }

        /**
         * Asks the loop to end and waits for it, so on return the track has been released. Calling
         * it from this thread itself would wait forever.
         */
        public void stopPlay(){
            bPlaying = false;

            if(isAlive()){
                try {
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Counts consecutive empty polls for the back-off in run.
         */
        int count = 0;
        private int[] pOutLen = new int[1];
        private int rlength = 0;
        ArrayList<byte[]> outList = new ArrayList<byte[]>();
        private int size;
        private int nSize;
        /**
         * In remote playback, payloads over 320 bytes are laid out as 348-byte units, each 320
         * bytes of audio followed by 28 other bytes; this keeps the 320-byte parts back to back. A
         * 696-byte payload gives two units, copied from offsets 0 and 348, into 640 bytes. Live
         * payloads, and those of 320 bytes or less, come back unchanged.
         */
        private byte[] handlerAudioData(byte[] in_datas, int nAudioDataSize){
            byte[] out_datas = in_datas;
            if(m_isPlaybackFlag && nAudioDataSize > ADPCM_ENCODE_BYTE_SIZE) {

                outList.clear();
                rlength = 0;
                while (rlength < nAudioDataSize) {
                    byte[] outs = new byte[ADPCM_ENCODE_BYTE_SIZE];
                    System.arraycopy(in_datas, rlength, outs, 0, ADPCM_ENCODE_BYTE_SIZE);
                    outList.add(outs);
                    rlength += 28 + ADPCM_ENCODE_BYTE_SIZE;
                }
                size = outList.size();

                out_datas = new byte[size * ADPCM_ENCODE_BYTE_SIZE];
                int i = 0;
                for (byte[] bs1 : outList) {
                    System.arraycopy(bs1, 0, out_datas, i * ADPCM_ENCODE_BYTE_SIZE, ADPCM_ENCODE_BYTE_SIZE);
                    i++;
                }
            }

            return out_datas;
        }

        /**
         * Decodes codec 0x8A as G.711 A-law and 0x89 as μ-law, and ignores other codecs. Each
         * 320-byte block j is first copied to the front of the array, which leaves later blocks
         * untouched since they start at 320 or beyond. It is then decoded into bufTmp and appended
         * to pRaw, and one write plays them all. A 960-byte payload gives three blocks and 1920
         * bytes of PCM. Bytes past the last whole block are not played.
         */
        private void doAudioPlayer(int codeId, byte[] audioData, int nAudioDataSize){
            switch(codeId){
                case 0x89:
                case 0x8A:

                    audioData = handlerAudioData(audioData, nAudioDataSize);
                    int nAudioSize = audioData.length;
                    nSize = 0;
                    Arrays.fill(pOutLen, 0);
                    size = nAudioSize/ADPCM_ENCODE_BYTE_SIZE;
                    for(int j=0; j< size; j++){
                        System.arraycopy(audioData, j*ADPCM_ENCODE_BYTE_SIZE, audioData, 0, ADPCM_ENCODE_BYTE_SIZE);
                        if(codeId == 0x8A){
                            AdpcmCodec.G711A_AudioDecode(bufTmp, pOutLen, audioData, ADPCM_ENCODE_BYTE_SIZE);
                        } else if(codeId == 0x89){
                            AdpcmCodec.G711U_AudioDecode(bufTmp, pOutLen, audioData, ADPCM_ENCODE_BYTE_SIZE);
                        }

                        System.arraycopy(bufTmp, 0, pRaw, nSize, ADPCM_DECODE_BYTE_SIZE);
                        nSize += ADPCM_DECODE_BYTE_SIZE;
                    }
                    m_AudioTrack.write(pRaw, 0, nSize);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads one device's media from PPCS channel 1 and routes each frame until the device's ID
     * appears in m_didCloseSet.
     */
    @SuppressLint("NewApi")
    class ThreadReadStream extends Thread {
        private boolean isReadRun = true;
        private int nRet;
        private int tmp_iTotalLength;
        private int tmp_iReadSum;
        private int tmp_iTimeOutCount;
        private int[] m_tmp_iReadLength = new int[1];
        /**
         * Converted record header for the current frame; it is null when the frame is not
         * recorded.
         */
        private byte[] frameHead;

        private BufferedOutputStream bufferedOutputStream;
        /**
         * Recording timeline: the last video and audio timestamps in milliseconds, and running
         * presentation times that grow by 90 per millisecond of timestamp difference, so two
         * frames 40 ms apart add 3600.
         */
        private long lastVideoTime = 0;
        private long lastAudioTime = 0;
        private int showVideoTime = 0;
        private int showAudioTime = 0;
        private long curVideotime = 0;
        private long curAudiotime = 0;

        /**
         * Each frame is a RealMediaHeader read into the start of mDestBuff, followed by a payload
         * read right after it, so the buffer holds header and payload together. Video goes to the
         * FIFODecode for "did_channel" and audio to m_fifoAudio. Frames of the recording device
         * and channel are also written to the record file.
         */
        public void run() {
            String did = this.getName().replace("ThreadReadStream", "");

            int[] tmp_iReadLength = new int[1];
            P2PVO vo = m_didMap.get(did);

            if (vo == null) {
                logError("ThreadReadStream P2PVO is null,0006,DID=" + did);
                return;
            }

            int m_iSessionHandle = vo.handleSession;
            byte[] mReadBuff = new byte[MAX_SIZE_READ];
            byte[] mDestBuff = new byte[MAX_SIZE_BUF];
            // Caches the "did_channel" string for each channel number so it is not rebuilt for
            // every frame.
            HashMap<Integer, String> m_channelKeys = new HashMap<Integer, String>();
            String key;
            while(true){
                if(!isReadRun){
                    break;
                }

                try{
                    // remove both tests for the request and consumes it, so a later reader for the
                    // same device is not stopped by the same entry.
                    if(m_didCloseSet.remove(did)){
                        isReadRun = false;
                        break;
                    }

                    // The header read waits 20 ms per PPCS_Read and the payload read 150 ms; a
                    // failed header read just starts the next pass.
                    tmp_iReadLength[0] = RealMediaHeader.SIZE;

                    int ret = readP2PVideoData(m_iSessionHandle,
                        (byte) 1,
                        mDestBuff,
                        0,
                        mReadBuff,
                        tmp_iReadLength,
                        20);

                    if (ret == 0) {
                        RealMediaHeader head = new RealMediaHeader();
                        head.setData(mDestBuff);

                        int nCurStreamIOType = head.getStreamIOType();
                        tmp_iReadLength[0] = head.media_length;
                        ret = readP2PVideoData(m_iSessionHandle,
                            (byte) 1,
                            mDestBuff,
                            RealMediaHeader.SIZE,
                            mReadBuff,
                            tmp_iReadLength,
                            150);

                        int channel = head.channel;
                        if(!m_channelKeys.containsKey(channel)){
                            key = vo.did + "_" + channel;
                            m_channelKeys.put(channel, key);
                        } else {
                            key = m_channelKeys.get(channel);
                        }
                        // The payload has already been read at this point. Frames of channels
                        // without a slot, failed reads, and lengths of 0 or at least MAX_SIZE_BUF
                        // are therefore taken off the channel and dropped.
                        int m_location = m_locationList.indexOf(key);
                        if ((m_location == -1) ||
                            ret != 0 ||
                            tmp_iReadLength[0] <= 0 ||
                            tmp_iReadLength[0] >= MAX_SIZE_BUF){
                            continue;
                        }

                        int sync_code = head.sync_code;
                        // Outside remote playback, only frames with sync code 0xFF0001A5 are kept;
                        // during playback any sync code passes.
                        if (sync_code != 0xFF0001A5 && !m_isPlaybackFlag) {
                            logError("ThreadReadStream,no play back data,sync_code=" + sync_code);
                            continue;
                        }
                        // Stream type 1 is video and 2 is audio. A decoder is created for a key on
                        // its first video frame, with a 300-frame queue during playback and 60
                        // frames live. This happens right after the slot check above, so the slot
                        // index the constructor looks up has just been confirmed.
                        if (nCurStreamIOType == 1) {
                            FIFODecode decode = m_fifoMap.get(key);
                            if (decode == null) {
                                if (m_isPlaybackFlag) {
                                    decode = new FIFODecode(key, vo.did, channel, 300);
                                } else {
                                    decode = new FIFODecode(key, vo.did, channel, 60);
                                }
                                m_fifoMap.put(key, decode);
                                decode.start();
                            }
                            decode.m_fifoVideo.addLast(new VideoNode(head, mDestBuff, tmp_iReadLength[0]));
                        } else if (nCurStreamIOType == 2) {
                            // Audio is queued as header plus payload, the layout ThreadPlayAudio
                            // parses.
                            m_fifoAudio.addLast(mDestBuff, tmp_iReadLength[0] + RealMediaHeader.SIZE);
                        }

                        //开始录像拼数据
                        if(isRecording && recordDid.equals(vo.did)) {
                            if(!isRecordPrepare && recordFileName != null) {
                                isRecordPrepare = true;
                                recorePrepare();
                            }
                            if(isRecordPrepare && channel == recordChannel) {
                                frameHead = null;
                                if (nCurStreamIOType == 1) {
                                    if(head.codec_id == 78){
                                        if(m_isPlaybackFlag){
                                            // Playback headers carry tv_msec in milliseconds and
                                            // live ones in microseconds, hence the division for
                                            // live frames. The playback value is multiplied by
                                            // 1000 when passed on, so the record header gets
                                            // microseconds in both cases.
                                            curVideotime = head.tv_msec + head.tv_sec*1000L;
                                        } else {
                                            curVideotime = head.tv_msec/1000L + head.tv_sec*1000L;
                                        }
                                        if(lastVideoTime == 0){
                                            showVideoTime = 0;
                                        } else {
                                            // The first frame starts at 0. The cast binds to the
                                            // difference before the multiply, so a 40 ms gap adds
                                            // 40*90 = 3600.
                                            showVideoTime += (int) (curVideotime-lastVideoTime)*90;
                                        }

                                        if (m_isPlaybackFlag) {
                                            frameHead = Protocol_APIs.getInstance().P2PtoP6SHead(head.frameno,
                                                    head.frametype, 0, showVideoTime,
                                                    head.tv_sec,
                                                    head.tv_msec * 1000,
                                                    head.resevered[0], head.media_length);
                                        } else {
                                            frameHead = Protocol_APIs.getInstance().P2PtoP6SHead(head.frameno,
                                                    head.frametype, 0, showVideoTime,
                                                    head.tv_sec,
                                                    head.tv_msec,
                                                    head.resevered[0], head.media_length);
                                        }
                                        lastVideoTime = curVideotime;
                                    } else if(head.codec_id == 80) {
                                        if(m_isPlaybackFlag){
                                            curVideotime = head.tv_msec + head.tv_sec*1000L;
                                        } else {
                                            curVideotime = head.tv_msec/1000L + head.tv_sec*1000L;
                                        }
                                        if(lastVideoTime == 0){
                                            showVideoTime = 0;
                                        } else {
                                            showVideoTime += (int) (curVideotime-lastVideoTime)*90;
                                        }

                                        if (m_isPlaybackFlag) {
                                            frameHead = Protocol_APIs.getInstance().P2PtoP6SHead(head.frameno,
                                                    head.frametype, 4, showVideoTime,
                                                    head.tv_sec,
                                                    head.tv_msec * 1000,
                                                    head.resevered[0], head.media_length);
                                        } else {
                                            frameHead = Protocol_APIs.getInstance().P2PtoP6SHead(head.frameno,
                                                    head.frametype, 4, showVideoTime,
                                                    head.tv_sec,
                                                    head.tv_msec,
                                                    head.resevered[0], head.media_length);
                                        }
                                        lastVideoTime = curVideotime;
                                        Log.e("test_myframeHead", "   frameno="+head.frameno+" frametype="+head.frametype);
                                    }
                                } else if (nCurStreamIOType == 2) {
                                    if(m_isPlaybackFlag){
                                        curAudiotime = head.tv_msec + head.tv_sec*1000L;
                                    } else {
                                        curAudiotime = head.tv_msec/1000L + head.tv_sec*1000L;
                                    }
                                    if(lastAudioTime == 0){
                                        showAudioTime = 0;
                                    } else {
                                        showAudioTime += (int) (curAudiotime-lastAudioTime)*90;
                                    }
                                    if (m_isPlaybackFlag) {
                                        frameHead = Protocol_APIs.getInstance().P2PtoP6SHead(head.frameno,
                                                head.frametype, 2, showAudioTime,
                                                head.tv_sec,
                                                head.tv_msec * 1000,
                                                head.resevered[0], head.media_length);
                                    } else {
                                        frameHead = Protocol_APIs.getInstance().P2PtoP6SHead(head.frameno,
                                                head.frametype, 2, showAudioTime,
                                                head.tv_sec,
                                                head.tv_msec,
                                                head.resevered[0], head.media_length);
                                    }
                                    lastAudioTime = curAudiotime;
                                }

                                // Each recorded frame is the Protocol_APIs.HEAD_SIZE-byte
                                // converted header followed by the payload, without the device
                                // header. getLocalPlayTotolTime and ThreadReadLocalStream read
                                // this layout back.
                                if(frameHead != null) {
                                    saveRecord(frameHead, 0, Protocol_APIs.HEAD_SIZE);
                                    saveRecord(mDestBuff, RealMediaHeader.SIZE, tmp_iReadLength[0]);
                                } else {
                                    Log.e("test_frameHead", " 没有存储这一帧 " + nCurStreamIOType + "  " + head.codec_id + " ");
                                }
                            }
                            // A stop request takes effect on the next frame of the recording
                            // device handled here, whatever its channel. The file is closed and
                            // the state reset, but recordDid stays set, unlike on the error and
                            // exit paths below.
                            if(isStopRecording){
                                saveRecordOver();
                                isRecording = false;
                                isRecordPrepare = false;
                                isStopRecording = false;
                                recordFileName = null;
                                lastVideoTime = 0;
                                lastAudioTime = 0;
                            }
                        }
                    }
                }catch(Exception e){
                    // Any exception while this device is being recorded closes the file and
                    // cancels the recording; the read loop then continues.
                    if(isRecording && vo.did.equals(recordDid)){
                        saveRecordOver();
                        isRecording = false;
                        isRecordPrepare = false;
                        isStopRecording = false;
                        recordFileName = null;
                        recordDid = null;
                    }
                    logError(e.getMessage(), e);
                }
            }

            // When the reader exits, a recording of this device is closed the same way.
            if(isRecording && vo.did.equals(recordDid)){
                saveRecordOver();
                isRecording = false;
                isRecordPrepare = false;
                isStopRecording = false;
                recordFileName = null;
                recordDid = null;
            }
        }

        /**
         * Opens the record file in append mode and writes ConstantsCore.LOCAL_FILE_HEAD first. If
         * that fails, recording is switched off so no frames are written.
         */
        public void recorePrepare() {
            try {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(recordFileName, true));
                bufferedOutputStream.write(ConstantsCore.LOCAL_FILE_HEAD);
                bufferedOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                isRecording = false;
                isRecordPrepare = false;
                recordFileName = null;
            }
        }

        /**
         * Writes lenth bytes from offset size and flushes after every write; once recording has
         * been reset it does nothing.
         */
        public void saveRecord(byte[] pData, int size, int lenth) {
            if (recordFileName == null) return;
            try {
                bufferedOutputStream.write(pData, size, lenth);
                bufferedOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Closing also flushes. The field keeps the closed stream until the next recorePrepare
         * replaces it.
         */
        public void saveRecordOver() {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Same read loop and return codes as readP2PActionData, but checks only MAX_SIZE_BUF. This
         * thread's buffers are MAX_SIZE_READ and MAX_SIZE_BUF long, so these caps also keep every
         * copy inside them.
         */
        int readP2PVideoData(int in_iSessionHandle, byte in_bChannel,
                             byte[] out_DataBuf, int in_iDestStartPos,
                             byte[] in_ReadBuff, int[] io_DataSize, int in_iTimeOut_ms) {
            tmp_iTotalLength = io_DataSize[0];
            m_tmp_iReadLength[0] = io_DataSize[0];
            tmp_iReadSum = 0;
            tmp_iTimeOutCount = 0;
            while (tmp_iReadSum < tmp_iTotalLength) {
                if (m_tmp_iReadLength[0] > MAX_SIZE_READ) {
                    m_tmp_iReadLength[0] = MAX_SIZE_READ;
                    logError("readP2PVideoData:  " + m_tmp_iReadLength[0] + "  " + MAX_SIZE_READ);
                }
                nRet = PPCS_APIs.PPCS_Read(in_iSessionHandle, in_bChannel, in_ReadBuff, m_tmp_iReadLength, in_iTimeOut_ms);
                if (nRet < 0 && nRet != -3) {
                    io_DataSize[0] = tmp_iReadSum;
                    return nRet;
                }
                if (m_tmp_iReadLength[0] == 0 && -3 == nRet) {
                    tmp_iTimeOutCount++;
                    if (tmp_iTimeOutCount > 1000) {
                        io_DataSize[0] = tmp_iReadSum;
                        return nRet;
                    }
                }
                if (m_tmp_iReadLength[0] <= 0) {
                    m_tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum;
                    continue;
                }
                if (tmp_iReadSum + in_iDestStartPos + m_tmp_iReadLength[0] > MAX_SIZE_BUF) {
                    logError("====nRecvSize>1024000");
                    return RESULT_5000;
                }
                System.arraycopy(in_ReadBuff, 0, out_DataBuf, tmp_iReadSum + in_iDestStartPos, m_tmp_iReadLength[0]);
                tmp_iReadSum += m_tmp_iReadLength[0];
                m_tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum;
            }
            io_DataSize[0] = tmp_iReadSum;
            return 0;
        }
    }

    /**
     * Decodes the video of one "did_channel" key from its queue, paces frames by their timestamps,
     * and pushes raw frames, timing and YUV output to the matching listeners.
     */
    @SuppressLint("NewApi")
    class FIFODecode extends Thread {
        private String key;
        private String avListeners_keys;
        private VideoNode videoNode;
        private FIFOVideo m_fifoVideo;
        private ConcurrentHashMap<String, IAVListener> avListeners;
        private IAVListener listener;
        private Set<Map.Entry<String, IAVListener>> entrySet;
        private int channel;
        private String did;
        private String m_stringLocation;
        private String m_default_one;
        private String m_default_two;
        /**
         * Slot index looked up at construction. It indexes ConstantsCore's decoder arrays, and
         * m_stringLocation, its text form, names the FFmpeg decoder channel.
         */
        private int m_location;
        private int frametype; //视频帧类型（1为I帧，除1外为P帧）
        private int tv_sec;
        private int tv_msec;
        private int nFrameSize; //一帧数据的大小
        private long time; //计算码率所用的时间
        private int out_datasSize; //YUV数据的大小
        /**
         * position and fps are passed to listeners as fixed zeros.
         */
        private static final byte position=0;
        private static final int fps=0;

        /**
         * The queue holds up to maxFrame frames. open() sets the running flag before start, so a
         * close() issued before the thread runs still stops it.
         */
        public FIFODecode(String key, String did, int channel, int maxFrame) {
            m_fifoVideo = new FIFOVideo(maxFrame);
            this.key = key;
            this.did = did;
            this.channel = channel;
            m_location = m_locationList.indexOf(key);
            m_stringLocation = String.valueOf(m_location);
            m_default_one = did + "_10000";
            m_default_two = did + "_10001";

            open();
        }

        boolean isRunning = false;
        private int m_width = 0;
        private int m_height = 0;
        /**
         * Start-up: frames are dropped until the first I-frame (type 1), which is decoded at once;
         * decoding then waits until three frames are queued.
         */
        private boolean isFirstLoad = true;
        private boolean isNotDecode = true;
        private int[] arrDataSize = new int[4];
        private byte[] out_datas = new byte[0];
        private boolean isDecodeFail = false;
        /**
         * Pacing state: the tick at which the previous frame finished, the last sleep, time owed
         * from running late, the target gap, and the last timestamp and frame number.
         */
        private long m_beginTick = 0;
        private long m_endTick = 0;
        private int m_nReSleepTime = 0;
        private int m_nRemainTime = 0;
        private int m_nSleepTime = 0;
        private long m_lLastFrameTime = 0;
        private int m_nLastFrameNo = 0;
        private int[] dataSize = new int[2];
        private long CurrentFramenTime = 0;
        private int ret = -1;
        private Integer nsps_buf_offset = new Integer(0);
        private Integer sps_len = new Integer(0);
        private Integer codecType = new Integer(0);
        /**
         * Bitrate in KB/s over the last window of at least one second; the next two fields hold
         * the window start and its byte count.
         */
        private int codeRate = 0;
        private long m_lastTimeMillis = 0;
        private long m_dataSizes = 0;
        private int decodeCount = 0; //解码失败计数器（达到5次则重新初始化h264解码器）

        /**
         * Takes frames from the queue until close() clears isRunning, then releases its slot's
         * H.265 decoder and its buffers. Exceptions in a pass are logged and the loop continues.
         */
        public void run() {
            m_beginTick = System.currentTimeMillis();
            boolean bPlayPause = false;
            String sTrue = "true";
            String sFalse = "false";

            P2PVO vo = m_didMap.get(did);
            if (vo == null) {
                logError("FIFODecode  p2pvo is null");
                return;
            }
            avListeners = vo.avListeners;

            while (isRunning) {
                try {
                    if (m_fifoVideo.isEmpty()) {
                        Thread.sleep(20);
                        continue;
                    }
                    if (isFirstLoad) {
                        if (isNotDecode) {
                            videoNode = m_fifoVideo.removeHead();
                            if (videoNode.m_header.frametype == 1) {
                                doVideoData(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                                isNotDecode = false;
                            }
                            continue;
                        }
                        if (m_fifoVideo.getSize() < 3) {
                            Thread.sleep(20);
                            continue;
                        }
                        isFirstLoad = false;
                    }

                    if (m_isPlaybackFlag) {
                        // Remote playback flow control with hysteresis: at 100 queued frames the
                        // device is told to pause, and at 30 or fewer it is told to resume, so
                        // each command is sent once per crossing.
                        if (m_fifoVideo.getSize() >= 100 && !bPlayPause) {
                            bPlayPause = true;
                            DevicesManage.getInstance().playbackPause(did, sTrue);
                        } else if (m_fifoVideo.getSize() <= 30 && bPlayPause) {
                            bPlayPause = false;
                            DevicesManage.getInstance().playbackPause(did, sFalse);
                        }

                        // A user pause stops decoding but not the reader, so the queue keeps
                        // filling until the flow control above pauses the device.
                        if (m_isPlaybackPauseByUser) {
                            Thread.sleep(20);
                            continue;
                        } else if (m_isPlaybackSeek) {
                            // The first decoder to see the seek flag clears it, so with several
                            // decoders only that one empties its queue. After emptying, a device
                            // paused by flow control is told to resume.
                            m_isPlaybackSeek = false;
                            m_fifoVideo.removeAll();
                            if (m_fifoVideo.getSize() <= 30 && bPlayPause) {
                                bPlayPause = false;
                                DevicesManage.getInstance().playbackPause(did, sFalse);
                            }
                            continue;
                        }
                    }

                    videoNode = m_fifoVideo.removeHead();

                    if(videoNode != null){
                        doVideoData(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                    }
                } catch (Exception e) {
                    logError(e.getMessage(), e);
                }
            }
            ReleaseDecode();
            releaseResource();
        }

        public void open() {
            isRunning = true;
        }

        public void close() {
            isRunning = false;
        }

        public void releaseResource() {
            m_fifoVideo.removeAll();
            m_fifoVideo = null;
            out_datas = null;
        }

        /**
         * Deletes the slot's H.265 decoder if one exists, and marks the slot free only when delete
         * returns 0.
         */
        private void ReleaseDecode() {
            if (ConstantsCore.m_nInitH265DecoderMore[m_location] != -1) {
                int Ret = HWH265_APIs.delete(m_location);
                if (Ret == 0) {
                    ConstantsCore.m_nInitH265DecoderMore[m_location] = -1;
                }
            }
        }

        /**
         * Decodes one frame and delivers it. The frame time is in milliseconds, because tv_msec is
         * milliseconds in remote playback and microseconds live. The bitrate window is updated
         * before decoding. Codec 78 goes through the H.264 SPS parser and FfmpegIF, codec 80
         * through the H.265 SPS parser and HWH265_APIs, and other codecs are ignored.
         */
        private void doVideoData(RealMediaHeader m_header, byte[] pAVData, int nAVDataSize) throws Exception {
            tv_sec = m_header.tv_sec;
            tv_msec = m_header.tv_msec;
            if (m_isPlaybackFlag) {
                CurrentFramenTime = tv_msec + (tv_sec * 1000L);
            } else {
                CurrentFramenTime = tv_msec / 1000L + (tv_sec * 1000L);
            }

            // Bytes accumulate until a second has passed; then codeRate = bytes * 1000 / 1024 /
            // elapsed ms, so 512000 bytes over 1000 ms give 500. The frame that closes a window is
            // counted in neither window.
            if (m_lastTimeMillis > 0) {
                time = (System.currentTimeMillis() - m_lastTimeMillis);
                if (time >= 1000) {
                    codeRate = (int) ((m_dataSizes * 1000 / 1024) / time);
                    m_lastTimeMillis = System.currentTimeMillis();
                    m_dataSizes = 0;
                } else {
                    m_dataSizes += nAVDataSize;
                }
            } else {
                m_lastTimeMillis = System.currentTimeMillis();
                m_dataSizes = nAVDataSize;
            }

            frametype = m_header.frametype;
            switch (m_header.codec_id) {
                case 78:
                    // After a failed decode, frames are skipped until the next I-frame.
                    if (isDecodeFail && frametype != 1) {
                        break;
                    }
                    isDecodeFail = false;

                    nFrameSize = 0;
                    ret = -1;
                    nFrameSize = m_header.media_length;
                    if (nFrameSize > 0) {
                        try {
                            // On an I-frame the SPS gives the width and height. If it cannot be
                            // parsed or reports no size, 1920x1080 is assumed for the output
                            // buffer.
                            if (frametype == 1) {
                                int Ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize,
                                        nsps_buf_offset, sps_len, codecType, 78);
                                if (Ret >= 0) {
                                    Arrays.fill(dataSize, 0);
                                    HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(pAVData, sps_len, dataSize, nsps_buf_offset);
                                    m_width = dataSize[0];
                                    m_height = dataSize[1];
                                }
                                if (m_lLastFrameTime == 0) {
                                    m_beginTick = System.currentTimeMillis();
                                }

                                if (m_width <= 0 || m_height <= 0) {
                                    m_width = 1920;
                                    m_height = 1080;
                                }
                            }

                            if (m_width > 0 && m_height > 0) {
                                // The output buffer holds a 4:2:0 YUV frame of width*height*3/2
                                // bytes, e.g. 1920*1080*3/2 = 3110400, and is reallocated only
                                // when that size changes.
                                out_datasSize = m_width * m_height * 3 / 2;
                                if (out_datas.length != out_datasSize) {
                                    out_datas = new byte[out_datasSize];
                                }

                                ret = FfmpegIF.DecodingNewYUVWithStringChannel(m_stringLocation, out_datas, out_datasSize, pAVData, nFrameSize, arrDataSize);
                                // A result of 0 or less counts as a failure. From the fifth
                                // consecutive failure on, each further failure releases the FFmpeg
                                // decoder of this slot and reinitializes it with fixed arguments,
                                // storing the result in m_nInitH264DecoderMore. A success resets
                                // the count.
                                if (ret <= 0) {
                                    nFrameSize = 0;
                                    isDecodeFail = true;
                                    decodeCount++;
                                    if (decodeCount >= 5) {
                                        FfmpegIF.DecodeReleaseWithStringChannel(m_stringLocation);
                                        ConstantsCore.m_nInitH264DecoderMore[m_location] = FfmpegIF.DecodeInitWithStringChannel(m_stringLocation, 640, 360, 28);
                                    }
                                    break;
                                } else {
                                    decodeCount = 0;
                                }

                                // The size reported by the decoder replaces the parsed size for
                                // the following frames.
                                if (m_width != arrDataSize[0] || m_height != arrDataSize[1]) {
                                    m_width = arrDataSize[0];
                                    m_height = arrDataSize[1];
                                }

                                // The target gap is the timestamp difference from the previously
                                // decoded frame. It becomes 40 ms for the first frame or when the
                                // difference is not positive or exceeds one second. A jump in
                                // frame number sets it to 0 and clears the debt. nTimeUsed is the
                                // time since the previous frame finished, minus the sleep already
                                // taken.
                                m_endTick = System.currentTimeMillis();
                                if (m_lLastFrameTime != 0) {
                                    m_nSleepTime = (int) (CurrentFramenTime - m_lLastFrameTime);
                                    if (m_nSleepTime <= 0) {
                                        m_nSleepTime = 40;
                                    }
                                }
                                if (m_lLastFrameTime == 0 || m_nSleepTime > 1000) {
                                    m_nSleepTime = 40;
                                }
                                if (m_header.frameno != (m_nLastFrameNo + 1)) {
                                    m_nSleepTime = 0;
                                    m_nRemainTime = 0;
                                }
                                m_nLastFrameNo = m_header.frameno;
                                m_lLastFrameTime = CurrentFramenTime;

                                nTimeUsed = (int) (m_endTick - m_beginTick - m_nReSleepTime);
                                if (nTimeUsed > 1000) {
                                    nTimeUsed = 40;
                                }
                                m_beginTick = System.currentTimeMillis();

                                // Live: the thread sleeps off the difference only while three or
                                // fewer frames are queued, carrying any overrun as m_nRemainTime;
                                // with a longer queue it runs without sleeping to catch up.
                                // Playback always paces and drops a debt above one second.
                                // Example: gap 40, used 15 and no debt give a 25 ms sleep. If 50
                                // were used instead, a debt of 10 remains, so a next gap of 40
                                // with 15 used sleeps 15.
                                if (!m_isPlaybackFlag) {
                                    if (m_fifoVideo.getSize() <= 3) {
                                        if (m_nSleepTime > (nTimeUsed + m_nRemainTime)) {
                                            m_nReSleepTime = m_nSleepTime - nTimeUsed - m_nRemainTime;
                                            Thread.sleep(m_nReSleepTime);
                                            m_nRemainTime = 0;
                                        } else {
                                            m_nRemainTime = nTimeUsed + m_nRemainTime - m_nSleepTime;
                                            m_nReSleepTime = 0;
                                        }
                                    } else {
                                        m_nRemainTime = 0;
                                        m_nReSleepTime = 0;
                                    }
                                } else {
                                    if (m_nSleepTime > nTimeUsed + m_nRemainTime) {
                                        m_nReSleepTime = m_nSleepTime - nTimeUsed - m_nRemainTime;
                                        Thread.sleep(m_nReSleepTime);
                                        m_nRemainTime = 0;
                                    } else {
                                        m_nRemainTime = nTimeUsed + m_nRemainTime - m_nSleepTime;
                                        m_nReSleepTime = 0;
                                        if (m_nRemainTime > 1000) {
                                            m_nRemainTime = 0;
                                        }
                                    }
                                }
                                // tv_sec is passed in the in_iMsec position, with fps and position
                                // as zero.
                                updateAllData(did, channel, pAVData, nFrameSize, frametype, m_width, m_height, fps, 78, tv_sec, position, codeRate, out_datas);
                            }
                        } catch (Exception e) {
                            logError(e.toString(), e);
                        }
                    }
                    break;
                case 80:
                    // H.265: until the slot has a decoder, only I-frames pass, because the decoder
                    // is created from an I-frame's SPS.
                    if (ConstantsCore.m_nInitH265DecoderMore[m_location] == -1 && frametype != 1) {
                        logError("clear not I frame data key=" + key + ",framteType=" + frametype);
                        break;
                    }
                    if (isDecodeFail && frametype != 1) {
                        break;
                    }
                    isDecodeFail = false;

                    // On an I-frame, the SPS size creates the slot's decoder, or recreates it when
                    // the size differs from the current one. The slot's entry in
                    // m_nInitH265DecoderMore is shared with FIFODecodeLocalPlayBack, which uses
                    // slot 0.
                    if (frametype == 1) {
                        HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, nsps_buf_offset, sps_len, codecType, 80);
                        Arrays.fill(dataSize, 0);
                        HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(pAVData, sps_len, dataSize, nsps_buf_offset);

                        if (ConstantsCore.m_nInitH265DecoderMore[m_location] == -1) {
                            ConstantsCore.m_nInitH265DecoderMore[m_location] = HWH265_APIs.createWithChannel(m_location, dataSize[0], dataSize[1]);
                            m_width = dataSize[0];
                            m_height = dataSize[1];
                        } else if (dataSize[0] != m_width || dataSize[1] != m_height) {
                            HWH265_APIs.delete(m_location);
                            ConstantsCore.m_nInitH265DecoderMore[m_location] = -1;
                            ConstantsCore.m_nInitH265DecoderMore[m_location] = HWH265_APIs.createWithChannel(m_location, dataSize[0], dataSize[1]);
                            m_width = dataSize[0];
                            m_height = dataSize[1];
                        }

                        if (m_lLastFrameTime == 0) {
                            m_beginTick = System.currentTimeMillis();
                        }
                    }

                    int nFrameSizeH265 = m_header.media_length;
                    // The body runs at most once, since nFrameSizeH265 is set to 0 at its end. A
                    // break leaves the frame undelivered when decoding fails or the output size
                    // differs from the current one.
                    while (nFrameSizeH265 > 0 && m_width > 0 && m_height > 0) {
                        try {
                            out_datasSize = m_width * m_height * 3 / 2;
                            if (out_datas.length != out_datasSize) {
                                out_datas = new byte[out_datasSize];
                            }

                            int retH265 = HWH265_APIs.decodeAU(m_location, pAVData, nFrameSizeH265, out_datas, out_datasSize, arrDataSize);
                            if (retH265 <= 0) {
                                logError("retH265 no decode data");
                                isDecodeFail = true;
                                break;
                            }

                            if (m_width != arrDataSize[0] || m_height != arrDataSize[1]) {
                                logError("retH265 yuv width or height is chang");
                                break;
                            }

                            // The pacing from here on matches the H.264 branch.
                            m_endTick = System.currentTimeMillis();
                            if (m_lLastFrameTime != 0) {
                                m_nSleepTime = (int) (CurrentFramenTime - m_lLastFrameTime);
                                if (m_nSleepTime <= 0) {
                                    m_nSleepTime = 40;
                                }
                            }
                            if (m_lLastFrameTime == 0 || m_nSleepTime > 1000) {
                                m_nSleepTime = 40;
                            }
                            if (m_header.frameno != (m_nLastFrameNo + 1)) {
                                m_nSleepTime = 0;
                                m_nRemainTime = 0;
                            }
                            m_nLastFrameNo = m_header.frameno;
                            m_lLastFrameTime = CurrentFramenTime;

                            nTimeUsed = (int) (m_endTick - m_beginTick - m_nReSleepTime);
                            if (nTimeUsed > 1000) {
                                nTimeUsed = 40;
                            }
                            m_beginTick = System.currentTimeMillis();

                            if (!m_isPlaybackFlag) {
                                if (m_fifoVideo.getSize() <= 3) {
                                    if (m_nSleepTime > (nTimeUsed + m_nRemainTime)) {
                                        m_nReSleepTime = m_nSleepTime - nTimeUsed - m_nRemainTime;
                                        Thread.sleep(m_nReSleepTime);
                                        m_nRemainTime = 0;
                                    } else {
                                        m_nRemainTime = nTimeUsed + m_nRemainTime - m_nSleepTime;
                                        m_nReSleepTime = 0;
                                    }
                                } else {
                                    m_nRemainTime = 0;
                                    m_nReSleepTime = 0;
                                }
                            } else {
                                if (m_nSleepTime > (nTimeUsed + m_nRemainTime)) {
                                    m_nReSleepTime = m_nSleepTime - nTimeUsed - m_nRemainTime;
                                    Thread.sleep(m_nReSleepTime);
                                    m_nRemainTime = 0;
                                } else {
                                    m_nRemainTime = nTimeUsed + m_nRemainTime - m_nSleepTime;
                                    m_nReSleepTime = 0;
                                    if (m_nRemainTime > 1000) {
                                        m_nRemainTime = 0;
                                    }
                                }
                            }

                            updateAllData(did, channel, pAVData, nFrameSizeH265, frametype, m_width, m_height, fps, 80, tv_sec, position, codeRate, out_datas);
                        } catch (Exception e) {
                            logError(e.toString(), e);
                        }

                        nFrameSizeH265 = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        int nTimeUsed;
        /**
         * Sends the frame to each listener whose key equals this decoder's key or a catch-all key,
         * calling the raw-frame, timing and YUV callbacks in that order. An exception from one
         * listener is logged and skips the rest.
         */
        public void updateAllData(String did, int channel, byte[] datas, int nAVDataSize, int iAVFlag, int bmpWidth, int bmpHeight, int fps, int codec_id, int in_iMsec, byte cPositionId, int codeRate, byte[] yuvDatas) {
            try {
                entrySet = avListeners.entrySet();
                for (Map.Entry<String, IAVListener> entry : entrySet) {
                    avListeners_keys = entry.getKey();

                    if (!avListeners_keys.equals(key) && !avListeners_keys.equals(m_default_one) && !avListeners_keys.equals(m_default_two)) {
                        continue;
                    }
                    listener = entry.getValue();
                    listener.updateMoreDataAVInfo(did, channel, datas, nAVDataSize, iAVFlag, bmpWidth, bmpHeight,
                            fps, codec_id);
                    listener.updateMoreDataAVInfoDate(did, channel, in_iMsec, cPositionId, codeRate);
                    listener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight);
                }
            } catch (Exception e) {
                logError(e.getMessage(), e);
            }
        }
    }

    /**
     * Session record for one device: its ID, its PPCS handle (-1 when none), its session
     * descriptor, its listeners keyed "did_channel" and its receive thread.
     */
    public class P2PVO implements Serializable {
        private static final long serialVersionUID = -4742548729710406686L;
        public String did;
        public int handleSession = -1;
        public st_PPCS_Session ppcsSession;
        public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<String, IAVListener>();
        /**
         * Serves both as the guard against a second receive thread and as that thread's loop
         * condition.
         */
        public boolean isLoadThread = false;
        public Thread receiveThread = null;

        /**
         * Used by reconnectDev: drops the session and stops the receiver but keeps the listeners.
         */
        public void clearData(){
            handleSession = -1;
            ppcsSession = null;
            isLoadThread = false;
        }

        /**
         * Used by disconnectDev: like clearData, but also removes all listeners.
         */
        public void clear() {
            handleSession = -1;
            ppcsSession = null;
            avListeners.clear();
            isLoadThread = false;
        }

        @Override
        public String toString() {
            return "P2PVO [did=" + did + ", handleSession=" + handleSession
                + ", ppcsSession=" + ppcsSession + ", avListeners="
                + avListeners + "]";
        }

        @Override
        public boolean equals(Object aobj) {
            if (this.did == null || aobj == null) {
                return false;
            }

            P2PVO tmp = (P2PVO) aobj;
            if (this.did.equals(tmp.did)) {
                return true;
            }
            return false;
        }
    }

    /* 跳转至某个时间点 */
    private int m_localSeekTime = -1;
    /**
     * While this is true, the local-file reader empties both playback queues and waits, so nothing
     * plays until it is cleared; m_localSeekTime holds a target second, with -1 meaning none.
     */
    private boolean isLocalSeek = false;
    ThreadReadLocalStream threadReadLocalStream = null;
    /**
     * Listeners for local file playback, separate from the per-device maps; keys are "did_channel"
     * and are matched by substring.
     */
    private ConcurrentHashMap<String,IAVListener> m_avListeners = new ConcurrentHashMap<String, IAVListener>();
    /**
     * Audio nodes read from the file; they are queued only while local audio is on and are played
     * by ThreadLocalPlayAudio.
     */
    private FIFOLocalPlay m_localFifoAudio = new FIFOLocalPlay();
    private boolean isStopLocalPlayBack = false; //回放结束标记
    private boolean isPauseLocalPlayBack = false; //回放暂停标记
    private boolean m_loaclPlayAudio = false;//是否打开关闭声音

    /**
     * Recording request fields, set by startRecord and read by the ThreadReadStream of the
     * recording device.
     */
    public String recordDid,recordFileName;
    public int recordChannel; // 录像的通道号
    /**
     * Set by startRecord; isRecordPrepare marks that the file has been opened, and isStopRecording
     * carries a pending stop.
     */
    public boolean isRecording = false;
    public boolean isRecordPrepare = false;
    public boolean isStopRecording = false;
    /**
     * 开始录像
     */
    public void startRecord(String recordDid,int recordChannel,String recordFileName) {
        // Only records the request. The reader thread of recordDid opens the file on that device's
        // next frame, so nothing is written while no stream of that device is running.
        this.recordDid = recordDid;
        this.recordChannel = recordChannel;
        this.recordFileName = recordFileName;
        isRecording = true;
    }

    /**
     * 停止录像
     */
    public void stopRecord() {
        // The reader closes the file on the next frame of the recording device that it handles.
        isStopRecording = true;
    }

    /**注册回调监听*/
    public void regAVListenerPlayBack(String m_did, int channel, IAVListener listener) {
        // Same replacement rule as regAVListener, but on the local playback map and without
        // needing a device record.
        final String m_key = m_did + "_" + channel;
        if(!m_avListeners.containsKey(m_key)){
            m_avListeners.put(m_key, listener);
        }else if(!m_avListeners.containsValue(listener)){
            m_avListeners.put(m_key, listener);
        }
    }

    /**反注册回调监听*/
    public void unregAVListenerPlayBack(String m_did, int channel, IAVListener listener) {
        final String m_key = m_did + "_" + channel;
        // Same removal rule as unregAVListener, applied to the local playback map.
        if(m_avListeners.containsKey(m_key) && m_avListeners.containsValue(listener)){
            m_avListeners.remove(m_key);
        }
    }

    /*启动播放线程*/
    public void startLocalPalyBack(String did, String filenName){
        // Ignored while a local playback thread exists; ThreadReadLocalStream.close() clears the
        // reference and so allows the next start. Flags are reset and leftover audio is dropped
        // first, so audio starts off and no seek is pending.
        if(threadReadLocalStream==null){
            isStopLocalPlayBack = false;
            isPauseLocalPlayBack = false;
            m_loaclPlayAudio = false;
            m_localSeekTime = -1;
            isLocalSeek = false;
            m_localFifoAudio.removeAll();
            threadReadLocalStream = new ThreadReadLocalStream(did,filenName);
            threadReadLocalStream.start();
        }
    }

    /*结束播放线程*/
    public void stopLocalPalyBack() {
        // The reader checks this before each frame and while waiting for the decoder to drain.
        isStopLocalPlayBack = true;
    }

    /* 是否在播放状态  0：播放未启动，1：播放状态， 2：播放暂停*/
    public int isLocalPlaying(){
        // threadReadLocalStream stays set until the reader calls close(), which on a normal end
        // happens only after the decoder queue has drained.
        if(threadReadLocalStream==null){
            return 0;
        }
        if(threadReadLocalStream!=null && !isPauseLocalPlayBack){
            return 1;
        }
        return 2;
    }

    /* 本地数据播放 暂停/开始*/
    public void setLocalpause(boolean isPause){
        // The decoder holds its frames while paused; the reader keeps filling until more than 10
        // are queued and then waits.
        isPauseLocalPlayBack = isPause;
    }


    /*打开或关闭声音*/
    public void setLocalPlayAudio(boolean loaclPlayAudio) {
        // Turning audio off also drops queued audio, and from then on the reader queues only
        // video.
        m_loaclPlayAudio = loaclPlayAudio;
        if(!m_loaclPlayAudio){
            m_localFifoAudio.removeAll();
        }
    }

    /**
     * 获取本地文件总时长
     */
    public int getLocalPlayTotolTime(String filenName){
        // Scans a recorded file: after the first 19 bytes, frames follow as
        // Protocol_APIs.HEAD_SIZE-byte headers plus payloads, and the payloads are skipped. The
        // result is the tv_sec of the last header read minus that of the first I-frame, e.g. 160 -
        // 100 = 60. A negative payload length ends the scan, and -1 is returned if an exception
        // occurs.
        FileInputStream fileInputStream = null;
        FileChannel fc = null;
        int total_time=-1;
        try {
            fileInputStream = new FileInputStream(filenName);
            fc = fileInputStream.getChannel();
            long m_fileSize = fc.size();
            long readLength=19;
            fileInputStream.skip(19);
            byte[] frameHead = new byte[Protocol_APIs.HEAD_SIZE];
            RealMediaHeader m_realHeader = new RealMediaHeader();
            int first_sec=0;
            while(readLength<m_fileSize){
                fileInputStream.read(frameHead);
                RealMediaHeader header = Protocol_APIs.getLocalPlayHead(frameHead);
                if(header.media_length < 0){
                    break;
                }
                m_realHeader = header;
                fileInputStream.skip(m_realHeader.media_length);
                readLength+= Protocol_APIs.HEAD_SIZE+m_realHeader.media_length;
                // first_sec of 0 means no I-frame has been found yet.
                if(first_sec==0&&m_realHeader.frametype==1){
                    first_sec=m_realHeader.getTv_sec();
                }
            }
            total_time=m_realHeader.getTv_sec()-first_sec;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return total_time;
    }
    /* 跳转至某个时间点 */
    public void localPlaySeekToTime(int time){
        // time must equal a frame header's tv_sec exactly. The reader rescans from the start for
        // the first frame with that value and ends playback if there is none.
        if(threadReadLocalStream == null){
            Log.e("test_position","没有开始回放");
        }else{
            m_localSeekTime = time;
        }
    }

    /*暂停或者继续快进*/
    public void setlocalPlaySeek(boolean isLocalSeek){
        // While set, the reader discards queued frames and waits; see isLocalSeek.
        if(threadReadLocalStream == null){
            Log.e("setlocalPlaySeek","没有开始回放");
        }else{
            this.isLocalSeek = isLocalSeek;
        }
    }


    /**
     * Plays local playback audio from m_localFifoAudio on its own AudioTrack, opened at 8 kHz mono
     * 16-bit on the first node. When close() ends the loop, the queue is emptied and the track
     * released. The constants mean the same as in ThreadPlayAudio.
     */
    class ThreadLocalPlayAudio extends Thread {
        public static final int MAX_AUDIOBUF               = 5*1024;
        public static final int ADPCM_ENCODE_BYTE_SIZE     = 320;
        public static final int ADPCM_DECODE_BYTE_SIZE     = 640;
        private AudioTrack m_localAudioTrack = null;
        private boolean m_localbInitAudio = false;
        private boolean isRunning = true;
        byte[] pRaw = new byte[MAX_AUDIOBUF];
        byte[] bufTmp = new byte[ADPCM_DECODE_BYTE_SIZE];
        LocalAudioNode localAudioNode;
        public void run() {
            while (true) {
                if(!isRunning)
                    break;
                try {
                    if(m_localFifoAudio.isEmpty()){
                        Thread.sleep(20);
                        continue;
                    }
                    localAudioNode =  m_localFifoAudio.removeHead();
                    if(localAudioNode == null){
                        continue;
                    }
                    if(!m_localbInitAudio){
                        initLocalAudioDev(8000, 0, 1);
                    }
                    doAudioPlayer(localAudioNode.codeId,localAudioNode.audioData, localAudioNode.nAudioDataSize);
                }catch(Exception e){
                    logError(e.getMessage(), e);
                }
            }
            m_localFifoAudio.removeAll();
            deinitLocalAudioDev();
        }

        public void close(){
            isRunning = false;
        }

        private int nSize;
        private int size;
        /**
         * Unlike the live version, any payload over 320 bytes is split into 348-byte units keeping
         * the first 320 bytes of each, whatever the playback mode, so 696 bytes give 640.
         */
        private byte[] handlerLocalAudioData(byte[] in_datas, int nAudioDataSize){
            byte[] out_datas = in_datas;
                if(nAudioDataSize > ADPCM_ENCODE_BYTE_SIZE){
                    outList.clear();
                    rlength = 0;
                    while(rlength < nAudioDataSize){
                        byte[] outs = new byte[ADPCM_ENCODE_BYTE_SIZE];
                        System.arraycopy(in_datas, rlength, outs, 0, ADPCM_ENCODE_BYTE_SIZE);
                        outList.add(outs);
                        rlength += 28+ADPCM_ENCODE_BYTE_SIZE;
                    }
                    size = outList.size();
                    out_datas = new byte[size*ADPCM_ENCODE_BYTE_SIZE];
                    int i =0;
                    for(byte[] bs1 : outList){
                        System.arraycopy(bs1, 0, out_datas, i*ADPCM_ENCODE_BYTE_SIZE, ADPCM_ENCODE_BYTE_SIZE);
                        i++;
                    }
                }
            return out_datas;
        }

        private int[] pOutLen = new int[1];
        /**
         * Decodes the same way as ThreadPlayAudio.doAudioPlayer, but writes to m_localAudioTrack.
         */
        private void doAudioPlayer(int codeId, byte[] audioData, int nAudioDataSize){
            switch(codeId){
                case 0x89:
                case 0x8A:
                    //音频数据处理
                    audioData = handlerLocalAudioData(audioData, nAudioDataSize);
                    int nAudioSize = audioData.length;
                    nSize = 0;
                    Arrays.fill(pOutLen, 0);
                    size = nAudioSize/ADPCM_ENCODE_BYTE_SIZE;
                    for(int j=0; j<size; j++){
                        System.arraycopy(audioData, j*ADPCM_ENCODE_BYTE_SIZE, audioData, 0, ADPCM_ENCODE_BYTE_SIZE);
                        if(codeId==0x8A){
                            AdpcmCodec.G711A_AudioDecode(bufTmp, pOutLen, audioData, ADPCM_ENCODE_BYTE_SIZE);
                        }else if(codeId==0x89){
                            AdpcmCodec.G711U_AudioDecode(bufTmp, pOutLen, audioData, ADPCM_ENCODE_BYTE_SIZE);
                        }
                        System.arraycopy(bufTmp, 0, pRaw, nSize, ADPCM_DECODE_BYTE_SIZE);
                        nSize += ADPCM_DECODE_BYTE_SIZE;
                    }
                    m_localAudioTrack.write(pRaw, 0, nSize);
                    break;
                default:
                    break;
            }
        }

        private int rlength = 0;
        ArrayList<byte[]> outList = new ArrayList<byte[]>();
        /**
         * Same parameter rules as initAudioDev, but for this thread's own track, so local playback
         * does not depend on the live track.
         */
        public synchronized boolean initLocalAudioDev(int sampleRateInHz, int channel, int dataBit) {
            if (m_localbInitAudio) {
                return false;
            }
            int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            if (channel == 1) {
                channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            }
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            if (dataBit != 1) {
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
            }

            int mMinBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            if (mMinBufSize == AudioTrack.ERROR || mMinBufSize == AudioTrack.ERROR_BAD_VALUE) {
                return false;
            } else {
                try {
                    m_localAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        sampleRateInHz,
                        channelConfig,
                        audioFormat,
                        mMinBufSize,
                        AudioTrack.MODE_STREAM);
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                    return false;
                }
            }
            m_localAudioTrack.play();
            m_localbInitAudio = true;
            return m_localbInitAudio;
        }

        public synchronized void deinitLocalAudioDev() {
            if (m_localbInitAudio) {
                if (m_localAudioTrack != null) {
                    m_localAudioTrack.stop();
                    m_localAudioTrack.release();
                    m_localAudioTrack = null;
                }
                m_localbInitAudio = false;
            }
        }
    }

    /**
     * Reads a recorded file frame by frame into the local decoder and audio queue, handling stop,
     * seek-hold and seek-to-time requests between frames. readLength is the byte offset reached in
     * the file.
     */
    class ThreadReadLocalStream extends Thread {
        private ThreadLocalPlayAudio m_threadLocalPlayAudio;
        private FileInputStream fileInputStream;
        private String did,filenName;
        private long readLength;
        private byte[] frameHead = new byte[Protocol_APIs.HEAD_SIZE];
        private byte[] frameBody = new byte[MAX_SIZE_BUF];
        private FIFODecodeLocalPlayBack decode;

        public ThreadReadLocalStream(String did,String filenName){
            this.did =  did;
            this.filenName = filenName;
        }
        /**
         * Skips the first 19 bytes, then starts a decoder for key "did_0" on slot 0 with a
         * 20-frame queue, together with the audio thread. It reads frames until the offset reaches
         * the file size, waiting while more than 10 frames are queued. After the last frame it
         * waits for the decoder to drain, then close() ends both helper threads.
         */
        public void run() {
            FileChannel fc = null;
            try {
                fileInputStream = new FileInputStream(filenName);
                fileInputStream.skip(19);
                readLength+=19;
                fc = fileInputStream.getChannel();
                long m_size = fc.size();
                String key = did+"_0";
                decode = new FIFODecodeLocalPlayBack(key,did,0,20);
                decode.start();
                //音频处理
                m_threadLocalPlayAudio = new ThreadLocalPlayAudio();
                m_threadLocalPlayAudio.start();
                while(readLength<m_size){
                    if(isStopLocalPlayBack){
                        // The streams closed here are closed again in finally, which has no effect
                        // on a stream already closed, as Closeable specifies.
                        if (fc != null){
                            fc.close();
                        }
                        if (fileInputStream != null){
                            fileInputStream.close();
                        }
                        close();
                        return;
                    }
                    // While a seek is held, queued video and audio are discarded every 20 ms, so
                    // frames read before the seek never play.
                    while(isLocalSeek){
                        if(decode.m_fifoVideo.getSize()>0){
                            decode.m_fifoVideo.removeAll();
                            m_localFifoAudio.removeAll();
                        }
                        Thread.sleep(20);
                    }
                    if(m_localSeekTime != -1){
                        // A negative skip moves FileInputStream backward, so skip(-readLength +
                        // 19) returns to offset 19, the first frame. The scan then passes over
                        // frames until one whose tv_sec equals the target, queues it, sets the
                        // offset past it, and clears the decoder's last frame time so pacing
                        // starts afresh.
                        fileInputStream.skip(-readLength+19);
                        int m_readLength = 19;
                        while(m_readLength<m_size){
                            fileInputStream.read(frameHead);
                            RealMediaHeader m_realHeader = Protocol_APIs.getLocalPlayHead(frameHead);
                            // An invalid length during the scan ends playback.
                            if(m_realHeader.media_length < 0 || m_realHeader.media_length > frameBody.length){
                                m_localSeekTime = -1;
                                close();
                                return;
                            }
                            if(m_realHeader.tv_sec!=m_localSeekTime){
                                fileInputStream.skip(m_realHeader.media_length);
                                m_readLength+=Protocol_APIs.HEAD_SIZE+m_realHeader.media_length;
                                continue;
                            }
                            fileInputStream.read(frameBody,0,m_realHeader.media_length);
                            m_readLength+=Protocol_APIs.HEAD_SIZE+m_realHeader.media_length;
                            if(m_loaclPlayAudio){
                                if(m_realHeader.frametype==1 || m_realHeader.frametype == 2){
                                    decode.m_fifoVideo.addLast(new VideoNodeByLocalPlayBack(m_realHeader,frameBody,m_realHeader.media_length));
                                }else if(m_realHeader.frametype==8){
                                    m_localFifoAudio.addLast(new LocalAudioNode(frameBody,m_realHeader.media_length,137));
                                }
                            }else {
                                if(m_realHeader.frametype==1 || m_realHeader.frametype == 2){
                                    decode.m_fifoVideo.addLast(new VideoNodeByLocalPlayBack(m_realHeader,frameBody,m_realHeader.media_length));
                                }
                            }
                            readLength = m_readLength;
                            m_localSeekTime = -1;
                            decode.m_lLastFrameTime = 0;
                            break;
                        }
                        // 未找到目标时间点则结束回放
                        if(m_localSeekTime != -1){
                            m_localSeekTime = -1;
                            close();
                            return;
                        }
                    }
                    // Back-pressure: the decoder queue holds 20 frames, and waiting while more
                    // than 10 are queued leaves room and keeps reading at playback pace.
                    while(decode.m_fifoVideo.getSize()>10){
                        Thread.sleep(20);
                    }
                    fileInputStream.read(frameHead);
                    RealMediaHeader m_realHeader = Protocol_APIs.getLocalPlayHead(frameHead);
                    // A negative length, or one larger than frameBody, ends playback instead of
                    // reading into the body buffer.
                    if(m_realHeader.media_length < 0 || m_realHeader.media_length > frameBody.length){
                        close();
                        return;
                    }
                    fileInputStream.read(frameBody,0,m_realHeader.media_length);
                    readLength+=Protocol_APIs.HEAD_SIZE+m_realHeader.media_length;
                    // Frame types 1 and 2 are video. Type 8 is audio, queued only while audio is
                    // on, with codec 137; 137 is 0x89, so ThreadLocalPlayAudio decodes it as
                    // μ-law.
                    if(m_loaclPlayAudio){
                        if(m_realHeader.frametype==1 || m_realHeader.frametype == 2){
                            decode.m_fifoVideo.addLast(new VideoNodeByLocalPlayBack(m_realHeader,frameBody,m_realHeader.media_length));
                        }else if(m_realHeader.frametype==8){
                            m_localFifoAudio.addLast(new LocalAudioNode(frameBody,m_realHeader.media_length,137));
                        }
                    }else {
                        if(m_realHeader.frametype==1 || m_realHeader.frametype == 2){
                            decode.m_fifoVideo.addLast(new VideoNodeByLocalPlayBack(m_realHeader,frameBody,m_realHeader.media_length));
                        }
                    }
                }
                // At end of file, waits for the decoder to empty its queue unless a stop arrives
                // first; that path also clears the stop flag.
                while(decode.m_fifoVideo.getSize()>0){
                    if(isStopLocalPlayBack){
                        close();
                        isStopLocalPlayBack = false;
                        return;
                    }
                    Thread.sleep(20);
                }
                close();
            }
            catch (Exception e) {
                e.printStackTrace();
                close();
            }finally {
                if (fc != null){
                    try {
                        fc.close();
                        Log.e("ThreadReadLocalStream", " fc is close ");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileInputStream != null){
                    try {
                        fileInputStream.close();
                        Log.e("ThreadReadLocalStream", " fileInputStream is close ");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        /**
         * Stops the decoder and audio thread and clears threadReadLocalStream, so isLocalPlaying
         * returns 0 and startLocalPalyBack can start again.
         */
        public void close(){
            if(decode!=null){
                decode.close();
            }
            if(m_threadLocalPlayAudio!=null){
                m_threadLocalPlayAudio.close();
            }
            threadReadLocalStream = null;
            decode = null;
            m_threadLocalPlayAudio = null;
        }
    }

    /**
     * Decodes and paces local file frames the same way as FIFODecode, but on slot 0, with the
     * local listener map, and honouring isPauseLocalPlayBack instead of device flow control. On
     * exit it releases the H.265 decoder and calls
     * DevicesManage.mSettingListener.retLocalPlaybackFinish.
     */
    class FIFODecodeLocalPlayBack extends Thread {
        private String key;
        private String avListeners_keys;
        private VideoNodeByLocalPlayBack videoNode;

        private FIFOVideoByLocalPlayBack m_fifoVideo;

        private IAVListener listener;
        private Set<Map.Entry<String, IAVListener>> entrySet;
        private int channel;
        private String did;
        private String m_stringLocation;
        private String m_default_one;
        private String m_default_two;
        private int m_location;
        private int frametype;
        /**
         * Taken from the header's first reserved byte and passed to listeners.
         */
        private int position;
        private int tv_sec;
        private int tv_msec;

        private int nFrameSize;

        public FIFODecodeLocalPlayBack(String key, String did, int channel,int maxFrame) {
            m_fifoVideo = new FIFOVideoByLocalPlayBack(maxFrame);
            this.key = key;
            this.did = did;
            this.channel = channel;
            m_location = 0;
            m_stringLocation = String.valueOf(m_location);
            m_default_one = did + "_10000";
            m_default_two = did + "_10001";
            open();
        }

        boolean isRunning = false;
        private int m_width = 0;
        private int m_height = 0;
        private boolean isFirstLoad = true;
        private boolean isNotDecode = true;
        private int[] arrDataSize = new int[4];
        private byte[] out_datas = new byte[0];
        private int out_datasSize;
        private boolean isDecodeFail = false;
        private long m_beginTick = 0;
        private long m_endTick = 0;
        private int m_nReSleepTime = 0;
        private int m_nRemainTime = 0;
        private int m_nSleepTime = 0;
        /**
         * Public so the reader can reset it after a seek, which makes the next frame count as the
         * first one for pacing.
         */
        public long m_lLastFrameTime = 0;
        private int m_nLastFrameNo = 0;
        private int[] dataSize = new int[2];
        private int fps = 0;        //播放时无帧率显示
        /**
         * Stays 0, since no bitrate is measured here.
         */
        private int codeRate = 0;
        private long CurrentFramenTime = 0;
        private int  ret= -1;
        private Integer nsps_buf_offset = new Integer(0);
        private Integer sps_len = new Integer(0);
        private Integer codecType = new Integer(0);
        private int decodeCount=0; //解码失败计数器（达到5次则重新初始化h264解码器）

        public void run() {
            m_beginTick = System.currentTimeMillis();
            while (isRunning) {
                try {
                    if (m_fifoVideo.isEmpty()) {
                        Thread.sleep(20);
                        continue;
                    }
                    // While paused the queue is not drained, so the reader stops once more than 10
                    // frames are queued.
                    if(isPauseLocalPlayBack){
                        Thread.sleep(20);
                        continue;
                    }
                    if (isFirstLoad) {
                        if (isNotDecode) {
                            videoNode = m_fifoVideo.removeHead();
                            if (videoNode.m_header.frametype == 1) {
                                doVideoData(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                                isNotDecode = false;
                            }
                            continue;
                        }

                        if (m_fifoVideo.getSize() < 3) {
                            Thread.sleep(20);
                            continue;
                        }
                        isFirstLoad = false;
                    }
                    videoNode = m_fifoVideo.removeHead();
                    if(videoNode !=null){
                        doVideoData(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                    }
                } catch (Exception e) {
                    logError(e.getMessage(), e);
                }
            }
            ReleaseDecode();
            releaseResource();
            DevicesManage.mSettingListener.retLocalPlaybackFinish();
        }

        public void open() {
            isRunning = true;
        }

        public void close() {
            isRunning = false;
        }

        public void releaseResource() {
            m_fifoVideo.removeAll();
            m_fifoVideo = null;
            out_datas = null;
        }

        private void ReleaseDecode() {
            if (ConstantsCore.m_nInitH265DecoderMore[m_location] != -1) {
                int Ret = HWH265_APIs.delete(m_location);
                if (Ret == 0) {
                    ConstantsCore.m_nInitH265DecoderMore[m_location] = -1;
                    logError("销毁H265解码器：" + key + "  " + m_location);
                }
            }
        }

        /**
         * The frame time is always tv_msec / 1000 plus the seconds, i.e. tv_msec is read as
         * microseconds, as the recorder writes it. Pacing always follows the playback rule of
         * FIFODecode and drops a debt above one second.
         */
        private void doVideoData(RealMediaHeader m_header, byte[] pAVData, int nAVDataSize) throws Exception {
            position = m_header.getResevered()[0];
            tv_sec = m_header.getTv_sec();
            tv_msec = m_header.getTv_msec();
            CurrentFramenTime = tv_msec / 1000L + (tv_sec * 1000L);
            frametype = m_header.frametype;
            switch (m_header.codec_id) {
                case 78:
                    if (isDecodeFail && frametype != 1) {
                        break;
                    }
                    isDecodeFail = false;
                    nFrameSize = m_header.getMedia_length();
                    if (nFrameSize > 0) {
                        try {
                            if (frametype == 1) {
                                 int Ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize,
                                        nsps_buf_offset, sps_len, codecType, 78);
                                if (Ret >= 0) {
                                    Arrays.fill(dataSize, 0);
                                    HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(pAVData, sps_len, dataSize, nsps_buf_offset);
                                    m_width = dataSize[0];
                                    m_height = dataSize[1];
                                }
                                if (m_lLastFrameTime == 0) {
                                    m_beginTick = System.currentTimeMillis();
                                }
                                if (m_width <= 0 || m_height <= 0) {
                                    m_width = 1920;
                                    m_height = 1080;
                                }
                            }
                            if (m_width > 0 && m_height > 0) {
                                out_datasSize = m_width * m_height * 3 / 2;
                                if (out_datas.length != out_datasSize) {
                                    out_datas = new byte[out_datasSize];
                                }

                                ret = FfmpegIF.DecodingNewYUVWithStringChannel(m_stringLocation, out_datas, out_datasSize, pAVData, nFrameSize, arrDataSize);
                                if (ret <= 0) {
                                    nFrameSize = 0;
                                    isDecodeFail = true;
                                    decodeCount++;
                                    if(decodeCount >=5){
                                        FfmpegIF.DecodeReleaseWithStringChannel(m_stringLocation);
                                        ConstantsCore.m_nInitH264DecoderMore[m_location] = FfmpegIF.DecodeInitWithStringChannel(m_stringLocation, 640, 360, 28);
                                    }
                                    break;
                                }else{
                                    decodeCount = 0;
                                }

                                if (m_width != arrDataSize[0] || m_height != arrDataSize[1]) {
                                    m_width = arrDataSize[0];
                                    m_height = arrDataSize[1];
                                }
                                m_endTick = System.currentTimeMillis();
                                if (m_lLastFrameTime != 0) {
                                    m_nSleepTime = (int) (CurrentFramenTime - m_lLastFrameTime);
                                    if (m_nSleepTime <= 0) {
                                        m_nSleepTime = 40;
                                    }
                                }
                                if (m_lLastFrameTime == 0 || m_nSleepTime > 1000) {
                                    m_nSleepTime = 40;
                                }
                                if (m_header.getFrameno() != (m_nLastFrameNo + 1)) {
                                    m_nSleepTime = 0;
                                    m_nRemainTime = 0;
                                }
                                m_nLastFrameNo = m_header.getFrameno();
                                m_lLastFrameTime = CurrentFramenTime;

                                nTimeUsed = (int) (m_endTick - m_beginTick - m_nReSleepTime);
                                if (nTimeUsed > 1000) {
                                    nTimeUsed = 40;
                                }
                                m_beginTick = System.currentTimeMillis();
                                if (m_nSleepTime > (nTimeUsed + m_nRemainTime)) {
                                    m_nReSleepTime = m_nSleepTime - nTimeUsed - m_nRemainTime;
                                    Thread.sleep(m_nReSleepTime);
                                    m_nRemainTime = 0;
                                } else {
                                    m_nRemainTime = nTimeUsed + m_nRemainTime - m_nSleepTime;
                                    m_nReSleepTime = 0;
                                    if (m_nRemainTime > 1000) {
                                        m_nRemainTime = 0;
                                    }
                                }

                                updateAllData(did, channel, pAVData, nFrameSize, frametype, m_width, m_height, fps, 78, tv_sec, (byte) position, codeRate, out_datas);
                            }
                        } catch (Exception e) {
                            logError(e.toString(), e);
                        }
                    }
                    break;
                case 80:
                    if(ConstantsCore.m_nInitH265DecoderMore[m_location] == -1 && frametype != 1){
                        logError("clear not I frame data key="+key+",framteType="+frametype);
                        break;
                    }
                    if(isDecodeFail && frametype != 1){
                        break;
                    }
                    isDecodeFail = false;

                    if(frametype == 1){
                        HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, nsps_buf_offset, sps_len, codecType, 80);
                        Arrays.fill(dataSize, 0);
                        HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(pAVData, sps_len, dataSize, nsps_buf_offset);

                        if (ConstantsCore.m_nInitH265DecoderMore[m_location] == -1) {
                            ConstantsCore.m_nInitH265DecoderMore[m_location] = HWH265_APIs.createWithChannel(m_location, dataSize[0], dataSize[1]);
                            m_width = dataSize[0];
                            m_height = dataSize[1];
                        } else if (dataSize[0] != m_width || dataSize[1] != m_height) {
                            HWH265_APIs.delete(m_location);
                            ConstantsCore.m_nInitH265DecoderMore[m_location] = -1;
                            ConstantsCore.m_nInitH265DecoderMore[m_location] = HWH265_APIs.createWithChannel(m_location, dataSize[0], dataSize[1]);

                            m_width = dataSize[0];
                            m_height = dataSize[1];
                        }

                        if (m_lLastFrameTime == 0) {
                            m_beginTick = System.currentTimeMillis();
                        }
                    }

                    int nFrameSizeH265 = m_header.getMedia_length();
                    while (nFrameSizeH265 > 0 && m_width > 0 && m_height > 0) {
                        try {
                            out_datasSize = m_width * m_height * 3 / 2;
                            if (out_datas.length != out_datasSize) {
                                out_datas = new byte[out_datasSize];
                            }

                            int retH265 = HWH265_APIs.decodeAU(m_location, pAVData, nFrameSizeH265, out_datas, out_datasSize, arrDataSize);
                            if (retH265 <= 0) {
                                logError("no decode data");
                                isDecodeFail = true;
                                break;
                            }
                            // The size check runs only when the decoder reports a positive width.
                            if(arrDataSize[0]>0){
                                if (m_width != arrDataSize[0] || m_height != arrDataSize[1]) {
                                    logError("bmp width and height,change=" + arrDataSize[2]);
                                    break;
                                }
                            }

                            m_endTick = System.currentTimeMillis();
                            if (m_lLastFrameTime != 0) {
                                m_nSleepTime = (int) (CurrentFramenTime - m_lLastFrameTime);
                                if (m_nSleepTime <= 0) {
                                    m_nSleepTime = 40;
                                }
                            }
                            if (m_lLastFrameTime == 0 || m_nSleepTime > 1000) {
                                m_nSleepTime = 40;
                            }
                            if (m_header.getFrameno() != (m_nLastFrameNo + 1)) {
                                m_nSleepTime = 0;
                                m_nRemainTime = 0;
                            }
                            m_nLastFrameNo = m_header.getFrameno();
                            m_lLastFrameTime = CurrentFramenTime;

                            nTimeUsed = (int) (m_endTick - m_beginTick - m_nReSleepTime);
                            if (nTimeUsed > 1000) {
                                nTimeUsed = 40;
                            }
                            m_beginTick = System.currentTimeMillis();

                            if (m_nSleepTime > (nTimeUsed + m_nRemainTime)) {
                                m_nReSleepTime = m_nSleepTime - nTimeUsed - m_nRemainTime;
                                Thread.sleep(m_nReSleepTime);
                                m_nRemainTime = 0;
                            } else {
                                m_nRemainTime = nTimeUsed + m_nRemainTime - m_nSleepTime;
                                m_nReSleepTime = 0;
                                if (m_nRemainTime > 1000) {
                                    m_nRemainTime = 0;
                                }
                            }

                            updateAllData(did, channel, pAVData, nFrameSizeH265, frametype, m_width, m_height, fps, 80, tv_sec, (byte) position, codeRate, out_datas);
                        } catch (Exception e) {
                            logError(e.toString(), e);
                        }
                        nFrameSizeH265 = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        int nTimeUsed;
        /**
         * Keys are matched with contains: a listener key that includes this decoder's key or a
         * catch-all key gets the frame, so for decoder key "D_0" a listener on "AD_0" also
         * receives it. An exception from one listener is logged and skips the rest.
         */
        public void updateAllData(String did, int channel, byte[] datas, int nAVDataSize, int iAVFlag, int bmpWidth, int bmpHeight, int fps, int codec_id, int in_iMsec, byte cPositionId, int codeRate, byte[] yuvDatas) {
            try {
                entrySet = m_avListeners.entrySet();
                for (Map.Entry<String, IAVListener> entry : entrySet) {
                    avListeners_keys = entry.getKey();

                    if (!avListeners_keys.contains(key) && !avListeners_keys.contains(m_default_one) && !avListeners_keys.contains(m_default_two)) {
                        continue;
                    }
                    listener = entry.getValue();
                    listener.updateMoreDataAVInfo(did, channel, datas, nAVDataSize, iAVFlag, bmpWidth, bmpHeight,
                            fps, codec_id);
                    listener.updateMoreDataAVInfoDate(did, channel, in_iMsec, cPositionId, codeRate);
                    listener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight);
                }
            } catch (Exception e) {
                logError(e.getMessage(), e);
            }
        }
    }
}

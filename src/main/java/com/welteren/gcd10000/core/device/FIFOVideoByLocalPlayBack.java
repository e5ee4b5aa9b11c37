package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.VideoNodeByLocalPlayBack;

/** The video frames of a local recording waiting to be decoded. */
public class FIFOVideoByLocalPlayBack extends FIFOQueue<VideoNodeByLocalPlayBack> {

    public FIFOVideoByLocalPlayBack(int maxFrames) {
        super(maxFrames);
    }
}

package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.VideoNode;

/** The received video frames waiting to be decoded. */
public class FIFOVideo extends FIFOQueue<VideoNode> {

    public FIFOVideo(int maxFrames) {
        super(maxFrames);
    }
}

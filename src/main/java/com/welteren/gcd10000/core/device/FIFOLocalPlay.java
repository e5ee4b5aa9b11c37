package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.LocalAudioNode;

/** The audio frames of a local recording waiting to be played. */
public class FIFOLocalPlay extends FIFOQueue<LocalAudioNode> {

    public FIFOLocalPlay() {
        super(Integer.MAX_VALUE);
    }
}

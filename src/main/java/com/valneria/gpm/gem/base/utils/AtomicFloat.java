package com.valneria.gpm.gem.base.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A float that threads update atomically, held as its int bits.
 */
public class AtomicFloat {
    private final AtomicInteger bits;

    public AtomicFloat(float value) {
        bits = new AtomicInteger(Float.floatToIntBits(value));
    }

    public float get() {
        return Float.intBitsToFloat(bits.get());
    }

    public boolean compareAndSet(float expect, float update) {
        return bits.compareAndSet(Float.floatToIntBits(expect), Float.floatToIntBits(update));
    }
}

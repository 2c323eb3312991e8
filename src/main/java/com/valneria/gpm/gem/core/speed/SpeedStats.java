/*
 * Accumulates delays reported through onDelay under a write lock, with package-visible fields and
 * a readLock for readers. With timeout 1000, delays 200 and -1 give samples [200, 1000],
 * totalDelay 1200, validSamples [200] and validDelay 200.
 */
package com.valneria.gpm.gem.core.speed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class SpeedStats implements SpeedListener {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    final ReentrantReadWriteLock.ReadLock readLock = this.lock.readLock();
    final ReentrantReadWriteLock.WriteLock writeLock = this.lock.writeLock();

    /**
     * Both lists start as the shared immutable empty list and are replaced by an ArrayList on the
     * first add, detected by identity.
     */
    List<Short> samples = Collections.emptyList();
    List<Short> validSamples = Collections.emptyList();
    long totalDelay = 0;
    long validDelay = 0;
    private int timeoutMillis;

    SpeedStats(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void onDelay(short delay) {
        if (-1 == delay) delay = (short) this.timeoutMillis;
        Short delayObj = delay;
        try {
            this.writeLock.lock();
            if (this.samples == (List) Collections.emptyList()) {
                this.samples = new ArrayList<>();
            }
            this.samples.add(delayObj);
            this.totalDelay += delay;
            // Only delays under the timeout count as valid, so timeouts replaced by timeoutMillis
            // are left out.
            if (delay != -1 && delay < this.timeoutMillis) {
                if (this.validSamples == (List) Collections.emptyList()) {
                    this.validSamples = new ArrayList<>();
                }
                this.validSamples.add(delayObj);
                this.validDelay += delay;
            }
        } finally {
            this.writeLock.unlock();
        }
    }
}

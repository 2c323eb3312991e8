/*
 * Receives each delay produced by a SpeedMeasurer.
 */
package com.valneria.gpm.gem.core.speed;

interface SpeedListener {
    void onDelay(short delay);
}

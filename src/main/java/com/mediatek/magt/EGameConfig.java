/*
 * Declares an empty annotation type with no elements and default retention.
 */
package com.mediatek.magt;

public @interface EGameConfig {
}

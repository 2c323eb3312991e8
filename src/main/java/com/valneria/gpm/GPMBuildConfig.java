/*
 * Empty final class with no fields or methods.
 */
package com.valneria.gpm;

public final class GPMBuildConfig {
}

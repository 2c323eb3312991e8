package com.valneria.gpm;

public final class BuildConfig {
}

package com.valneria.gpm.apm;

public final class BuildConfig {
}

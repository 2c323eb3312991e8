package com.mediatek.networkpolicymanager.sdk;

public final class BuildConfig {
}

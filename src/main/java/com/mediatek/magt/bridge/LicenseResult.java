package com.mediatek.magt.bridge;

/** What LicenseUtil.findLicense found: loaded is set when the app's licence entry was found. */
public final class LicenseResult
{
    public boolean loaded = false;
}

package com.mediatek.magt;

/** A version as major.minor.patch; as a code, one byte each: major << 16 | minor << 8 | patch. */
public final class MAGTVersion
{
    public static final MAGTVersion SDKVersion = new MAGTVersion(1, 0, 0);

    public final int major;
    public final int minor;
    public final int patch;

    public MAGTVersion(int major, int minor, int patch)
    {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public static MAGTVersion FromCode(int code)
    {
        return new MAGTVersion((code >> 16) & 0xFF, (code >> 8) & 0xFF, code & 0xFF);
    }

    public String ToString()
    {
        return major + "." + minor + "." + patch;
    }
}

package com.mediatek.magtlicense;

/**
 * The key of a licence hub's key storage. The key material is not part of this tree, so no key is
 * made: every call fails, and a licence that needs the key is refused (-6).
 */
public final class LicenseKeyUtil
{
    public static byte[] computeKey(int hubId)
    {
        throw new IllegalStateException("no licence key for hub " + hubId);
    }

    private LicenseKeyUtil() {}
}

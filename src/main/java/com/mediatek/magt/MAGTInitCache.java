package com.mediatek.magt;

/**
 * The client's init record as MAGTInitProvider keeps it: a SystemInit, the record sent with the
 * service's init.
 */
public class MAGTInitCache extends SystemInit
{
    public MAGTInitCache() {}
}

package com.mediatek.magt;

/**
 * Converts records of the type codes it supports to and from flat int or long arrays. The
 * Export/Setup calls return the next free offset, or -1.
 */
public interface IDataExchange
{
    Object Alloc(int type, int count);

    int ExportData(Object data, int type, int[] out, int offset, int count);

    int SetupObject(Object data, int type, int[] in, int offset, int count);

    int ExportData64(Object data, int type, long[] out, int offset, int count);

    int SetupObject64(Object data, int type, long[] in, int offset, int count);

    int[] GetSupportTypes();
}

/*
 * Sends each record conversion to the codec registered for its type code, so callers can use one
 * IDataExchange for every record type. The constructor asks each codec in a fixed list for the
 * type codes it supports and files the codec under each of them. Every call then looks up the type
 * and passes its arguments on unchanged, so offsets and results come straight from that codec. A
 * type with no codec gets null from Alloc and -1 from the export and setup calls, the same -1 that
 * a codec returns on failure.
 */
package com.mediatek.magt;

import java.util.HashMap;

/**
 * The codecs by type code (1 to 11), each registered under the types it supports; the first codec
 * that names a type keeps it.
 */
public final class MAGTDataExchange implements IDataExchange
{
    /**
     * One shared table for callers; each new instance builds its own map in the same way.
     */
    public static final MAGTDataExchange Instance = new MAGTDataExchange();

    public final HashMap<Integer, IDataExchange> codecs = new HashMap<>();

    public MAGTDataExchange()
    {
        // The order of this list decides ownership: if two codecs report the same type code,
        // putIfAbsent keeps the earlier one and the later one is never reached for that type.
        IDataExchange[] all = {
            new SystemIndexCodec(), new GameConfigExchange(), new ThreadLoadCodec(), new PerfReportExchange(),
            new BoostRequestExchange(), new SystemIndexArrayCodec(), new GameConfigArrayExchange(),
            new ThreadLoadArrayCodec(), new PerfReportArrayExchange(), new SystemIndex64Codec(),
            new SystemIndex64ArrayCodec() };
        for (IDataExchange codec : all)
            for (int type : codec.GetSupportTypes())
                codecs.putIfAbsent(type, codec);
    }

    @Override
    public Object Alloc(int type, int count)
    {
        // For example, Alloc(12, n) finds no codec and returns null without calling any codec.
        IDataExchange codec = codecs.get(type);
        return codec == null ? null : codec.Alloc(type, count);
    }

    @Override
    public int ExportData(Object data, int type, int[] out, int offset, int count)
    {
        IDataExchange codec = codecs.get(type);
        return codec == null ? -1 : codec.ExportData(data, type, out, offset, count);
    }

    @Override
    public int SetupObject(Object data, int type, int[] in, int offset, int count)
    {
        IDataExchange codec = codecs.get(type);
        return codec == null ? -1 : codec.SetupObject(data, type, in, offset, count);
    }

    @Override
    public int ExportData64(Object data, int type, long[] out, int offset, int count)
    {
        IDataExchange codec = codecs.get(type);
        return codec == null ? -1 : codec.ExportData64(data, type, out, offset, count);
    }

    @Override
    public int SetupObject64(Object data, int type, long[] in, int offset, int count)
    {
        IDataExchange codec = codecs.get(type);
        return codec == null ? -1 : codec.SetupObject64(data, type, in, offset, count);
    }

    @Override
    public int[] GetSupportTypes()
    {
        // The codes come out in HashMap iteration order, which is not sorted, so callers must not
        // rely on their position in the array.
        int[] types = new int[codecs.size()];
        int i = 0;
        for (int type : codecs.keySet())
            types[i++] = type;
        return types;
    }
}

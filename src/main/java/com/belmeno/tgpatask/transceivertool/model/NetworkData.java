package com.belmeno.tgpatask.transceivertool.model;

/** One probe's answer: the raw reply, whether one came, and the round trip in ms. */
public class NetworkData {
    public String mRawContent;
    public boolean mResult;
    public int mRTT;
}

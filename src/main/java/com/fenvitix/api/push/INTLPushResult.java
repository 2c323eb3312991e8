package com.fenvitix.api.push;

import com.fenvitix.api.INTLResult;

/** A received or clicked notification; type_ is an INTLPushType value. */
public class INTLPushResult extends INTLResult {
    public int type_;
    public String notification_ = "";

    public INTLPushResult(int retCode) {
        super(retCode);
    }
}

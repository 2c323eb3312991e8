package com.fenvitix.core;

import com.fenvitix.api.INTLResult;

/**
 * Answer of an asynchronous step inside the Java side: onNotify with the data, or onResult with
 * the error result that the caller passes on.
 */
public abstract class INTLInnerCallback<T> {
    private String seqId;

    public INTLInnerCallback() {
        this("");
    }

    public INTLInnerCallback(String seqId) {
        this.seqId = seqId;
    }

    public abstract void onNotify(T data);

    public abstract void onResult(INTLResult result);
}

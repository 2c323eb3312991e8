package com.fenvitix.api.extend;

import com.fenvitix.api.INTLResult;

/** Answer of an extend call: the channel and the name of the extend method that ran. */
public class INTLExtendResult extends INTLResult {
    public String channel_ = "";
    public String extend_method_name_ = "";

    public INTLExtendResult(int methodId, int retCode, String channel, String extendMethodName) {
        super(methodId, retCode);
        channel_ = channel;
        extend_method_name_ = extendMethodName;
    }
}

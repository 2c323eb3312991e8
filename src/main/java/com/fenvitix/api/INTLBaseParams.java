package com.fenvitix.api;

/** What the core hands a plug-in with each call. */
public class INTLBaseParams {
    public String seq_id_ = "";
    public int method_id_;
    public String channel_ = "";
    public String extra_json_ = "";

    public INTLBaseParams() {
    }

    @Override
    public String toString() {
        return "INTLBaseParams{seq_id_='" + seq_id_ + "', method_id_=" + method_id_
                + ", channel_='" + channel_ + "', extra_json_='" + extra_json_ + "'}";
    }
}

package com.fenvitix.api.webview;

import com.fenvitix.api.INTLResult;

/** A message from a web page (msg_type_ and its JSON data) as it goes back to the core. */
public class INTLWebViewRet extends INTLResult {
    public int msg_type_;
    public String msg_json_data_ = "";

    public INTLWebViewRet() {
    }

    public INTLWebViewRet(int retCode) {
        super(retCode);
    }

    @Override
    public String toString() {
        return super.toString() + "{msg_type_=" + msg_type_ + ", msg_json_data_='" + msg_json_data_ + "'}";
    }
}

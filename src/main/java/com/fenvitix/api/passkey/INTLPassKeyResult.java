package com.fenvitix.api.passkey;

import com.fenvitix.api.INTLResult;

/** Answer of a passkey create or login: the platform's response JSON for the session. */
public class INTLPassKeyResult extends INTLResult {
    public String response_json_ = "";
    public String session_id_ = "";
}

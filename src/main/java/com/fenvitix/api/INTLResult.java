/*
 * Carries the outcome of one SDK call; each constructor fills only some fields and leaves the
 * others at 0 or the empty string, and subclasses add their own fields.
 */
package com.fenvitix.api;

/**
 * The answer of a call: ret_code_ is the SDK's code (see INTLErrorCode), third_code_ and
 * third_msg_ what a third-party SDK answered.
 */
public class INTLResult {
    public int method_id_;
    public int ret_code_;
    /**
     * Strings start as "" rather than null, so callers can test isEmpty() directly.
     */
    public String ret_msg_ = "";
    public int third_code_;
    public String third_msg_ = "";
    public String extra_json_ = "";

    public INTLResult() {
    }

    public INTLResult(int retCode) {
        ret_code_ = retCode;
    }

    public INTLResult(int methodId, int retCode) {
        method_id_ = methodId;
        ret_code_ = retCode;
    }

    public INTLResult(int retCode, int thirdCode, String thirdMsg) {
        ret_code_ = retCode;
        third_code_ = thirdCode;
        // Stored as given, so a null thirdMsg replaces the empty default.
        third_msg_ = thirdMsg;
    }

    public INTLResult(int methodId, int retCode, int thirdCode) {
        method_id_ = methodId;
        ret_code_ = retCode;
        third_code_ = thirdCode;
    }

    public INTLResult(int methodId, int retCode, int thirdCode, String thirdMsg) {
        this(methodId, retCode, thirdCode);
        third_msg_ = thirdMsg;
    }

    @Override
    public String toString() {
        // Uses the runtime class's simple name, so subclasses that reuse this print their own
        // name.
        return getClass().getSimpleName() + "{method_id_=" + method_id_ + ", ret_code_=" + ret_code_
                + ", ret_msg_='" + ret_msg_ + "', third_code_=" + third_code_
                + ", third_msg_='" + third_msg_ + "', extra_json_='" + extra_json_ + "'}";
    }
}

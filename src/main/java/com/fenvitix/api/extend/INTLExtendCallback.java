package com.fenvitix.api.extend;

/** Callbacks that the core answers the Se calls of INTLAuth through. */
public class INTLExtendCallback {
    public interface SeTokenCallback {
    }

    public interface SeUserInfoCallback {
    }

    public interface SeCreateWorldCallback {
    }

    public interface SeSessionIdCallback {
    }
}

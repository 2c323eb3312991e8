package com.fenvitix.facebook;

public final class R {
    private R() {
    }
}

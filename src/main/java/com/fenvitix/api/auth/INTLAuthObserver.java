package com.fenvitix.api.auth;

/** The game's observer of auth answers, handed to the core through INTLAuth.setAuthObserver. */
public interface INTLAuthObserver {
}

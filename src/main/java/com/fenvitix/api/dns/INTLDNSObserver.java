package com.fenvitix.api.dns;

/** The game's observer of DNS answers, handed to the core through INTLTools. */
public interface INTLDNSObserver {
}

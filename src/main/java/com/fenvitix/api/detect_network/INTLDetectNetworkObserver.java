package com.fenvitix.api.detect_network;

/** The game's observer of network detection, handed to the core through INTLTools. */
public interface INTLDetectNetworkObserver {
}

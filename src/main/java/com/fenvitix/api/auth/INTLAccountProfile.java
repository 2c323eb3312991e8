package com.fenvitix.api.auth;

/** Account profile that the game hands to the core (INTLAuth.register/modifyProfile). */
public class INTLAccountProfile {
}

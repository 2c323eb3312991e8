package com.fenvitix.api.reward;

/** The game's observer of bind-reward answers, handed to the core through INTLTools. */
public interface INTLBindRewardObserver {
}

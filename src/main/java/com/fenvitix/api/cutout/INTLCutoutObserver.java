package com.fenvitix.api.cutout;

import com.fenvitix.api.INTLResult;

/** The game's observer of display cutout data (INTLTools.setCutoutObserver). */
public interface INTLCutoutObserver {
    void onCutoutNotify(INTLResult result);
}

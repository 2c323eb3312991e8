package com.fenvitix.api.gamestats;

import com.fenvitix.api.INTLResult;

/** Answer of a game-stats call, with the platform it went to. */
public class FenviTixStatsResult extends INTLResult {
    public String platform_ = "";
    public String seq_id_ = "";
}

package com.mediatek.magt;

/**
 * Utility class for mapping Activity lifecycle constants to array indices.
 *
 */
public abstract class StateIndex
{
    /**
     * Converts a lifecycle state constant to a zero-based array index.
     *
     * @param state One of the STATE_* constants.
     * @return The array index corresponding to the state.
     * @throws NullPointerException if state is invalid (0).
     */
    public static int toIndex(int state)
    {
        // 0 is not a state constant, and throwing null raises NullPointerException. Other values
        // map to state - 1, for example STATE_RESUMED (3) to 2, with no upper bound check.
        if (state == 0)
            throw null;
        return state - 1;
    }

    public static final int STATE_CREATED   = 1;
    public static final int STATE_STARTED   = 2;
    public static final int STATE_RESUMED   = 3;
    public static final int STATE_PAUSED    = 4;
    public static final int STATE_STOPPED   = 5;
    public static final int STATE_DESTROYED = 6;
}

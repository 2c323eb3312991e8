package com.caldavio.connect;

import com.caldavio.connect.auth.Authorization;

/**
 * Where the Discord token is kept between runs.
 */
public interface StorageManager {
    void clear();

    /** Null when no token is kept. */
    Authorization loadAuthorization();

    void saveAuthorization(Authorization authorization);
}

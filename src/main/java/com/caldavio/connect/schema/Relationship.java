package com.caldavio.connect.schema;

import lombok.Value;

/**
 * A user that the player has a relationship with (a friend).
 */
@Value
public class Relationship {
    public User user;
}

/*
 * Immutable user record; construction rejects a null username or discriminator, while avatar may
 * be null.
 */
package com.caldavio.connect.schema;

import lombok.NonNull;
import lombok.Value;

@Value
public class User {
  public long id;
  @NonNull public String username;
  @NonNull public String discriminator;
  public String avatar;
  public boolean bot;
}

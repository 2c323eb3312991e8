/*
 * Maps an integer type code and string arguments to an Action subclass: code 1 yields a Join
 * holding the first argument as its secret, and any other code throws.
 */
package com.caldavio.connect.schema;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

public class Action {

  private static final int JOIN = 1;

  protected Action() { }

  private static Action createFrom(final int type, final String[] args) {
    switch(type) {
      case JOIN: {
        // An empty args array fails here with ArrayIndexOutOfBoundsException.
        return new Join(args[0]);
      }
      default:
        throw new UnsupportedOperationException("Unknown Action type" + type);
    }
  }

  @Value
  @ToString
  @EqualsAndHashCode(callSuper = true)
  public static final class Join extends Action {
    @NonNull public String secret;
  }

}

/*
 * Callback contract that runs a named command with one int parameter and returns a boolean.
 */
package com.valneria.gpm.matrix.backtrace;

public interface WarmUpInvoker {
    boolean invoke(String command, int parameter);
}

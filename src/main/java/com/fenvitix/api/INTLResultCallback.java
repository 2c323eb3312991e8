/*
 * Generic callback with one method that delivers an answer of type T.
 */
package com.fenvitix.api;

public interface INTLResultCallback<T> {
    void onResult(T result);
}

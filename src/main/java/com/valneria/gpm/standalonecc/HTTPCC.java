/*
 * Wraps a raw-typed HashMap cache, created empty by the constructor.
 */
package com.valneria.gpm.standalonecc;

import java.util.HashMap;

public class HTTPCC {
    private HashMap cache;

    public HTTPCC() {
        cache = new HashMap();
    }

}

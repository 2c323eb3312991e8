/*
 * Declares an empty public class with no fields or methods.
 */
package com.valneria.gpm.utils;

public class RefInvoke {
}

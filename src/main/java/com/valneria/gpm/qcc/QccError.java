/*
 * Declares an empty class with no fields or methods.
 */
package com.valneria.gpm.qcc;

public class QccError {
}

/*
 * Empty public class in the standalone cc package, with no members.
 */
package com.valneria.gpm.standalonecc;

public class CC {
}

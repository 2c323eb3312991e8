package com.valneria.gpm.apm;

/**
 * Declares no members, so it holds no constants.
 */
public class Constant {
}

package com.valneria.gpm.apm;

/**
 * Declares no fields or methods and holds no state.
 */
public class WifiHelper {

}

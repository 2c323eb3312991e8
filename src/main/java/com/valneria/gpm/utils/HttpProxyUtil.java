/*
 * Exposes one static Proxy that starts as null; getProxy returns it unchanged.
 */
package com.valneria.gpm.utils;

import java.net.Proxy;

public class HttpProxyUtil {

	private static Proxy proxy=null;
	public static Proxy getProxy() {
		return proxy;
	}	
}

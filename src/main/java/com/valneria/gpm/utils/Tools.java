/*
 * Decodes Base64 text with Android's DEFAULT flags into a String in the platform charset,
 * returning the input unchanged if UTF-8 is unsupported.
 */
package com.valneria.gpm.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Tools {
	public static String decodeBase64(String in)
	{
		try{
			return new String(Base64.decode(in.getBytes("UTF-8"), Base64.DEFAULT));
		}catch(UnsupportedEncodingException error)
		{
			GPMLogger.logInfo("decode string error: " + in);
			return in;
		}
	}
}

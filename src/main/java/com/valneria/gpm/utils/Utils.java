/*
 * Groups small static helpers: reading the tail of the device logcat, hex-encoding bytes, forcing
 * strings to 32 characters, blank checks and an interruption-tolerant sleep.
 */
package com.valneria.gpm.utils;

import java.io.InputStreamReader;

public class Utils {
	/**
	 * Runs logcat in dump mode, where -d exits after printing, and keeps only the last max_length
	 * characters, reading in chunks of max_length. On any failure it returns what was gathered
	 * plus an [error:...] suffix.
	 */
	public static String readLogcatContent(int max_length) {
		String[] cmds = {"logcat","-d","-v", "threadtime"};
		StringBuilder sb = new StringBuilder();
		Process logcat = null;
		try {
			logcat = Runtime.getRuntime().exec(cmds);
			InputStreamReader isr = new InputStreamReader(logcat.getInputStream());
			char[] line = new char[max_length];

			// Read out the full output until end of stream
			int readSize = isr.read(line);

			while(readSize != -1)
			{
				sb.append(line, 0, readSize);
				// Trimming only when the buffer passes ten times the limit avoids deleting on
				// every chunk. With max_length 1000, the buffer grows past 10000 chars and is then
				// cut back to the last 1000.
				if(max_length > 0 && sb.length() > max_length * 10)
				{
					// Crop to max_length
					sb.delete(0, sb.length() - max_length);
				}

				readSize = isr.read(line);
			}

			// This final trim keeps a positive max_length as the upper bound on the result's
			// length.
			if(max_length > 0 && sb.length() > max_length)
			{
				sb.delete(0, sb.length() - max_length);
			}

			return sb.toString();
		} catch (Throwable e) {
			GPMLogger.logInfo(e.getMessage());
			return sb.append("\n[error:").append(e.toString()).append("]").toString();
		} finally {
			// All three process streams are closed separately, so one failing close does not skip
			// the others.
			if (logcat != null) {
				try {
					logcat.getOutputStream().close();
				} catch (Throwable e) {
					GPMLogger.logInfo(e.getMessage());
				}
				try {
					logcat.getInputStream().close();
				} catch (Throwable e) {
					GPMLogger.logInfo(e.getMessage());
				}
				try {
					logcat.getErrorStream().close();
				} catch (Throwable e) {
					GPMLogger.logInfo(e.getMessage());
				}
			}
		}
    }

	public static String byte2Hex(byte[] bytes){
        if(bytes==null)
        {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        String temp =null;
        for (int i=0;i<bytes.length;i++){
            // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
            // "ffffffff". Single digits get a leading zero, so {0x0A, -1} yields "0AFF".
            temp = Integer.toHexString(0xFF & bytes[i]);
            if (temp.length()==1){
                sb.append("0");
            }
            sb.append(temp);
        }
        return sb.toString().toUpperCase();
    }

	/**
	 * Truncates to the first 32 characters or right-pads with '0'; "abc" becomes "abc" followed by
	 * 29 zeros.
	 */
	public static String alignString2Len32(String src)
	{
		String res = src;
		if(src.length() > 32)
		{
			res = src.substring(0, 32);
		}
		else if(src.length() < 32)
		{
			StringBuilder stringBuilder = new StringBuilder(src);
			while(stringBuilder.length() < 32)
			{
				stringBuilder.append('0');
			}
			res = stringBuilder.toString();
		}
		return res;
	}

	public static boolean isEmpty(String str) {
		// Whitespace-only strings count as empty.
		return str == null || str.trim().length() <= 0;
	}

	public static void sleep(long time) {
		try {
			// An interruption ends the sleep early, and the thread's interrupt status, cleared by
			// the exception, is not restored.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			// do nothing
		}
	}
}

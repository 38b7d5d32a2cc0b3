/*
 * Hashes text, encoded as UTF-8, into a lowercase hex MD5 string and turns checked errors into an
 * unchecked exception.
 */
package com.ai.sso.util;

import java.security.MessageDigest;

/**
摘要工具类
*/
public class CipherUtils
{
	/**
	 * MD5摘要，小写十六进制
	 */
	public static String MD5Encode(String src)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (byte b : digest)
			{
				// `b & 0xff` stops negative bytes from sign-extending, and %02x pads, so byte 0x0a
				// becomes "0a" and the result is always 32 characters long.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}

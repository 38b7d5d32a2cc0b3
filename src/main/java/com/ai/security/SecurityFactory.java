/*
 * Gives out an IEncrypt whose decrypt turns Base64 text into a UTF-8 string with AES in ECB mode
 * and PKCS5 padding. Every instance uses the same fixed key.
 */
package com.ai.security;

import com.ai.security.interfaces.IEncrypt;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
加解密工厂：AES（ECB，PKCS5填充），密文为Base64文本
*/
public class SecurityFactory
{
	/**
	 * SecretKeySpec takes these bytes as they are, and their count picks the AES key size.
	 */
	private static final byte[] KEY = "com.ai.security!".getBytes();

	public static IEncrypt getEncrypt()
	{
		return new IEncrypt()
		{
			public String decrypt(String text) throws Exception
			{
				// A new Cipher is made on each call because Cipher objects are not thread-safe.
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
				// The text is trimmed so a trailing newline doesn't break Base64 decoding. A wrong
				// key or a bad padding reaches the caller as an exception.
				return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), "UTF-8");
			}
		};
	}
}

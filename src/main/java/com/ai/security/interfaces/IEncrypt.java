/*
 * Declares the single decrypt operation that SecurityFactory hands out; any failure is thrown to
 * the caller.
 */
package com.ai.security.interfaces;

/**
加解密接口
*/
public interface IEncrypt
{
	public String decrypt(String text) throws Exception;
}

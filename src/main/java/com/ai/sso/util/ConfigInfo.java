/*
 * Opens a classpath resource as a UTF-8 reader and closes it later. The reader is kept in a field,
 * so close() closes whatever the most recent getFileBufferStream call left there.
 */
package com.ai.sso.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
类路径上的配置文件读取类
*/
public class ConfigInfo
{
	private static final Log log = LogFactory.getLog(ConfigInfo.class);
	/**
	 * Shared between calls. When a resource isn't found, the value from an earlier call comes
	 * back, which is null on the first call.
	 */
	private BufferedReader reader = null;

	/**
	 * 类路径上文件的UTF-8读取器，无此文件时为null
	 */
	public BufferedReader getFileBufferStream(String fileName)
	{
		// The thread's context loader is tried first so resources of the web application are
		// found; the class's own loader is used when no context loader is set.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
		{
			loader = ConfigInfo.class.getClassLoader();
		}
		try
		{
			InputStream in = loader.getResourceAsStream(fileName);
			if (in != null)
			{
				reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			}
		}
		catch (Exception e)
		{
			// Errors are only logged, and the caller gets the current field value.
			log.error(e.getMessage(), e);
		}
		return reader;
	}

	public void close()
	{
		try
		{
			if (reader != null)
			{
				reader.close();
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}
}

/*
 * Reads the whole request body into memory once, so the body can be read any number of times. Each
 * getInputStream call wraps a fresh ByteArrayInputStream over the same bytes. getReader decodes
 * that stream with the request's charset, or UTF-8 when none is set.
 */
package com.ai.sso.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
请求包装类：请求体只读一次，getInputStream()和getReader()每次都重新给出
*/
public class BodyReaderHttpServletRequestWrapper extends HttpServletRequestWrapper
{
	/**
	 * The constructor consumes the original request stream, so the wrapper must be built before
	 * anything else reads the body.
	 */
	private final byte[] body;

	public BodyReaderHttpServletRequestWrapper(HttpServletRequest request) throws IOException
	{
		super(request);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = request.getInputStream();
		byte[] buffer = new byte[1024];
		int length;
		// Copies until end of stream; the whole body is held in memory, whatever its size.
		while ((length = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, length);
		}
		body = out.toByteArray();
	}

	@Override
	public BufferedReader getReader() throws IOException
	{
		String enc = getCharacterEncoding();
		// getReader builds on getInputStream, so it also starts again from the first byte on every
		// call.
		return new BufferedReader(new InputStreamReader(getInputStream(), enc == null ? "UTF-8" : enc));
	}

	@Override
	public ServletInputStream getInputStream() throws IOException
	{
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream()
		{
			public int read() throws IOException
			{
				return in.read();
			}

			public boolean isFinished()
			{
				// Becomes true once every buffered byte has been read, and is true at once for an
				// empty body.
				return in.available() == 0;
			}

			public boolean isReady()
			{
				// The data is already in memory, so the stream is always ready; setReadListener
				// below does nothing, so async readers get no callbacks.
				return true;
			}

			public void setReadListener(ReadListener listener)
			{
			}
		};
	}
}

/*
 * Captures everything a servlet writes in an in-memory buffer instead of sending it to the client,
 * whether it writes through getOutputStream or getWriter. A filter can then read it with
 * getResponseData and send or change it afterwards. Both paths write into one shared byte buffer.
 */
package com.ai.sso.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
响应包装类：保留servlet经getWriter()或getOutputStream()写出的内容，由getResponseData()取回
*/
public class JSONPResponseWrapper extends HttpServletResponseWrapper
{
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Created on first use so that repeated getWriter calls share one writer. It buffers
	 * characters, which is why it is flushed before a reset or a read.
	 */
	private PrintWriter writer = null;

	public JSONPResponseWrapper(HttpServletResponse response)
	{
		super(response);
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException
	{
		// Each call returns a new stream, but every stream writes into the same buffer; isReady is
		// always true and write listeners are ignored.
		return new ServletOutputStream()
		{
			public void write(int b) throws IOException
			{
				buffer.write(b);
			}

			public boolean isReady()
			{
				return true;
			}

			public void setWriteListener(WriteListener listener)
			{
			}
		};
	}

	@Override
	public PrintWriter getWriter() throws IOException
	{
		if (writer == null)
		{
			// The charset is fixed on the first getWriter call, and UTF-8 is used when none is
			// set.
			String enc = getCharacterEncoding();
			writer = new PrintWriter(new OutputStreamWriter(buffer, enc == null ? "UTF-8" : enc));
		}
		return writer;
	}

	@Override
	public void resetBuffer()
	{
		if (writer != null)
		{
			writer.flush();
		}
		// Only the captured bytes are dropped; the wrapped response's buffer is left untouched.
		buffer.reset();
	}

	public byte[] getResponseData()
	{
		if (writer != null)
		{
			// Without this flush, text still held by the writer would be missing from the returned
			// bytes.
			writer.flush();
		}
		return buffer.toByteArray();
	}
}

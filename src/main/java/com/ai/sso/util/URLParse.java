/*
 * Parses a query string or form body into a JSONObject of decoded names and values. Build it with
 * fromURL, call compile, then read getParameter.
 */
package com.ai.sso.util;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
查询串（表单请求体）解析类，如 a=1&b=%E4%B8%AD
*/
public class URLParse
{
	private String query;
	private JSONObject parameter = new JSONObject();

	private URLParse(String query)
	{
		this.query = query;
	}

	public static URLParse fromURL(String query)
	{
		return new URLParse(query);
	}

	/**
	 * 解析参数，按UTF-8做URL解码
	 */
	public URLParse compile() throws UnsupportedEncodingException
	{
		// Empty pieces from && or a trailing & are skipped. A piece without = maps to an empty
		// value, and a repeated name keeps its last value, so a=1&b&a=2 gives {a:"2", b:""}.
		for (String pair : query.split("&"))
		{
			if ("".equals(pair))
			{
				continue;
			}
			// Only the first = splits a piece, so x=a=b gives x the value "a=b".
			int i = pair.indexOf('=');
			String name = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			// URLDecoder turns + into a space and %E4%B8%AD into 中; a malformed % escape throws
			// IllegalArgumentException.
			parameter.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return this;
	}

	public JSONObject getParameter()
	{
		return parameter;
	}
}

/*
 * Posts a map as a UTF-8 URL-encoded form through HttpURLConnection and returns the response body
 * decoded as UTF-8. The connection is disconnected in every case, even when writing or reading
 * throws.
 */
package com.ai.sso.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
HTTP客户端工具类
*/
public class HttpUtils
{
	/**
	 * 以表单POST参数，返回响应体
	 */
	public static String sendPost(String url, Map<String,String> params) throws IOException
	{
		// Keys and values are encoded separately and joined with & only between pairs, so {a=1,
		// b=x y} gives a=1&b=x+y. Pair order follows the map's iteration order.
		StringBuffer form = new StringBuffer();
		for (Map.Entry<String,String> entry : params.entrySet())
		{
			if (form.length() > 0)
			{
				form.append('&');
			}
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The whole form is written and the stream closed before the response is read.
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// For an error status such as 4xx or 5xx, getInputStream throws IOException, so such
			// replies reach the caller as exceptions rather than as bodies.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1)
			{
				body.write(buffer, 0, length);
			}
			in.close();
			return new String(body.toByteArray(), "UTF-8");
		}
		finally
		{
			// Runs after success and after failure alike.
			conn.disconnect();
		}
	}
}

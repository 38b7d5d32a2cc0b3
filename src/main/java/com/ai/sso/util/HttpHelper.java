/*
 * Works out the caller's IP address from a proxy header or from the socket.
 */
package com.ai.sso.util;

import javax.servlet.http.HttpServletRequest;

/**
HTTP请求工具类
*/
public class HttpHelper
{
	/**
	 * 调用方IP：经代理时取X-Forwarded-For的第一个地址，否则取getRemoteAddr()
	 */
	public static String getIpAddress(HttpServletRequest request)
	{
		String ip = request.getHeader("X-Forwarded-For");
		// A missing, blank or "unknown" header falls back to the address of the direct peer.
		if (ip == null || "".equals(ip.trim()) || "unknown".equalsIgnoreCase(ip.trim()))
		{
			return request.getRemoteAddr();
		}
		return ip.split(",")[0].trim();
	}
}

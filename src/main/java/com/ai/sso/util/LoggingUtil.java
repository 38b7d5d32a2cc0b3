/*
 * Hands one call record to a class named at runtime. It loads the class by name, makes a new
 * instance and calls that instance's six-string RecordLog method by reflection. A null or empty
 * name turns logging off, and any failure is logged and swallowed.
 */
package com.ai.sso.util;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
调用日志工具类：把记录交给LOGGING_INTERFACE_CLASS配置的类
*/
public class LoggingUtil
{
	private static final Log log = LogFactory.getLog(LoggingUtil.class);

	public static void RecordLog(String className, String session, String url, String ip,
			String userInfo, String request, String response)
	{
		if (className == null || "".equals(className))
		{
			return;
		}
		try
		{
			Class<?> pclass = Class.forName(className);
			// getDeclaredMethod finds only methods that the class declares itself, not inherited
			// ones. A new instance is made for every record, so the class needs a no-argument
			// constructor.
			Method method = pclass.getDeclaredMethod("RecordLog", String.class, String.class,
					String.class, String.class, String.class, String.class);
			method.invoke(pclass.newInstance(), session, url, ip, userInfo, request, response);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}
}

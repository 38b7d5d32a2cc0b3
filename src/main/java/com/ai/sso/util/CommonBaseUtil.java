/*
 * Joins any number of values into one string and expands arrays element by element.
 */
package com.ai.sso.util;

/**
公共基础工具类
*/
public class CommonBaseUtil
{
	/**
	 * 拼接参数，数组（如堆栈）逐个元素拼接
	 */
	public static String StringAppend(Object... args)
	{
		StringBuffer sb = new StringBuffer();
		for (Object o : args)
		{
			// Each element of an Object[] argument gets its own tab-indented line, so
			// StringAppend("err", new Object[]{"a","b"}) gives "err\n\ta\n\tb".
			if (o instanceof Object[])
			{
				for (Object e : (Object[]) o)
				{
					sb.append("\n\t").append(e);
				}
			}
			else
			{
				sb.append(o);
			}
		}
		return sb.toString();
	}
}

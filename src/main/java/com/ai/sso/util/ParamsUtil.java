/*
 * Collects every request parameter and the request body into one JSONObject. Named parameters go
 * in first. The body is then read to the end as UTF-8: if it parses as a non-empty JSON object,
 * its entries are added; otherwise it is passed to URLParse and the parameters URLParse returns
 * are added. Body keys overwrite parameters of the same name. A read failure is logged and
 * whatever was gathered so far is returned.
 */
package com.ai.sso.util;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParamsUtil
{
	protected static final Log log = LogFactory.getLog(ParamsUtil.class);
	public static JSONObject getParams(HttpServletRequest request)
	{
		JSONObject params = new JSONObject();

		Enumeration<String> names = request.getParameterNames();
	    while(names.hasMoreElements())
	    {
	      String name = names.nextElement();
	      String value = request.getParameter(name);
	      if(value == null)
	      {
	        continue;
	      }
	      params.put(name, value);
	    }
		try
		{
			ServletInputStream input = request.getInputStream();
			if (input != null)
			{
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int length;
				while ((length = input.read(buffer)) != -1)
				{
					bytes.write(buffer, 0, length);
				}
				String sb = new String(bytes.toByteArray(), "UTF-8");
				if (sb.length() > 0)
				{
					try
					{
						boolean bF = false;
						// A body such as a=1&b=2 is not JSON, so parseObject throws and the catch
						// branch handles it using compile(). A body of {} parses but has no
						// entries, so bF stays false and the branch below handles it without
						// compile().
						JSONObject ret = JSONObject.parseObject(sb.toString());
						Iterator<Map.Entry<String, Object>> iter = ret.entrySet().iterator();
						while (iter.hasNext())
						{
							bF = true;
							Map.Entry<String, Object> entry = iter.next();
							params.put(entry.getKey(), entry.getValue());
						}
						if(!bF){
							JSONObject ret1 = URLParse.fromURL(sb.toString()).getParameter();
							Iterator<Map.Entry<String, Object>> iter1 = ret1.entrySet().iterator();
							while (iter1.hasNext())
							{
								Map.Entry<String, Object> entry = iter1.next();
								params.put(entry.getKey(), entry.getValue());
							}
						}
					}catch(Exception e)
					{
						JSONObject ret = URLParse.fromURL(sb.toString()).compile().getParameter();
						if(ret!=null)
						{
							Iterator<Map.Entry<String, Object>> iter = ret.entrySet().iterator();
							while (iter.hasNext())
							{
								Map.Entry<String, Object> entry = iter.next();
								params.put(entry.getKey(), entry.getValue());
							}
						}
					}
				}
			}
		}catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		
		return params;
	}
}

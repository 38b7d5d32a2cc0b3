/*
 * When constructed, loads sso.properties through PropertyReaderUtil.readProperties into a map of
 * trimmed values; any exception is swallowed, leaving the map empty or partly filled.
 */
package com.ai.sso.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
SSO属性接口实现
*/
public class SSOPropertyImpl
{
  private Map<String,String> config_map = new HashMap();

  public SSOPropertyImpl()
  {
	  try
	  {
	    Properties pro = PropertyReaderUtil.readProperties("sso.properties");
	    if (pro != null)
	    {
	      for (Object o : pro.keySet())
	      {
	        String nm = o.toString();
	        String value = pro.getProperty(nm).trim();
	        config_map.put(nm, value);
	      }
	    }
	  }catch(Exception e)
	  {
	  }
  }

  public String getConfig(String name)
  {
	  if(!config_map.containsKey(name))
	  {
		  return null;
	  }
	  return config_map.get(name);
  }
  public Map<String,String> getConfigMap()
  {
	  // Returns the live map, so changes made by callers are seen by getConfig.
	  return config_map;
  }
}

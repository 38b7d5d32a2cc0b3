/*
 * Static shortcuts over SSOConfigManager. getIntValue turns a missing or non-numeric setting into
 * 0, so that case cannot be told apart from a configured 0. getStrValue returns the given default,
 * or null if none is given, when the setting is absent.
 */
package com.ai.sso.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
资源管理类
*/
public class Resource
{
  private static final Log LOG = LogFactory.getLog(Resource.class);

  public static int getIntValue(String propName)
  {
    Integer ret = SSOConfigManager.getInstance().getIntValue(propName);
    if (ret == null)
    {
      return 0;
    }
    return ret.intValue();
  }

  public static String getStrValue(String propName)
  {
    return getStrValue(propName, null);
  }

  public static String getStrValue(String propName, String def)
  {
    String ret = SSOConfigManager.getInstance().getConfig(propName);
    if (ret == null)
    {
      return def;
    }
    return ret;
  }
}

/*
 * Single shared access point, created on the first getInstance call, to the settings
 * SSOPropertyImpl loaded from sso.properties. On top of plain lookups it parses integers, resolves
 * a local database directory and opens SQLite connections in it.
 */
package com.ai.sso.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
组件配置管理器
*/
public class SSOConfigManager
{
  protected final Log log = LogFactory.getLog(getClass().getName());
  private SSOPropertyImpl sso_intf = null;

  private static class HolderClass
  {
    private static final SSOConfigManager g_instance = new SSOConfigManager();
  }

  private SSOConfigManager()
  {
    sso_intf = new SSOPropertyImpl();
  }
  
  public Map<String,String> getConfigMap()
  {
	 return sso_intf.getConfigMap();
  }
  public static SSOConfigManager getInstance()
  {
    return HolderClass.g_instance;
  }

  public String getConfig(String name)
  {
	  return sso_intf.getConfig(name);
  }
  
  public Integer getIntValue(String name)
  {
    // Returns null both for an absent key and for a value Integer.valueOf rejects: for example,
    // abc gives null and 12 gives 12.
    Integer ret = null;
    String r = getConfig(name);
    if (r != null)
      try
      {
        ret = Integer.valueOf(r);
      }
      catch (Exception e)
      {
        ret = null;
      }
    return ret;
  }

  public String getLocalDbDir()
  {
    String dir = getConfig("LOCALDATABASE_DIR");
    if ((dir != null) && (!"".equals(dir)))
    {
      try
      {
        if (dir != null)
        {
          File file = new File(dir);
          // If LOCALDATABASE_DIR names an existing file, its parent directory is used instead; a
          // path that does not exist is created with mkdirs and returned.
          if (file.exists()) {
            if (file.isDirectory())
              return file.getAbsolutePath();
            return file.getParentFile().getAbsolutePath();
          }
          file.mkdirs();
          return file.getAbsolutePath();
        }
      }
      catch (Exception e)
      {
        // A failure here drops to the user.home/db fallback below, which follows the same rules
        // for files, directories and missing paths.
        dir = null;
      }
    }
    if ((dir != null) && (!"".equals(dir))) {
      return dir;
    }
    String tmp = System.getProperty("user.home");
    if (tmp != null)
    {
      tmp = tmp + File.separator + "db";
      File file = new File(tmp);
      if (file.exists()) {
        if (file.isDirectory())
          return file.getAbsolutePath();
        return file.getParentFile().getAbsolutePath();
      }
      file.mkdirs();
      return file.getAbsolutePath();
    }
    return null;
  }

  public Connection getConnection(String db_name)
  {
    String local_db_dir = getLocalDbDir();
    try
    {
      // Without a directory the bare db_name is used, which SQLite resolves against the working
      // directory. A failure is logged and null is returned.
      String db = "jdbc:sqlite:" + db_name;
      if ((local_db_dir != null) && (!"".equals(local_db_dir))) {
        db = "jdbc:sqlite:" + local_db_dir + File.separator + db_name;
      }
      return DriverManager.getConnection(db);
    }
    catch (Exception e)
    {
      log.error(e.getMessage() + " " + local_db_dir + " " + db_name, e);
    }
    return null;
  }
}

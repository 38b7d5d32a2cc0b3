/*
 * Builds a Properties set for a named file in two layers: a local read through ConfigInfo, then
 * entries fetched from a remote config server and laid over it. The remote layer runs only when
 * cfg.properties, read the same local way, gives non-empty config_server, server_domain and
 * server_module values. In both layers a password_encry value is decrypted through
 * SecurityFactory.getEncrypt() and stored under password; locally this happens only when no plain
 * password key exists. Failures are logged and leave the result as built so far.
 */
package com.ai.sso.util;

import com.ai.security.SecurityFactory;
import com.ai.security.interfaces.IEncrypt;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
属性配置解析类
*/
public class PropertyReaderUtil
{
	protected static final Log log = LogFactory.getLog(PropertyReaderUtil.class.getName());

	//从文件中读取属性
  public static Properties readPropertiesFromFile(String fn)
  {
    ConfigInfo cr = new ConfigInfo();
    Properties proper = new Properties();
    // A null reader skips all work, so a missing file yields an empty Properties rather than null.
    BufferedReader reader = cr.getFileBufferStream(fn);
    if(reader != null)
    {
      try
      {
        Properties pro = new Properties();
        pro.load(reader);
        // A plain password key wins: password_encry is decrypted only when password is absent, and
        // the encrypted entry itself is kept as well.
        if(!pro.containsKey("password") && pro.containsKey("password_encry"))
        {
        	String pw = pro.getProperty("password_encry");
        	if(pw!=null && !"".equals(pw))
        	{
        		IEncrypt en = SecurityFactory.getEncrypt();
        		pro.setProperty("password",en.decrypt(pw));
        	}
        }
        // Entries are copied into proper only after loading and decryption succeed, so an
        // exception in either step leaves proper empty instead of half filled.
        Iterator it = pro.keySet().iterator();
        while(it.hasNext())
        {
          Object o = it.next();
          proper.put(o, pro.get(o));
        }
      }
      catch (Exception e)
      {
    	  log.error(CommonBaseUtil.StringAppend("init error=",e.getMessage(),e.getStackTrace()));
      }finally
      {
    	  cr.close();
      }      
    }
    return proper;
  }
  
  private static boolean strIsEmpty(String src)
  {
	  if(src==null || "".equals(src)){
	      return true;
	   }else{
	      return false;
	   }
  }
  
  /**
   * cfg.properties is read again on every call. If it lacks any of the three keys, or any of them
   * is empty, the given proper is returned untouched.
   */
  public static Properties readPropertiesFromHttp(Properties proper,String fn)
  {
	  Properties cfg_pro = PropertyReaderUtil.readPropertiesFromFile("cfg.properties");
	  if(cfg_pro.isEmpty() || !cfg_pro.containsKey("config_server") || 
			  !cfg_pro.containsKey("server_domain") || !cfg_pro.containsKey("server_module")
			  )
	  {
		  return proper;
	  }
	  String config_server = cfg_pro.getProperty("config_server");
	  String server_domain = cfg_pro.getProperty("server_domain");
	  String server_module = cfg_pro.getProperty("server_module");
	  if(strIsEmpty(config_server))
	  {
		  return proper;
	  }
	  if(strIsEmpty(server_domain))
	  {
		  return proper;
	  }
	  if(strIsEmpty(server_module))
	  {
		  return proper;
	  }
	  try
	  {
		  JSONObject condition = new JSONObject();
		  condition.put("DOMAIN", server_domain);
		  condition.put("MODULE", server_module);
		  condition.put("FILENAME", fn);
		  Map<String,String> params = new HashMap<String,String>();
		  params.put("condition", condition.toString());
		  // The lookup is a single POST that carries the DOMAIN, MODULE and FILENAME condition as
		  // a JSON string in the form field named condition.
		  String res = HttpUtils.sendPost(config_server, params);
		  if(!strIsEmpty(res))
		  {
			  JSONObject json = JSONObject.parseObject(res);
			  // Only a response whose CODE is 0 is used. A missing RESULT makes the next lines
			  // throw, and the outer catch logs it.
			  if(json.containsKey("CODE") && json.getLongValue("CODE")==0)
			  {
				  JSONObject result = json.getJSONObject("RESULT");
				  if(result.containsKey("DATALIST"))
				  {
					  JSONArray array = result.getJSONArray("DATALIST");
					  if(array==null || array.isEmpty())
					  {
					      return proper;  
					  }
					  for(int i=0;i<array.size();i++)
					  {
						  JSONObject cfg = array.getJSONObject(i);
						  // A row is applied only if its DOMAIN, MODULE and FILENAME match this
						  // request exactly; rows with an empty name or value are skipped.
						  if(server_domain.equals(cfg.getString("DOMAIN")) && 
								  server_module.equals(cfg.getString("MODULE")) && 
								  fn.equals(cfg.getString("FILENAME"))
								  )
						  {
							  String attr_name = cfg.getString("ATTR_NAME");
							  String attr_value = cfg.getString("ATTR_VALUE");
							  if(strIsEmpty(attr_name))
							  {
								  continue;
							  }
							  if(strIsEmpty(attr_value))
							  {
								  continue;
							  }
							  if("password_encry".equals(attr_name))
							  {
								IEncrypt en = SecurityFactory.getEncrypt();
								attr_value = en.decrypt(attr_value);
								attr_name = "password";
							  }
							  // put overwrites, so remote values replace local ones of the same
							  // name, and a remote password_encry replaces even a local plain
							  // password.
							  proper.put(attr_name, attr_value);
						  }
					  }
				  }
			  }
		  }
	  }catch(Exception e)
	  {
		  log.error(CommonBaseUtil.StringAppend("init error=",e.getMessage(),e.getStackTrace()));  
	  }
	  return proper;
  }
  
  public static Properties readProperties(String fn)
  {
	    Properties proper = PropertyReaderUtil.readPropertiesFromFile(fn);
	    if(proper==null)
	    {
	    	proper = new Properties();
	    }
	    return PropertyReaderUtil.readPropertiesFromHttp(proper,fn);
  }
  
  public static void main(String[] args)
  {
	  Properties pro = PropertyReaderUtil.readProperties("client.properties");
	  System.out.println(pro.toString());
  }
}

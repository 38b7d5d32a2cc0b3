/*
 * Holds one Jedis connection pool, built from the redis.single and redis.pool.* settings, and
 * exposes set, setex, get, del and getTime through a RedisUtil that is handed the pool. If the
 * setting is missing or pool creation fails, the constructor returns early and RedisUtil never
 * receives a pool.
 */
package com.ai.sso.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
Redis客户端管理器
*/
public class RedisClientManager
{
	private static final Log log = LogFactory.getLog(RedisClientManager.class);
	private JedisPool jedisPool;
	private RedisUtil util = new RedisUtil();
	
	private static class HolderClass
	{
		/**
		 * The holder class defers construction until the first getInstance call, and JVM class
		 * initialisation runs it once.
		 */
		private static final RedisClientManager g_instance = new RedisClientManager();
	}

	public static RedisClientManager getInstance()
	{
		return HolderClass.g_instance;
	}

	public RedisClientManager()
	{
		String url = Resource.getStrValue("redis.single");
		if(url==null || !initialPool(url))
		{
			return;
		}
		util.setPool(jedisPool);
	}
	
	private boolean initialPool(String url)
	{
		try
		{
			JedisPoolConfig cfg = new JedisPoolConfig();
			cfg.setMaxTotal(Resource.getIntValue("redis.pool.maxTotal"));
			cfg.setMaxIdle(Resource.getIntValue("redis.pool.minIdle"));
			cfg.setMaxWaitMillis(Resource.getIntValue("redis.pool.maxWait"));

			String value =  Resource.getStrValue("redis.pool.testOnBorrow");
			String password = Resource.getStrValue("redis.password");
			if (value!=null && !"".equals(value) && "true".equals(value.toLowerCase()))
			{
				cfg.setTestOnBorrow(true);
			}
			else
			{
				cfg.setTestOnBorrow(false);
			}
			// The URL must split on ':' into exactly a host and a port, so a value containing any
			// other colon is rejected.
			String[] s = url.split(":");
			if(s.length!=2)
			{
				return false;
			}
			if(password!=null && !"".equals(password)){
				// With a password set, the pool also gets a 10000 millisecond timeout.
				jedisPool = new JedisPool(cfg, s[0], Integer.parseInt(s[1]),10000,password);
			}else{
				jedisPool = new JedisPool(cfg, s[0], Integer.parseInt(s[1]));
			}
		}
		catch (Exception e)
		{
			log.error(e, e);
			return false;
		}
		return true;
	}
	
	public boolean set(String key,String value)
	{
		if(util.set(key, value)!=null)
		{
			return true;
		}
		return false;
	}
	
	public boolean setex(String key,String value,int second)
	{
		if(util.setex(key, value, second)!=null)
		{
			return true;
		}
		return false;
	}
	
	public String get(String key)
	{
		return util.get(key);
	}
	
	public boolean del(String key)
	{
		// Returns true whatever util.del does.
		util.del(key);
		return true;
	}
	
	public String getTime()
	{
		return util.getTime();
	}
}

/*
 * Wraps a Jedis pool with simple string commands. Each method borrows a connection in
 * try-with-resources, which returns it to the pool, and each error becomes a logged null. setPool
 * must be called before any command.
 */
package com.ai.sso.util;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
Redis操作类：每次调用从连接池借一个连接，用完归还
*/
public class RedisUtil
{
	private static final Log log = LogFactory.getLog(RedisUtil.class);
	/**
	 * Injected through setPool. If it is null, every command fails inside the try block, logs the
	 * error and returns null.
	 */
	private JedisPool pool;

	public void setPool(JedisPool pool)
	{
		this.pool = pool;
	}

	/**
	 * @return 服务器应答，失败时为null
	 */
	public String set(String key, String value)
	{
		try (Jedis jedis = pool.getResource())
		{
			return jedis.set(key, value);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * @return 服务器应答，失败时为null
	 */
	public String setex(String key, String value, int seconds)
	{
		try (Jedis jedis = pool.getResource())
		{
			// Jedis takes key, seconds and value in that order, while this method takes seconds
			// last.
			return jedis.setex(key, seconds, value);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}

	public String get(String key)
	{
		try (Jedis jedis = pool.getResource())
		{
			// A null result means either that the key is missing or that the command failed.
			return jedis.get(key);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}

	public Long del(String key)
	{
		try (Jedis jedis = pool.getResource())
		{
			// The number of keys removed, so 0 or 1 here; null on failure.
			return jedis.del(key);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 服务器时钟（TIME）的秒数
	 */
	public String getTime()
	{
		try (Jedis jedis = pool.getResource())
		{
			List<String> time = jedis.time();
			// TIME answers with seconds and microseconds as two strings, and only the seconds are
			// kept.
			return time.get(0);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}
}

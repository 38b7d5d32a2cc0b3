/*
 * Exercises the session store through LoginUserInfoManager alone: plain set and get, expiring
 * setex, session-info entries, and deletion, all on one random key.
 */
package com.ai.sso.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

/**
 * The session store job: LoginUserInfoManager -> SSOSessionManager -> LoginUserInfoUtil ->
 * RedisClientManager, against the Redis server on localhost:6379.
 */
public class SessionStoreTest
{
	@Test
	public void storesReadsAndDeletesThroughRedis() throws Exception
	{
		// A random suffix keeps this run from meeting values left by earlier runs.
		String key = "test_" + UUID.randomUUID();
		assertTrue(LoginUserInfoManager.set(key, "v1"));
		assertEquals("v1", LoginUserInfoManager.get(key));
		assertTrue(LoginUserInfoManager.setex(key, "v2", 1));
		assertEquals("v2", LoginUserInfoManager.get(key));
		// 2100 ms is over twice the 1-second expiry given to setex, so the value must be gone by
		// the next read.
		Thread.sleep(2100);
		assertNull(LoginUserInfoManager.get(key));

		assertTrue(LoginUserInfoManager.setSessionInfo(key, "auth", "data_auth"));
		assertEquals("auth", LoginUserInfoManager.getSessionInfo(key, "data_auth"));
		// Session info is kept under the key joined to the info name by an underscore, e.g.
		// "test_x" and "data_auth" give "test_x_data_auth".
		assertEquals("auth", LoginUserInfoManager.get(key + "_data_auth"));
		assertTrue(LoginUserInfoManager.delSessionInfo(key, "data_auth"));
		assertNull(LoginUserInfoManager.getSessionInfo(key, "data_auth"));

		assertTrue(LoginUserInfoManager.set(key, "v3"));
		assertTrue(LoginUserInfoManager.del(key));
		assertNull(LoginUserInfoManager.get(key));
	}
}

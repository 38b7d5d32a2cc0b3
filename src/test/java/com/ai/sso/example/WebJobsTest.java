/*
 * End-to-end tests that start the host in embedded Tomcat on a free port and drive it over real
 * HTTP with a Client that keeps cookies. They cover SMS codes, tenant registration, password and
 * SMS login, login checks, page and interface rights, logout, idle expiry and call recording. They
 * also read and write Redis directly and inspect ExampleHost's static tenants and records, so a
 * Redis server must be running. Every test uses fresh random numbers and keys, so the tests don't
 * depend on their order.
 */
package com.ai.sso.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.sso.util.LoginUserInfoManager;
import com.ai.sso.util.Resource;
import com.ai.sso.util.SSOSessionManager;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The web jobs, through the example host application over HTTP on 127.0.0.1, against the Redis
 * server on localhost:6379.
 */
public class WebJobsTest
{
	/**
	 * The cookie that smsCode sets; its value is also the Redis key holding the number followed by
	 * the code.
	 */
	private static final String SMS_COOKIE = "user_session_code_TenantRegisterSMSVerificationCode";
	private static Tomcat tomcat;
	private static int port;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system pick a free port; the socket is closed again so Tomcat can bind
		// that port.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		tomcat = ExampleServer.start(port);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// stop shuts down the connector and context, and destroy then releases what remains.
		tomcat.stop();
		tomcat.destroy();
	}

	/** One browser: keeps the cookies that the server sets and sends them back. */
	static class Client
	{
		/**
		 * Cookies by name; insertion order keeps the Cookie header stable from call to call.
		 */
		final Map<String,String> cookies = new LinkedHashMap<String,String>();
		/**
		 * Kept so a test can read the status code and headers after call returns.
		 */
		HttpURLConnection last;

		String call(String path, String body) throws Exception
		{
			return call(path, body, null);
		}

		String call(String path, String body, String forwardedFor) throws Exception
		{
			last = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
			// Redirects are not followed, so tests see the 302 and Location header of a refused
			// page.
			last.setInstanceFollowRedirects(false);
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String,String> c : cookies.entrySet())
			{
				// Every stored cookie is sent; with none stored, the header is empty.
				cookie.append(c.getKey()).append('=').append(c.getValue()).append("; ");
			}
			last.setRequestProperty("Cookie", cookie.toString());
			if (forwardedFor != null)
			{
				last.setRequestProperty("X-Forwarded-For", forwardedFor);
			}
			if (body != null)
			{
				last.setDoOutput(true);
				// The body type is guessed from its first character: a body starting with { is
				// sent as JSON, anything else as a form.
				last.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json"
						: "application/x-www-form-urlencoded");
				OutputStream out = last.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Reading the header fields sends the request. Each Set-Cookie updates the jar, and an
			// already expired cookie such as Max-Age=0 removes one, which is how logout and
			// used-up codes show up here.
			List<String> setCookies = last.getHeaderFields().get("Set-Cookie");
			for (int i = 0; setCookies != null && i < setCookies.size(); i++)
			{
				for (HttpCookie c : HttpCookie.parse(setCookies.get(i)))
				{
					if (c.hasExpired())
					{
						cookies.remove(c.getName());
					}
					else
					{
						cookies.put(c.getName(), c.getValue());
					}
				}
			}
			// For 4xx or 5xx, getInputStream throws; a 302 arrives with an empty body, so refused
			// pages read as "".
			InputStream in = last.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1)
			{
				reply.write(buffer, 0, length);
			}
			return new String(reply.toByteArray(), "UTF-8");
		}

		/** The first JSON line of the reply. */
		JSONObject json(String path, String body) throws Exception
		{
			// println ends the reply with a newline, so only the first line is parsed.
			return JSONObject.parseObject(call(path, body).split("\n")[0]);
		}

		JSONObject smsCode(String number) throws Exception
		{
			return json("/tenant/smsCode", "{\"MOBILEPHONE_NUMBER\":\"" + number + "\"}");
		}

		JSONObject registerTenant(String number, String vercode, String password) throws Exception
		{
			// The fields are nested under ins_value, which is the object ExampleHost.register
			// receives.
			return json("/tenant/register", "{\"ins_value\":{\"MOBILEPHONE_NUMBER\":\"" + number
					+ "\",\"vercode\":\"" + vercode + "\",\"PASSWORD\":\"" + password + "\"}}");
		}

		/** Password login, with the code that a host's captcha page stores under user_session_code. */
		JSONObject login(String number, String password, String vercode) throws Exception
		{
			// A fresh random key holds the code c0de in Redis, so a login sending vercode c0de
			// passes the code check; the tests expect any other vercode to give CODE 7.
			String code = UUID.randomUUID().toString();
			assertTrue(LoginUserInfoManager.set(code, "c0de"));
			cookies.put("user_session_code", code);
			return json("/login", "{\"MOBILEPHONE_NUMBER\":\"" + number + "\",\"PASSWORD\":\"" + password
					+ "\",\"vercode\":\"" + vercode + "\"}");
		}
	}

	private static String newNumber()
	{
		// The sum lies between 100000000 and 999999998 and so always has nine digits; dropping the
		// first leaves eight. For example, 23456789 gives 123456789, which becomes 13923456789.
		// The 139 prefix never matches the super user's number.
		return "139" + String.valueOf(100000000L + (long) (Math.random() * 899999999L)).substring(1);
	}

	/** A new tenant with password abc123, logged in. */
	private static Client loggedIn() throws Exception
	{
		String number = newNumber();
		Client client = new Client();
		client.smsCode(number);
		// Code 111111 is the one the smsCode job stores for every number in this host, as the
		// first test checks.
		assertEquals(0, client.registerTenant(number, "111111", "abc123").getIntValue("CODE"));
		assertEquals(0, client.login(number, "abc123", "c0de").getIntValue("CODE"));
		return client;
	}

	@Test
	public void smsCodeIsStoredForFiveMinutes() throws Exception
	{
		Client client = new Client();
		String number = newNumber();
		JSONObject reply = client.smsCode(number);
		assertEquals(0, reply.getIntValue("CODE"));
		String code = client.cookies.get(SMS_COOKIE);
		assertEquals(code, reply.getJSONObject("RESULT").getString(SMS_COOKIE));
		// The stored value is the number joined with the code.
		assertEquals(number + "111111", LoginUserInfoManager.get(code));
		try (Jedis jedis = new Jedis("localhost", 6379))
		{
			long ttl = jedis.ttl(code);
			// Five minutes, with a few seconds allowed for the round trip.
			assertTrue(ttl > 290 && ttl <= 300);
		}

		// 12345 is refused with CODE 1, and the already registered super user's number with CODE
		// 2.
		assertEquals(1, client.smsCode("12345").getIntValue("CODE"));
		assertEquals(2, client.smsCode(ExampleHost.SUPER_USER).getIntValue("CODE"));
	}

	@Test
	public void tenantRegistersWithTheRightCode() throws Exception
	{
		String number = newNumber();
		Client client = new Client();
		client.smsCode(number);
		// A wrong code gives 7. With the right code, password 123456 is refused with 3 and no
		// tenant is created.
		assertEquals(7, client.registerTenant(number, "222222", "abc123").getIntValue("CODE"));
		assertEquals(3, client.registerTenant(number, "111111", "123456").getIntValue("CODE"));
		assertFalse(ExampleHost.TENANTS.containsKey(number));

		Client other = new Client();
		// Two clients hold codes for the same number. Once the first has registered, the second is
		// refused with 2, the code for a number that already exists.
		other.smsCode(number);
		client.smsCode(number);
		assertEquals(0, client.registerTenant(number, "111111", "abc123").getIntValue("CODE"));
		assertEquals("abc123", ExampleHost.TENANTS.get(number).getString("PASSWORD"));
		// Registering uses up the SMS code, so its cookie is removed.
		assertFalse(client.cookies.containsKey(SMS_COOKIE));
		assertEquals(2, other.registerTenant(number, "111111", "abc123").getIntValue("CODE"));
	}

	@Test
	public void registerAndLoginLogsTheNewUserIn() throws Exception
	{
		String number = newNumber();
		Client client = new Client();
		client.smsCode(number);
		// /register logs in by number and SMS code, and ExampleHost.login creates the tenant. The
		// session_id and sign cookies must equal GLOBAL_SESSION_ID and GLOBAL_SIGN in the returned
		// user.
		JSONObject reply = client.json("/register", "{\"number\":\"" + number + "\",\"vercode\":\"111111\"}");
		assertEquals(0, reply.getIntValue("CODE"));
		JSONObject user = reply.getJSONObject("RESULT");
		assertEquals(number, user.getString("MOBILEPHONE_NUMBER"));
		assertEquals(user.getString("GLOBAL_SESSION_ID"), client.cookies.get("session_id"));
		assertEquals(user.getString("GLOBAL_SIGN"), client.cookies.get("sign"));
		assertFalse(client.cookies.containsKey(SMS_COOKIE));
	}

	@Test
	public void passwordLoginNeedsTheStoredCode() throws Exception
	{
		String number = newNumber();
		// The tenant is stored directly, skipping the SMS flow.
		ExampleHost.TENANTS.put(number, JSONObject.parseObject("{\"MOBILEPHONE_NUMBER\":\"" + number
				+ "\",\"PASSWORD\":\"abc123\"}"));
		Client client = new Client();
		// A wrong code is refused before any session is made.
		assertEquals(7, client.login(number, "abc123", "wrong").getIntValue("CODE"));
		assertFalse(client.cookies.containsKey("session_id"));
		// the login class's own error passes through
		assertEquals(8, client.login(number, "bad123", "c0de").getIntValue("CODE"));
		// a wrong password uses the code up too
		assertFalse(client.cookies.containsKey("user_session_code"));

		JSONObject reply = client.login(number, "abc123", "c0de");
		assertEquals(0, reply.getIntValue("CODE"));
		assertEquals(number, reply.getJSONObject("RESULT").getString("MOBILEPHONE_NUMBER"));
		assertTrue(client.cookies.containsKey("session_id"));
		assertFalse(client.cookies.containsKey("user_session_code"));
	}

	@Test
	public void checkLoginAnswersTheUserOnlyWithAGoodSign() throws Exception
	{
		Client client = loggedIn();
		JSONObject reply = client.json("/checkLogin", null);
		assertEquals(0, reply.getIntValue("CODE"));
		// RESULT here is a JSON string, not a nested object.
		assertEquals(client.cookies.get("session_id"),
				JSONObject.parseObject(reply.getString("RESULT")).getString("GLOBAL_SESSION_ID"));

		// No cookies and a sign that doesn't match the session both give CODE 5.
		assertEquals(5, new Client().json("/checkLogin", null).getIntValue("CODE"));
		client.cookies.put("sign", "0123456789abcdef0123456789abcdef");
		assertEquals(5, client.json("/checkLogin", null).getIntValue("CODE"));
	}

	@Test
	public void homeAnswersOnlyWhenLoggedIn() throws Exception
	{
		Client client = loggedIn();
		assertEquals("welcome home", client.json("/home", null).getString("RESULT"));

		Client stranger = new Client();
		// A stranger gets an empty 302 to /index.html, and so does a client that has session_id
		// but no sign.
		assertEquals("", stranger.call("/home", null));
		assertEquals(302, stranger.last.getResponseCode());
		assertEquals("/index.html", stranger.last.getHeaderField("Location"));
		Client noSign = new Client();
		noSign.cookies.put("session_id", client.cookies.get("session_id"));
		assertEquals("", noSign.call("/home", null));
		assertEquals(302, noSign.last.getResponseCode());
		assertFalse(LoginUserInfoManager.checkAuth(null, null, null));

		// Reflection blanks the shared login util's main_page, so a refused page answers with the
		// RETURN_TAG text instead of redirecting. The finally block restores MAIN_PAGE so later
		// tests see redirects again.
		Field field = SSOSessionManager.class.getDeclaredField("login_util");
		field.setAccessible(true);
		Object util = field.get(SSOSessionManager.getInstance());
		Field mainPage = util.getClass().getDeclaredField("main_page");
		mainPage.setAccessible(true);
		mainPage.set(util, "");
		try
		{
			assertEquals(Resource.getStrValue("RETURN_TAG"), stranger.call("/home", null).trim());
		}
		finally
		{
			mainPage.set(util, Resource.getStrValue("MAIN_PAGE"));
		}
	}

	@Test
	public void logoutEndsTheSession() throws Exception
	{
		Client client = loggedIn();
		String session = client.cookies.get("session_id");
		assertEquals(0, client.json("/logout", null).getIntValue("CODE"));
		// Logout expires the cookie and deletes the session from Redis, so replaying the old
		// session id gives 5.
		assertFalse(client.cookies.containsKey("session_id"));
		assertNull(LoginUserInfoManager.get(session));
		client.cookies.put("session_id", session);
		assertEquals(5, client.json("/checkLogin", null).getIntValue("CODE"));
	}

	@Test
	public void checkInterfaceLetsThroughOnlyAllowedPages() throws Exception
	{
		Client client = loggedIn();
		// /api/orders matches the user's pattern, and the servlet echoes the user back.
		JSONObject reply = client.json("/api/orders", null);
		assertEquals(client.cookies.get("session_id"),
				JSONObject.parseObject(reply.getString("RESULT")).getString("GLOBAL_SESSION_ID"));
		// /api/admin for an ordinary user and any page for a stranger both come back empty.
		assertEquals("", client.call("/api/admin", null));
		assertEquals("", new Client().call("/api/orders", null));

		Client admin = new Client();
		// The super user reaches /api/admin even though it is outside the single pattern.
		assertEquals(0, admin.login(ExampleHost.SUPER_USER, ExampleHost.SUPER_PASSWORD, "c0de").getIntValue("CODE"));
		assertEquals(0, admin.json("/api/orders", null).getIntValue("CODE"));
		assertEquals(0, admin.json("/api/admin", null).getIntValue("CODE"));
	}

	@Test
	public void eachCallIsRecordedAndPassesUnchanged() throws Exception
	{
		Client client = loggedIn();
		String marker = UUID.randomUUID().toString();
		// A form body with URL-encoded 中文 and a unique marker. The record must hold the session,
		// the path, the client IP, the user, the decoded request as JSON and the exact reply.
		String reply = client.call("/checkLogin", "note=%E4%B8%AD%E6%96%87&marker=" + marker);
		String[] record = recordOf(marker);
		assertEquals(client.cookies.get("session_id"), record[0]);
		assertEquals("/checkLogin", record[1]);
		assertEquals("127.0.0.1", record[2]);
		assertEquals(client.cookies.get("session_id"), JSONObject.parseObject(record[3]).getString("GLOBAL_SESSION_ID"));
		assertEquals("中文", JSONObject.parseObject(record[4]).getString("note"));
		assertEquals(reply, record[5]);
		assertEquals(0, JSONObject.parseObject(reply).getIntValue("CODE"));

		// The forwarded-for header makes the recorded IP its first address; the marker in the
		// query string still shows up in record[4].
		client.call("/checkLogin?marker=" + marker + "x", null, "203.0.113.9, 127.0.0.1");
		assertEquals("203.0.113.9", recordOf(marker + "x")[2]);
	}

	/** The record of the call whose request held marker: the filter records after the reply has gone out. */
	private static String[] recordOf(String marker) throws Exception
	{
		// Up to 50 tries, 100 ms apart, about five seconds in all, before the test fails.
		for (int i = 0; i < 50; i++)
		{
			for (String[] record : ExampleHost.RECORDS)
			{
				if (record[4].contains(marker))
				{
					return record;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no record of " + marker);
	}

	@Test
	public void idleSessionExpires() throws Exception
	{
		Client client = loggedIn();
		String session = client.cookies.get("session_id");
		// Backdates the session's _active_time key to SESSION_TIMEOUT seconds plus one second ago
		// (with a timeout of 1800, that is 1801 s). The next check finds the session idle, answers
		// 5 and deletes it.
		long idle = System.currentTimeMillis() - Resource.getIntValue("SESSION_TIMEOUT") * 1000L - 1000;
		assertTrue(LoginUserInfoManager.set(session + "_active_time", String.valueOf(idle)));
		assertEquals(5, client.json("/checkLogin", null).getIntValue("CODE"));
		assertNull(LoginUserInfoManager.get(session));
	}

	@Test
	public void formBodyReachesTheServlet() throws Exception
	{
		String number = newNumber();
		ExampleHost.TENANTS.put(number, JSONObject.parseObject("{\"MOBILEPHONE_NUMBER\":\"" + number
				+ "\",\"PASSWORD\":\"密码abc1\"}"));
		String code = UUID.randomUUID().toString();
		LoginUserInfoManager.set(code, "c0de");
		Client client = new Client();
		client.cookies.put("user_session_code", code);
		// The password 密码abc1 arrives URL-encoded in a form body, so the login reads parameters
		// from a parsed form.
		JSONObject reply = client.json("/login", "MOBILEPHONE_NUMBER=" + number
				+ "&PASSWORD=%E5%AF%86%E7%A0%81abc1&vercode=c0de");
		assertEquals(0, reply.getIntValue("CODE"));

		// a JSON body over the read buffer, its characters split between reads
		String longPassword = "ab1" + new String(new char[700]).replace('\0', '密');
		// The stored password is changed directly so the second login can use it.
		ExampleHost.TENANTS.get(number).put("PASSWORD", longPassword);
		assertEquals(0, client.login(number, longPassword, "c0de").getIntValue("CODE"));
	}
}

/*
 * Host plug-in that fills three configured roles at once: tenant registry, login and rights
 * provider, and call logger. Tenants live in a static concurrent map keyed by phone number and
 * seeded with the super user, so registration, login and the tests all see the same data. Each
 * logged call is appended to a static list that the tests poll. login either takes an SMS-verified
 * number or checks a password, and answers with the tenant minus PASSWORD through ResponseUtil.
 */
package com.ai.sso.example;

import com.ai.sso.external.UserLoginIntf;
import com.ai.sso.util.ResponseUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The example host application's plug-in, named by USER_LOGIN_AUTH_CLASS, TENANT_REGISTER_CLASS
 * and LOGGING_INTERFACE_CLASS: tenants and call records are kept in memory.
 */
public class ExampleHost implements UserLoginIntf
{
	private static final Log log = LogFactory.getLog(ExampleHost.class);
	/**
	 * The number that isSuperUser recognizes; together with the password below, it is the seeded
	 * account the tests log in with.
	 */
	public static final String SUPER_USER = "13800000000";
	public static final String SUPER_PASSWORD = "admin123";
	/** number -> tenant */
	public static final Map<String,JSONObject> TENANTS = new ConcurrentHashMap<String,JSONObject>();
	/** session, url, ip, user, request, reply of each call */
	public static final List<String[]> RECORDS = new CopyOnWriteArrayList<String[]>();

	/**
	 * Runs before any request, so the super user can log in without registering; this tenant has
	 * no NAME.
	 */
	static
	{
		JSONObject admin = new JSONObject();
		admin.put("MOBILEPHONE_NUMBER", SUPER_USER);
		admin.put("PASSWORD", SUPER_PASSWORD);
		TENANTS.put(SUPER_USER, admin);
	}

	// TENANT_REGISTER_CLASS
	public Boolean checkNotUniqueCreate(String phone)
	{
		// true means the number is already taken, that is, not unique.
		return TENANTS.containsKey(phone);
	}

	public String register(JSONObject ins_value)
	{
		// Only the number, password and name are copied, so vercode and any other submitted field
		// are dropped.
		JSONObject tenant = new JSONObject();
		tenant.put("MOBILEPHONE_NUMBER", ins_value.getString("MOBILEPHONE_NUMBER"));
		tenant.put("PASSWORD", ins_value.getString("PASSWORD"));
		tenant.put("NAME", ins_value.getString("NAME"));
		// putIfAbsent checks and inserts in one step. It gives null on success, or an error
		// message when the number exists, and then the earlier tenant stays unchanged.
		return TENANTS.putIfAbsent(tenant.getString("MOBILEPHONE_NUMBER"), tenant) == null ? null : "already registered";
	}

	// USER_LOGIN_AUTH_CLASS
	public JSONObject login(HttpServletRequest request, HttpServletResponse response, JSONObject params)
	{
		JSONObject tenant;
		// The servlet path picks the mode: /register logs in by number alone, and any other path
		// needs a matching password.
		if ("/register".equals(request.getServletPath()))
		{
			// RegisterServlet has checked the SMS code sent to this number: a new number is registered
			String number = params.getString("number");
			JSONObject created = new JSONObject();
			created.put("MOBILEPHONE_NUMBER", number);
			// An existing number is kept as it is, and get returns whichever tenant is stored, new
			// or old. A newly created tenant has no PASSWORD.
			TENANTS.putIfAbsent(number, created);
			tenant = TENANTS.get(number);
		}
		else
		{
			// String.valueOf turns a missing number into the text "null", because a
			// ConcurrentHashMap lookup with a null key throws; the lookup then simply misses.
			tenant = TENANTS.get(String.valueOf(params.getString("MOBILEPHONE_NUMBER")));
			String password = params.getString("PASSWORD");
			// An unknown number, a missing password and a wrong one all give the same error, code
			// 8, which the tests expect to reach the client unchanged.
			if (tenant == null || password == null || !password.equals(tenant.getString("PASSWORD")))
			{
				return ResponseUtil.ErrorInfo("FAIL", 8L, "wrong number or password");
			}
		}
		JSONObject user = new JSONObject(tenant);
		user.remove("PASSWORD");
		// The user goes back as a JSON string in RESULT.
		return ResponseUtil.ResultInfo(user.toString());
	}

	public boolean isSuperUser(JSONObject user)
	{
		// Identity is by number only; a user without MOBILEPHONE_NUMBER is never super.
		return SUPER_USER.equals(user.getString("MOBILEPHONE_NUMBER"));
	}

	public JSONObject getUserDataAuth(HttpServletRequest request, HttpServletResponse response, JSONObject user)
	{
		return null;
	}

	public JSONArray getUserInterfaceAuth(HttpServletRequest request, HttpServletResponse response, JSONObject user)
	{
		// Every ordinary user gets one pattern; the tests expect /api/orders to pass and
		// /api/admin to be refused.
		JSONArray allowed = new JSONArray();
		allowed.add("^/api/orders");
		return allowed;
	}

	public JSONArray getUserEntryAuth(HttpServletRequest request, HttpServletResponse response, JSONObject user)
	{
		return null;
	}

	public void logout(HttpServletRequest request, HttpServletResponse response, JSONObject params)
	{
	}

	public String getRequestURL(HttpServletRequest request, HttpServletResponse response, JSONObject user)
	{
		// The request URI excludes the query string and includes the context path, which is empty
		// in this host.
		return request.getRequestURI();
	}

	// LOGGING_INTERFACE_CLASS
	public void RecordLog(String session, String url, String ip, String userInfo, String request, String response)
	{
		// One array per call, in call order. The copy-on-write list lets test threads iterate
		// while request threads append, and recordOf looks for its marker in index 4, the request.
		RECORDS.add(new String[] {session, url, ip, userInfo, request, response});
		log.info("call " + url + " from " + ip + " session=" + session + " user=" + userInfo
				+ " request=" + request + " reply=" + response);
	}
}

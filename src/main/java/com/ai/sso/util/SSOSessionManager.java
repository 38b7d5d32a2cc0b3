/*
 * A lazily created singleton that fronts a LoginUserInfoIntf implementation: each public method
 * hands its arguments to one shared LoginUserInfoUtil object and returns its result as is.
 * Building the instance also starts a background thread that sleeps, calls checkUserInfo on that
 * same object, and repeats forever. Request-handling calls and the periodic check therefore work
 * on one shared object. Callers reach all of it through getInstance, and the first such call
 * causes the construction and the thread start.
 */
package com.ai.sso.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSOSessionManager implements Runnable {
	/**
	 * Read once when the class initialises; the setting is taken as seconds and turned into
	 * milliseconds, so 30 becomes 30000.
	 */
	private static int intervalTimes=Resource.getIntValue("SESSION_INTERVAL")*1000;
	/**
	 * One implementation object per manager, used both by request threads and by the checker
	 * thread started in the constructor.
	 */
	LoginUserInfoIntf login_util = new LoginUserInfoUtil();
	/**
	 * The JVM initialises Holder only on the first getInstance call, and runs class initialisation
	 * once. This yields one manager and one checker thread without explicit locking.
	 */
	private static class Holder {
		public final static SSOSessionManager manager = new SSOSessionManager();
	}
	public static SSOSessionManager getInstance() {
		return Holder.manager;
	}

	/**
	 * Field initialisers run before this body, so login_util is already set when the new thread
	 * calls run. The thread inherits daemon status from whichever thread first calls getInstance.
	 */
	private SSOSessionManager() {
		new Thread(this).start();
	}
	/**
	 * Covers calling the static Thread.sleep through currentThread().
	 */
	@SuppressWarnings("static-access")
	@Override
	public void run() {
		// The wait is never below 10 seconds. A setting of 5 gives 5000, which is not above 10000,
		// so 10000 is kept. A setting of 60 gives 60000, which is used.
		long delay_time=10000;
		if(intervalTimes>10000)delay_time=intervalTimes;
		while(true){
			// An interrupt is swallowed and the loop goes on, so interrupting this thread does not
			// end it.
			try {Thread.currentThread().sleep(delay_time);} catch (InterruptedException e) {}
			// An exception thrown by one check is dropped, so that the next check still runs.
			try {login_util.checkUserInfo();} catch (RuntimeException e) {}
		}
	}

	/**
	 * This and each method below pass their arguments unchanged to login_util. What they do,
	 * including on null or unknown ids, is defined by that implementation.
	 */
	public boolean addUserInfo(String sessId,JSONObject userInfo,long active_time,String random) {
		return login_util.addUserInfo(sessId, userInfo, active_time, random);
	}
	public JSONObject removeUserInfo(String sessId) {
		return login_util.removeUserInfo(sessId);
	}

	public boolean checkUser(String sessId) {
		return login_util.checkUser(sessId);
	}
	public JSONObject getSessionUserInfo(HttpServletRequest request) {
		return login_util.getSessionUserInfo(request);
	}
	public JSONObject getUserInfo(HttpServletRequest request) {
		return login_util.getUserInfo(request);
	}
	public boolean checkAuth(ServletRequest request,ServletResponse response,FilterChain filterChain) {
		return login_util.checkAuth(request, response, filterChain);
	}
	public JSONObject getUserInfo(String sessionId) {
		return login_util.getUserInfo(sessionId);
	}
	public boolean checkUserSign(String sessionId,String sign) {
		return login_util.checkUserSign(sessionId, sign);
	}
	public boolean setSessionInfo(String sessionId,String value,String prefix) {
		return login_util.setSessionInfo(sessionId, value, prefix);
	}
	public String getSessionInfo(String sessionId,String prefix) {
		return login_util.getSessionInfo(sessionId, prefix);
	}
	public boolean delSessionInfo(String sessionId,String prefix) {
		return login_util.delSessionInfo(sessionId, prefix);
	}
	public String getCookie(HttpServletRequest httprequest,String key) {
		return login_util.getCookie(httprequest,key);
	}
	public void redirectPortalHome(HttpServletRequest request, HttpServletResponse response) {
		login_util.redirectPortalHome(request, response);
	}
	public void setCookie(HttpServletRequest request, HttpServletResponse response, String key,String value) {
		login_util.setCookie(request, response, key,value);
	}
	public void delCookie(HttpServletRequest request, HttpServletResponse response, String key,String value) {
		login_util.delCookie(request, response, key,value);
	}
	public void sendRedirectUrl(HttpServletRequest request, HttpServletResponse response, String servletUrl) throws IOException, UnsupportedEncodingException {
		login_util.sendRedirectUrl(request, response, servletUrl);
	}
	public String getRandomString(int length) {
		return login_util.getRandomString(length);
	}
	public Cookie newCookie(HttpServletRequest request,String name,String value) {
		return login_util.newCookie(request, name, value);
	}
	public Cookie newCookie(HttpServletRequest request,String name,String value,boolean isEncode,String domain) {
		return login_util.newCookie(request, name, value,isEncode,domain);
	}
	public void checkLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		login_util.checkLogin(request, response);
	}
	public boolean checkVerCode(HttpServletRequest request, HttpServletResponse response, JSONObject params,String userSessionCode) throws IOException {
		return login_util.checkVerCode(request, response, params, userSessionCode);
	}
	public void checkLoginIn(HttpServletRequest request, HttpServletResponse response, JSONObject params) {
		login_util.checkLoginIn(request, response, params);
	}
	public void checkLoginIn(HttpServletRequest request, HttpServletResponse response, JSONObject params,String login_class) {
		login_util.checkLoginIn(request, response, params,login_class);
	}
	public void loginIn(HttpServletRequest request, HttpServletResponse response) {
		login_util.loginIn(request, response);
	}
	
	public void logout(HttpServletRequest request, HttpServletResponse response) {
		login_util.logout(request, response);
	}
	public String setSessionUser(HttpServletRequest request, HttpServletResponse response,JSONObject user_info,String sessionKey) {
		return login_util.setSessionUser(request, response,user_info,sessionKey);
	}

	public boolean isLogin(HttpServletRequest request, HttpServletResponse response) {
		return login_util.isLogin(request, response);
	}
	public boolean checkInterface(HttpServletRequest request, HttpServletResponse response) {
		return login_util.checkInterface(request, response);
	}
	/**
	 * The plain key-value calls also go through the same shared object that the background check
	 * uses.
	 */
	public boolean set(String key,String value) {
		return login_util.set(key, value);
	}
	public boolean setex(String key,String value, int second) {
		return login_util.setex(key, value, second);
	}
	public String get(String key) {
		return login_util.get(key);
	}
	public boolean del(String key) {
		return login_util.del(key);
	}

}

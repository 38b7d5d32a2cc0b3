/*
 * Declares the login and session contract: storing, reading and removing a user's JSON record by
 * session id, checking login state, signatures and verification codes on servlet requests,
 * handling cookies and redirects, and plain key-value set, setex, get and del. It holds no code or
 * state. LoginUserInfoManager has a static method with the same name and parameters for every
 * operation here except checkUserInfo, and forwards each one to SSOSessionManager.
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

/**
登录接口类
*/
public interface LoginUserInfoIntf
{
	
	/**
	 * Besides the JSON user record, takes an active time as a long and a random string, and
	 * reports the outcome as a boolean.
	 */
	public boolean addUserInfo(String sessId,JSONObject userInfo,long active_time,String random);
    
    public JSONObject removeUserInfo(String sessId);
    
    public boolean checkUser(String sessId);
    
    public JSONObject getSessionUserInfo(HttpServletRequest request);
    
    /**
     * getUserInfo is overloaded: this form starts from the servlet request, the one below from a
     * bare session id, so a caller that already holds the id needs no request.
     */
    public JSONObject getUserInfo(HttpServletRequest request);
    
    public boolean checkAuth(ServletRequest request,ServletResponse response,FilterChain filterChain);
    
    public JSONObject getUserInfo(String sessId);
    
    public boolean checkUserSign(String sessionId,String sign);
    
    /**
     * setSessionInfo, getSessionInfo and delSessionInfo each take a session id together with a
     * prefix string.
     */
    public boolean setSessionInfo(String sessionId,String value,String prefix);
    
    public String getSessionInfo(String sessionId,String prefix);
    
    public boolean delSessionInfo(String sessionId,String prefix);
    
    /**
     * The only operation here that takes and returns nothing, and the only one with no static
     * counterpart in LoginUserInfoManager.
     */
    public void checkUserInfo();
    
    public String getCookie(HttpServletRequest httprequest,String key);
    
    public void redirectPortalHome(HttpServletRequest request,HttpServletResponse response);
    
    public void setCookie(HttpServletRequest request,HttpServletResponse response,String key,String value);
    
    public void delCookie(HttpServletRequest request,HttpServletResponse response,String key,String value);
    
    public void sendRedirectUrl(HttpServletRequest request, HttpServletResponse response,String servletUrl) throws IOException, UnsupportedEncodingException; 
    
    public String getRandomString(int length);
    
    public Cookie newCookie(HttpServletRequest request,String name,String value);
    
    /**
     * Extends the three-argument newCookie with an encoding flag and a cookie domain.
     */
    public Cookie newCookie(HttpServletRequest request,String name,String value,boolean isEncode,String domain);
    
    public void checkLogin(HttpServletRequest request,HttpServletResponse response) throws IOException;
    
    public boolean checkVerCode(HttpServletRequest req,HttpServletResponse res,JSONObject params,String userSessionCode) throws IOException;
    
    public void checkLoginIn(HttpServletRequest request,HttpServletResponse response, JSONObject params);
   
    /**
     * Adds a login_class string to the three-argument checkLoginIn.
     */
    public void checkLoginIn(HttpServletRequest request,HttpServletResponse response, JSONObject params,String login_class);
    
    public void loginIn(HttpServletRequest request,HttpServletResponse response);
 
    public void logout(HttpServletRequest request,HttpServletResponse response);

    public String setSessionUser(HttpServletRequest request,HttpServletResponse response, JSONObject userInfo,String sessionKey);
	
	public boolean isLogin(HttpServletRequest request,HttpServletResponse response);
	
	public boolean checkInterface(HttpServletRequest request,HttpServletResponse response);
	
	public boolean set(String key,String value);
	
	/**
	 * Differs from set only by the extra int parameter named second.
	 */
	public boolean setex(String key,String value,int second);
	
	public String get(String key);
	
	public boolean del(String key);
}

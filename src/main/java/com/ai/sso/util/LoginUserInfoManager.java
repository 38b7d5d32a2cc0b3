/*
 * Gives static access to the login and session operations: every method here passes its arguments
 * unchanged to the object returned by SSOSessionManager.getInstance() and returns that object's
 * result, or nothing for void methods. The class keeps no fields, so it needs no setup and imposes
 * no call order of its own; any state shared between calls, such as a user record stored and later
 * read back by session id, lives outside this class. The checked exceptions declared here,
 * IOException from sendRedirectUrl, checkLogin and checkVerCode, come straight from the delegate.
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
登录管理器
*/
public class LoginUserInfoManager
{
	
	/**
	 * The instance is fetched anew on each call rather than cached, so every method sees whatever
	 * object getInstance returns at that moment.
	 */
	public static boolean set(String key,String value)
	{
		return SSOSessionManager.getInstance().set(key,value);
	}
	
	public static boolean setex(String key,String value,int second)
	{
		return SSOSessionManager.getInstance().setex(key,value,second);
	}
	
	public static String get(String key)
	{
		return SSOSessionManager.getInstance().get(key);
	}
	
	public static boolean del(String key)
	{
		return SSOSessionManager.getInstance().del(key);
	}
	
	/**
	 * Arguments, including active_time and random, are handed over without checks, so nulls and
	 * out-of-range values reach the delegate as given.
	 */
	public static boolean addUserInfo(String sessId,JSONObject userInfo,long active_time,String random)
    {
        return SSOSessionManager.getInstance().addUserInfo(sessId,userInfo,active_time,random);
    }
    
    /**
     * Returns the delegate's result directly, so the caller receives whatever JSONObject, or null,
     * removeUserInfo yields there.
     */
    public static JSONObject removeUserInfo(String sessId)
    {
        return SSOSessionManager.getInstance().removeUserInfo(sessId);
    }
    
    public static boolean checkUser(String sessId)
    {
        return SSOSessionManager.getInstance().checkUser(sessId);
    }
    
    public static JSONObject getSessionUserInfo(HttpServletRequest request)
    {
        return SSOSessionManager.getInstance().getSessionUserInfo(request);
    }
    
    /**
     * Of the two getUserInfo overloads, this one resolves the user from the request and the one
     * below from a session id string.
     */
    public static JSONObject getUserInfo(HttpServletRequest request)
    {
        return SSOSessionManager.getInstance().getUserInfo(request);
    }
    
    /**
     * Unlike the other checks, which take HTTP types, this takes the generic ServletRequest and
     * ServletResponse with the FilterChain and forwards all three.
     */
    public static boolean checkAuth(ServletRequest request,ServletResponse response,FilterChain filterChain)
    {
        return SSOSessionManager.getInstance().checkAuth(request,response,filterChain);
    }
    
    public static JSONObject getUserInfo(String sessId)
    {
        return SSOSessionManager.getInstance().getUserInfo(sessId);
    }
    
    public static boolean checkUserSign(String sessionId,String sign)
    {
        return SSOSessionManager.getInstance().checkUserSign(sessionId,sign);
    }
    
    /**
     * setSessionInfo, getSessionInfo and delSessionInfo forward the session id and prefix in the
     * same order; since both are String, swapping them is not caught by the compiler.
     */
    public static boolean setSessionInfo(String sessionId,String value,String prefix)
    {
        return SSOSessionManager.getInstance().setSessionInfo(sessionId,value,prefix);
    }
    
    public static String getSessionInfo(String sessionId,String prefix)
    {
        return SSOSessionManager.getInstance().getSessionInfo(sessionId,prefix);
    }
    
    public static boolean delSessionInfo(String sessionId,String prefix)
    {
        return SSOSessionManager.getInstance().delSessionInfo(sessionId,prefix);
    }
    
    public static String getCookie(HttpServletRequest httprequest,String key)
    {
        return SSOSessionManager.getInstance().getCookie(httprequest,key);
    }
    
    public static void redirectPortalHome(HttpServletRequest request,HttpServletResponse response)
    {
        SSOSessionManager.getInstance().redirectPortalHome(request,response);
    }
    
    public static void setCookie(HttpServletRequest request,HttpServletResponse response,String key,String value)
    {
        SSOSessionManager.getInstance().setCookie(request,response,key,value);
    }
    
    public static void delCookie(HttpServletRequest request,HttpServletResponse response,String key,String value)
    {
        SSOSessionManager.getInstance().delCookie(request,response,key,value);
    }
    
    /**
     * UnsupportedEncodingException is a subclass of IOException, so a caller catching IOException
     * covers both declared exceptions.
     */
    public static void sendRedirectUrl(HttpServletRequest request, HttpServletResponse response,String servletUrl) throws IOException, UnsupportedEncodingException
    {
        SSOSessionManager.getInstance().sendRedirectUrl(request,response,servletUrl);
    }
    
    public static String getRandomString(int length)
    {
        return SSOSessionManager.getInstance().getRandomString(length);
    }
    
    public static Cookie newCookie(HttpServletRequest request,String name,String value)
    {
        return SSOSessionManager.getInstance().newCookie(request,name,value);
    }
    
    /**
     * The five-argument form adds an encoding flag and a cookie domain to the three-argument one.
     */
    public static Cookie newCookie(HttpServletRequest request,String name,String value,boolean isEncode,String domain)
    {
        return SSOSessionManager.getInstance().newCookie(request,name,value,isEncode,domain);
    }
    
    public static void checkLogin(HttpServletRequest request,HttpServletResponse response) throws IOException
    {
        SSOSessionManager.getInstance().checkLogin(request,response);
    }
    
    public static boolean checkVerCode(HttpServletRequest req,HttpServletResponse res,JSONObject params,String userSessionCode) throws IOException
    {
        return SSOSessionManager.getInstance().checkVerCode(req,res,params,userSessionCode);
    }
    
    public static void checkLoginIn(HttpServletRequest request,HttpServletResponse response, JSONObject params)
    {
    	SSOSessionManager.getInstance().checkLoginIn(request,response,params);
    }
   
    /**
     * Same as the three-argument checkLoginIn with an added login_class string.
     */
    public static void checkLoginIn(HttpServletRequest request,HttpServletResponse response, JSONObject params,String login_class)
    {
    	SSOSessionManager.getInstance().checkLoginIn(request,response,params,login_class);
    }
    
    public static void loginIn(HttpServletRequest request,HttpServletResponse response)
    {
    	SSOSessionManager.getInstance().loginIn(request,response);
    }
 
    public static void logout(HttpServletRequest request,HttpServletResponse response)
    {
    	SSOSessionManager.getInstance().logout(request,response);
    }

    /**
     * Forwards the session key as given and returns the delegate's String unchanged.
     */
    public static String setSessionUser(HttpServletRequest request,HttpServletResponse response, JSONObject userInfo,String sessionKey)
	{
    	return SSOSessionManager.getInstance().setSessionUser(request,response,userInfo,sessionKey);
	}
	
	public static boolean isLogin(HttpServletRequest request,HttpServletResponse response)
	{
		return SSOSessionManager.getInstance().isLogin(request,response);
	}
	
	/**
	 * Returns the delegate's boolean unchanged.
	 */
	public static boolean checkInterface(HttpServletRequest request,HttpServletResponse response)
	{
		return SSOSessionManager.getInstance().checkInterface(request,response);
	}
	
}

/*
 * Contract that a host application implements so the SSO layer can log users in and out and learn
 * what they may reach. Each method gets the servlet request and response along with a JSON user or
 * JSON parameters. In the test host, getUserInterfaceAuth returns patterns that are matched
 * against getRequestURL, and the super user also reaches URLs outside them.
 */
package com.ai.sso.external;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
用户登录接口，由宿主应用实现，类名配置在USER_LOGIN_AUTH_CLASS
*/
public interface UserLoginIntf
{
	/**
	 * 登录：成功时CODE为0，RESULT为用户信息的JSON串（见ResponseUtil）
	 */
	public JSONObject login(HttpServletRequest request,HttpServletResponse response,JSONObject params);

	/**
	 * Decided from the user JSON alone; the test host compares MOBILEPHONE_NUMBER with one fixed
	 * number.
	 */
	public boolean isSuperUser(JSONObject user);

	public JSONObject getUserDataAuth(HttpServletRequest request,HttpServletResponse response,JSONObject user);

	/**
	 * 接口权限：URL正则表达式列表
	 */
	public JSONArray getUserInterfaceAuth(HttpServletRequest request,HttpServletResponse response,JSONObject user);

	public JSONArray getUserEntryAuth(HttpServletRequest request,HttpServletResponse response,JSONObject user);

	public void logout(HttpServletRequest request,HttpServletResponse response,JSONObject params);

	/**
	 * 用于接口权限匹配的请求URL
	 */
	public String getRequestURL(HttpServletRequest request,HttpServletResponse response,JSONObject user);
}

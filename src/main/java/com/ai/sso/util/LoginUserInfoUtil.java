/*
 * Manages login sessions for servlet requests: it signs users in through a login class named in
 * configuration and keeps each session's user JSON, last-activity time and random salt in a cache
 * class that is also loaded by name through reflection. It mirrors the user JSON in an in-memory
 * map. Clients carry session_id and sign cookies, or headers with '-' in place of '_'. The login
 * path runs loginIn, checkVerCode, checkLoginIn, setSessionUser and then addUserInfo. Later
 * requests pass through isLogin, checkLogin or checkInterface, which rely on checkUserSign and
 * getUserInfo; getUserInfo pushes the expiry forward on each use and drops stale sessions.
 */
package com.ai.sso.util;

import com.ai.sso.external.UserLoginIntf;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginUserInfoUtil implements LoginUserInfoIntf {
	private Log log=LogFactory.getLog(LoginUserInfoUtil.class);
	/**
	 * In-memory copy of session id to user JSON, with an initial capacity of 100. checkUser and
	 * checkUserInfo read it, but getUserInfo always reads the cache first and only writes here.
	 */
	private Map userInfoMap=new ConcurrentHashMap(100);
	public final String COOKIE_DOMAIN=Resource.getStrValue("COOKIE_DOMAIN");
	/**
	 * A value of 0 turns off the cache class: set, setex and del then report true, while get and
	 * getTime return null, so no session data can be read back.
	 */
	public final int is_cache=Resource.getIntValue("COOKIE_IS_CACHE");
	/**
	 * The configured session timeout in seconds, turned into milliseconds; for example 1800
	 * becomes 1800000.
	 */
	private int timeoutMilSecs=Resource.getIntValue("SESSION_TIMEOUT")*1000;
	/**
	 * Max-age in seconds given to every cookie built by the five-argument newCookie.
	 */
	private int IMAXAGE=Resource.getIntValue("COOKIE_MAXAGE");
	private String user_login_auth_class=Resource.getStrValue("USER_LOGIN_AUTH_CLASS");
	private String cache_session_cls_name=Resource.getStrValue("COOKIE_CACHE_CLASS");
	private String main_page=Resource.getStrValue("MAIN_PAGE");
	private String return_info=Resource.getStrValue("RETURN_TAG");
	private String strPath=Resource.getStrValue("COOKIE_PATH");
	public final int is_check_interface=Resource.getIntValue("is_check_interface");
	public final String SESSION_DEFAULT_VERCODE=Resource.getStrValue("SESSION_DEFAULT_VERCODE","<DEFAULT_VERCODE>");
	
	/**
	 * Loads the configured cache class, builds a fresh instance with its no-arg constructor on
	 * every call and invokes its set(String,String). It returns true only when that call returns
	 * an object whose class name contains "Boolean". A missing class name, an unknown class or any
	 * reflective failure gives false.
	 */
	public  boolean set(String key,String value) {
		if(this.is_cache==0) {
			return true;
		}
		Class pclass=null;
		if(this.cache_session_cls_name==null||"".equals(this.cache_session_cls_name)) {
			
		}else {
			try {
				pclass=Class.forName(this.cache_session_cls_name);
			} catch (ClassNotFoundException e) {
			}
		}
		if(pclass==null) {
			return false;
		}
		Method method=null;
		try {
			method=pclass.getDeclaredMethod("set",new Class[] {String.class,String.class});
			Object o=method.invoke(pclass.newInstance(),key,value);
			// A null or non-Boolean result counts as a failed write, so addUserInfo reports
			// failure.
			if(o==null||o.getClass().getName().indexOf("Boolean")<0) {
				return false;
			}
			return (Boolean)o;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
		
	}
	
	/**
	 * Works like set, but calls the cache class's setex(String,String,int) to pass an expiry in
	 * seconds.
	 */
	public boolean setex(String key,String value,int second) {
		if(this.is_cache==0) {
			return true;
		}
		Class pclass=null;
		if(this.cache_session_cls_name==null||"".equals(this.cache_session_cls_name)) {
			
		}else {
			try {
				pclass=Class.forName(this.cache_session_cls_name);
			} catch (ClassNotFoundException e) {
			}
		}
		if(pclass==null) {
			return false;
		}
		Method method=null;
		try {
			method=pclass.getDeclaredMethod("setex",new Class[] {String.class,String.class,int.class});
			Object o=method.invoke(pclass.newInstance(),key,value,second);
			if(o==null||o.getClass().getName().indexOf("Boolean")<0) {
				return false;
			}
			return (Boolean)o;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
		
	}
	
	/**
	 * Reflective lookup of get(String) on a new cache instance. It returns null when caching is
	 * off, when the class can't be loaded or the call fails, and when no value is stored. A
	 * non-String result raises ClassCastException, which is caught and turned into null.
	 */
	public  String get(String key) {
		if(this.is_cache==0) {
			return null;
		}
		Class pclass=null;
		if(this.cache_session_cls_name==null||"".equals(this.cache_session_cls_name)) {
			
		}else {
			try {
				pclass=Class.forName(this.cache_session_cls_name);
			} catch (ClassNotFoundException e) {
			}
		}
		if(pclass==null) {
			return null;
		}
		Method method=null;
		try {
			method=pclass.getDeclaredMethod("get",new Class[] {String.class});
			Object o=method.invoke(pclass.newInstance(),key);
			if(o==null) {
				return null;
			}
			return (String)o;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
		
	}
	
	/**
	 * Reflective del(String). A null or non-Boolean result fails the unboxing cast, and the catch
	 * then turns it into false.
	 */
	public  boolean del(String key) {
		if(this.is_cache==0) {
			return true;
		}
		Class pclass=null;
		if(this.cache_session_cls_name==null||"".equals(this.cache_session_cls_name)) {
			
		}else {
			try {
				pclass=Class.forName(this.cache_session_cls_name);
			} catch (ClassNotFoundException e) {
			}
		}
		if(pclass==null) {
			return false;
		}
		Method method=null;
		try {
			method=pclass.getDeclaredMethod("del",new Class[] {String.class});
			Object o=method.invoke(pclass.newInstance(),key);
			return (Boolean)o;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
		
	}
	
	
	/**
	 * Calls the cache class's no-arg getTime and casts the result to String. It gives null under
	 * the same conditions as get.
	 */
	public   String getTime() {
		if(this.is_cache==0) {
			return null;
		}
		Class pclass=null;
		if(this.cache_session_cls_name==null||"".equals(this.cache_session_cls_name)) {
			
		}else {
			try {
				pclass=Class.forName(this.cache_session_cls_name);
			} catch (ClassNotFoundException e) {
			}
		}
		if(pclass==null) {
			return null;
		}
		Method method=null;
		try {
			method=pclass.getDeclaredMethod("getTime",new Class[0]);
			Object o=method.invoke(pclass.newInstance());
			return (String)o;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
		
	}
	
	/**
	 * The local map is updated before any cache write, so the session is visible to checkUser even
	 * when caching fails. Each of the three writes runs even if an earlier one failed, and a
	 * single false makes the whole result false. setSessionUser then falls back to an unsalted
	 * sign.
	 */
	public boolean addUserInfo(String sessId,JSONObject userInfo,long active_time,String random) {
		userInfoMap.put(sessId, userInfo);
		boolean bF=true;
		try {
			if(!set(sessId,userInfo.toString())) {
				bF=false;
			}
			log.debug("set active time="+sessId+" active_time="+active_time);
			if(!set(sessId+"_active_time",String.valueOf(active_time))) {
				bF=false;
			}
			if(!set(sessId+"_random",random)) {
				bF=false;
			}
		}catch(Exception ex) {
		}
		return bF;
		
	}
	
	/**
	 * Deletes the session entry along with every suffixed key that addUserInfo and checkLoginIn
	 * write, including the three permission entries, and then returns the local map's copy, or
	 * null if none was held.
	 */
	public JSONObject removeUserInfo(String sessId) {
		try {
			del(sessId);
			del(sessId+"_active_time");
			del(sessId+"_random");
			del(sessId+"_data_auth");
			del(sessId+"_interface_auth");
			del(sessId+"_entity_auth");
		}catch(Exception ex) {
		}
		return (JSONObject) userInfoMap.remove(sessId);
	}
	
	/**
	 * Looks only at the in-memory map, not the cache, so it can disagree with getUserInfo after a
	 * restart or after another node has logged the user in.
	 */
	public boolean checkUser(String sessId) {
		return userInfoMap.containsKey(sessId);
	}
	
	/**
	 * Same behavior as getUserInfo(HttpServletRequest): it resolves session_id from a cookie or
	 * the session-id header, and returns null when that value is missing or empty.
	 */
	public JSONObject getSessionUserInfo(HttpServletRequest request) {
		String sessionId=this.getCookie(request, "session_id");
		if(sessionId==null||"".equals(sessionId)) {
			return null;
		}
		return this.getUserInfo(sessionId);
	}
	public JSONObject getUserInfo(HttpServletRequest request) {
		String sessionId=this.getCookie(request, "session_id");
		if(sessionId==null||"".equals(sessionId)) {
			return null;
		}
		return this.getUserInfo(sessionId);
	}
	
	/**
	 * Always returns false, whatever the request.
	 */
	public boolean checkAuth(ServletRequest request, ServletResponse response, FilterChain filterChain) {
		return false;
	}
	
	/**
	 * Reads the user JSON from the cache; a null or unparseable value returns null. The stored
	 * last-activity time decides whether the session is still alive. When that time is missing or
	 * not a number it counts as 0, so the session is judged expired and is removed.
	 */
	public JSONObject getUserInfo(String sessId) {
		String us=get(sessId);
		try {
			JSONObject userInfo=JSONObject.parseObject(us);
			if(userInfo==null) {
				return null;
			}
			String tmp=get(sessId+"_active_time");
			long last_active_time=0;
			if(tmp!=null) {
				try {
					last_active_time=Long.parseLong(tmp);
				}catch(Exception ex) {
					last_active_time=0;
				}
			}
			long active_time=System.currentTimeMillis();
			try {
				//判断时间
				if(active_time<=(last_active_time+timeoutMilSecs+180)) {
					log.debug("set active time="+sessId+" active_time="+active_time);
					set(sessId+"_active_time",String.valueOf(active_time));
					userInfoMap.put(sessId, userInfo);
				}else {
					log.debug("remove user info key="+sessId+" active_time="+active_time+" last_active_time="+last_active_time);
					// An expired session has its cache keys and its local copy removed here. The
					// caller then gets null, as if the user had never logged in.
					this.removeUserInfo(sessId);
					userInfo=null;
				}
			}catch(Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			return userInfo;
		}catch(Exception ex) {
			log.debug(ex.getMessage(), ex);
			return null;
		}
	}
	
	/**
	 * Recomputes the sign as MD5 of session id followed by the cached _random value and compares
	 * it to the client's value. If no random is cached, for example when caching is off, the check
	 * fails. A successful match also refreshes _active_time.
	 */
	public boolean checkUserSign(String sessionId,String sign) {
		if(sign==null) {
			return false;
		}
		String p_str=sessionId;
		String random=get(sessionId+"_random");
		if(random==null||"".equals(random)) {
			return false;
		}
		p_str=p_str+random;
		String csign=CipherUtils.MD5Encode(p_str);
		boolean ret=sign.equals(csign);
		if(ret) {
			//sign ok
			long c_time=System.currentTimeMillis();
			log.debug("set active time="+sessionId+" c_time="+c_time);
			set(sessionId+"_active_time",String.valueOf(c_time));
		}
		return ret;
	}
	
	/**
	 * Stores a value under "<sessionId>_<prefix>". It returns true even when the cache write
	 * fails.
	 */
	public boolean setSessionInfo(String sessionId,String value,String prefix) {
		
		this.set(sessionId+"_"+prefix,value);
		
		return true;
	}
	
	/**
	 * Reads the value that setSessionInfo stored for the same session id and prefix.
	 */
	public String getSessionInfo(String sessionId,String prefix) {
		
		return get(sessionId+"_"+prefix);
	}
	
	/**
	 * Deletes "<sessionId>_<prefix>" and reports true whatever the cache answered.
	 */
	public boolean delSessionInfo(String sessionId,String prefix) {
		
		this.del(sessionId+"_"+prefix);
		
		return true;
	}
	
	/**
	 * Sweeps the local map. It copies the keys into a list first, then removes any session whose
	 * cached active time is older than the timeout. It uses no 180 ms margin, unlike getUserInfo.
	 * Entries with no cached active time leave only the map; the cache is not touched.
	 */
	public void checkUserInfo() {
		Iterator keyIter=userInfoMap.keySet().iterator();
		List<String> list=new ArrayList();
		while(keyIter.hasNext()) {
			String key=(String)keyIter.next();
			list.add(key);
		}
		for(int i=0;i<list.size();i++) {
			String key=list.get(i);
			String at=get(key+"_active_time");
			if(at!=null) {
				try {
					long atime=Long.parseLong(at);
					long c_time=System.currentTimeMillis();
					if(c_time>(atime+timeoutMilSecs)) {
						log.debug("remove user info key="+key+" c_time="+c_time+" atime="+atime+" timeoutMilSecs="+timeoutMilSecs);
						this.removeUserInfo(key);
					}
				}catch(Exception ex) {
					log.error(ex.getMessage(), ex);
				}
			}else {
				userInfoMap.remove(key);
			}
		}
		
		
	}
	
	/**
	 * Returns the first cookie whose name equals key. When there is none, it logs every header
	 * name at debug level and falls back to the header, which may be null.
	 */
	public String getCookie(HttpServletRequest httprequest,String key) {
		Cookie[] cookies= httprequest.getCookies();
		String tgc="";
		if (cookies == null || cookies.length <= 0){
		}else {
			for (int i = 0; i < cookies.length; i++){
				if (cookies[i].getName().equals(key)){
					tgc = cookies[i].getValue();
					return tgc;
				}
			}
		}
		Enumeration header=httprequest.getHeaderNames();
		while(header.hasMoreElements()) {
			Object o=header.nextElement();
			log.debug("name="+o.toString());
		}
		// fall back to a header named like the key, with '-' instead of '_'
		String hkey=key.replace('_', '-');
		tgc=httprequest.getHeader(hkey);
		return tgc;
	}
	
	
	public void redirectPortalHome(final HttpServletRequest request ,final HttpServletResponse response){
		try {
			
			// An empty MAIN_PAGE means the client gets the RETURN_TAG text as the response body
			// instead of a redirect. IOExceptions from either branch are swallowed.
			if(this.main_page!=null&&!"".equals(this.main_page)) {
				sendRedirectUrl(request,response,this.main_page);
			}else {
				response.getWriter().println(this.return_info);
			}
		} catch (IOException e) {
		}
	}
	
	/**
	 * The cookie domain comes from COOKIE_DOMAIN. When that is empty, the host part of the origin
	 * built from the request's scheme, server name and port is used. If parsing fails or yields no
	 * host, the empty configured value is kept.
	 */
	public   void setCookie(final HttpServletRequest request,final HttpServletResponse response,String key,String value){
		String origin=request.getScheme()+"://"+request.getServerName()+":"+request.getServerPort()+"/";
		String domain=this.COOKIE_DOMAIN;
		if(domain==null||"".equals(domain)) {
			try {
				URI u=new URI(origin);
				domain=u.getHost();
				if(domain==null||"".equals(domain)) {
					domain=this.COOKIE_DOMAIN;
				}
			}catch(Exception ex) {
				domain=this.COOKIE_DOMAIN;
			}
		}
		Cookie cookies=this.newCookie(request, key, value, false, domain);
		response.addCookie(cookies);	
	}
	
	/**
	 * Builds a cookie with the same domain rule as setCookie and the configured path, but with
	 * max-age 0. The browser deletes a cookie only when domain and path match the ones it was set
	 * with. The value is irrelevant to deletion but is still URL-encoded.
	 */
	public void delCookie(final HttpServletRequest request,final HttpServletResponse response,String key,String value) {
		String origin=request.getScheme()+"://"+request.getServerName()+":"+request.getServerPort()+"/";
		String domain=this.COOKIE_DOMAIN;
		if(domain==null||"".equals(domain)) {
			try {
				URI u=new URI(origin);
				domain=u.getHost();
				if(domain==null||"".equals(domain)) {
					domain=this.COOKIE_DOMAIN;
				}
			}catch(Exception ex) {
				domain=this.COOKIE_DOMAIN;
			}
		}
		
		if(value==null){
			value="";
		}
		try {
			value=URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		Cookie tempCookie = new Cookie(key, value);	
		tempCookie.setDomain(domain);
		tempCookie.setPath(this.strPath);
		tempCookie.setMaxAge(0);
		response.addCookie(tempCookie);
	}
	
	/**
	 * Issues a plain HTTP redirect to the given URL; the request argument is not used.
	 */
	public void sendRedirectUrl(final HttpServletRequest request ,final HttpServletResponse response ,String servletUrl) throws IOException,UnsupportedEncodingException{
		response.sendRedirect(servletUrl);
	}
	
    /**
     * Each character is drawn independently by SecureRandom from a 36-symbol alphabet of lowercase
     * letters and digits. A length of 32 gives 36^32 possible strings, and a length of 0 gives an
     * empty string.
     */
    public String getRandomString(int length){
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number=random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
     }
	
	/**
	 * Uses the configured COOKIE_DOMAIN directly, without the host fallback that setCookie
	 * applies.
	 */
	public  Cookie newCookie(final HttpServletRequest request ,String name,String value){
		return this.newCookie(request, name, value, true, this.COOKIE_DOMAIN);
	}
	
	/**
	 * A null value becomes an empty string. The value is then URL-encoded as UTF-8, so a space
	 * turns into '+'. Path and max-age come from configuration.
	 */
	public  Cookie newCookie(final HttpServletRequest request ,String name,String value,boolean isEncode,String domain){
		if(value==null){
			value="";
		}
		try {
			value=URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		Cookie tempCookie = new Cookie(name, value);
		
		tempCookie.setDomain(domain);
		tempCookie.setPath(this.strPath);
		tempCookie.setMaxAge(IMAXAGE);
		return tempCookie;
	}
	
	
	/**
	 * Writes a JSON answer instead of redirecting. The answer is the user info when both cookies
	 * are present, the session is alive and the sign matches; every other case, exceptions
	 * included, gives FAIL with code 5.
	 */
	public void checkLogin(HttpServletRequest request, HttpServletResponse response) throws IOException{
		response.setContentType("text/html; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		request.setCharacterEncoding("UTF-8");
		String ret="false";
		try{
			String sessionId=this.getCookie(request, "session_id");
			String sign=this.getCookie(request, "sign");
			if(sessionId==null||sign==null||"".equals(sign)||"".equals(sessionId)){
				JSONObject res=ResponseUtil.ErrorInfo("FAIL",5L,"没有登陆！");
				response.getWriter().println(res.toString());
				return;
			}
			// getUserInfo runs before the sign check, so a live session gets its activity time
			// pushed forward even when the sign then turns out wrong.
			JSONObject userinfo=getUserInfo(sessionId);
			if(userinfo==null){
				JSONObject res=ResponseUtil.ErrorInfo("FAIL",5L,"没有登陆！");
				response.getWriter().println(res.toString());
				return;
			}
			if(this.checkUserSign(sessionId, sign)) {
				//id is ok
				JSONObject res=ResponseUtil.ResultInfo(userinfo.toString());
				response.getWriter().println(res.toString());
				return;
			}else {
				JSONObject res=ResponseUtil.ErrorInfo("FAIL",5L,"没有登陆！");
				response.getWriter().println(res.toString());
				return;
			}
			
			
		}catch(Exception ex) {
			log.error(ex.getMessage(),ex);
			JSONObject res=ResponseUtil.ErrorInfo("FAIL",5L,"没有登陆！");
			response.getWriter().println(res.toString());
			return;
		}
	}
	
	
	/**
	 * On failure it writes its own error JSON to the response and returns false. Code 1 means no
	 * code was sent, 6 means no cookie or cached code was found, and 7 means a mismatch.
	 */
	public boolean checkVerCode(HttpServletRequest request, HttpServletResponse response,JSONObject params,String userSessionCode) throws IOException {
		JSONObject res=null;
		if(!params.containsKey("vercode")) {
			res=ResponseUtil.ErrorInfo("FAIL",1l,"无验证码！");
			log.debug("return="+res.toString());
			response.getWriter().println(res.toString());
			return false;
		}
		String vercode=params.getString("vercode");
		if(vercode==null||"".equals(vercode)) {
			res=ResponseUtil.ErrorInfo("FAIL",1l,"无验证码！");
			log.debug("return="+res.toString());
			response.getWriter().println(res.toString());
			return false;
		}
		//检查默认密码
		if(this.SESSION_DEFAULT_VERCODE.equals(vercode)) {
			return true;
		}
		//检查COOKIE密码
		//	3.1 取cookie session code
		String user_session_code=this.getCookie(request, userSessionCode);
		if(user_session_code==null||"".equals(user_session_code)) {
			res=ResponseUtil.ErrorInfo("FAIL",6l,"验证码校验错误！");
			log.debug("return="+res.toString());
			response.getWriter().println(res.toString());
			return false;
		}
		//  3.2 取缓存中的code
		String code=this.get(user_session_code);
		if(code==null||"".equals(code)) {
			res=ResponseUtil.ErrorInfo("FAIL",6l,"验证码校验错误！");
			log.debug("return="+res.toString());
			response.getWriter().println(res.toString());
			return false;
		}
		// The comparison ignores case, so "AbC" matches a stored "abc".
		if(!vercode.toLowerCase().equals(code.toLowerCase())) {
			res=ResponseUtil.ErrorInfo("FAIL",7l,"验证码不正确！");
			log.debug("return="+res.toString());
			response.getWriter().println(res.toString());
			return false;
		}
		
		
		return true;
	}
	
	
	public void checkLoginIn(HttpServletRequest request, HttpServletResponse response,JSONObject params) {
		this.checkLoginIn(request, response, params, null);
	}
	
	/**
	 * An explicit login_class wins; otherwise USER_LOGIN_AUTH_CLASS is used. A class that can't be
	 * loaded, instantiated or cast yields error code 2.
	 */
	public void checkLoginIn(HttpServletRequest request, HttpServletResponse response,JSONObject params,String login_class) {
		try{
			String auth_login_class=login_class;
			if(auth_login_class==null) {
				auth_login_class=this.user_login_auth_class;
			}
			if(auth_login_class==null) {
				JSONObject res=ResponseUtil.ErrorInfo("FAIL",2l,"没有配置登陆类USER_LOGIN_AUTH_CLASS！");
				response.getWriter().println(res.toString());
				return;
			}
			UserLoginIntf intf=null;
			Class pclass;
				try {
					pclass = Class.forName(auth_login_class);
					intf = (UserLoginIntf) pclass.newInstance();
				} catch (Exception e) {
				}
			if(intf==null) {
				JSONObject res=ResponseUtil.ErrorInfo("FAIL",2l,"没有配置登陆类USER_LOGIN_AUTH_CLASS！");
				response.getWriter().println(res.toString());
				return;
			}
			// The verification-code cookie and its cache entry are removed before the login
			// attempt. Each code therefore serves one try, whether the login succeeds or not.
			String user_session_code=this.getCookie(request, "user_session_code");
				if(user_session_code!=null) {
					this.delCookie(request, response, "user_session_code", user_session_code);
					if(!"".equals(user_session_code)) {
						this.del(user_session_code);
					}
				}
			JSONObject result=intf.login(request, response ,params);
			// Any login result without CODE 0 goes back to the client unchanged.
			if(!result.containsKey("CODE")||result.getInteger("CODE")!=0) {
				response.getWriter().println(result.toString());
				return;
			}
			String user_info=result.getString("RESULT");
			if(user_info==null||"".equals(user_info)) {
				JSONObject res=ResponseUtil.ErrorInfo("FAIL",3l,"登陆错误！");
				response.getWriter().println(res.toString());
				return;
			}
			//处理用户信息 
			JSONObject user=JSONObject.parseObject(user_info);
			// setSessionUser adds GLOBAL_SESSION_ID and GLOBAL_SIGN to this user object, sets the
			// cookies and returns the session id under which the permission keys below are stored.
			String sessionId=this.setSessionUser(request, response, user,null);
			if(!intf.isSuperUser(user)) {
				//非超级用户
				//处理用户数据权限信息
				JSONObject data_auth=intf.getUserDataAuth(request, response, user);
				// Data permissions are stored only when the object is non-empty. Interface and
				// entry permissions are stored whenever they are non-null, even as empty arrays;
				// checkInterface treats an empty interface array as no access.
				if(data_auth!=null&&!data_auth.isEmpty()) {
					set(sessionId+"_data_auth",data_auth.toString());
				}
				//处理用户接口权限信息
				JSONArray intf_auth=intf.getUserInterfaceAuth(request, response, user);
				if(intf_auth!=null) {
					set(sessionId+"_interface_auth",intf_auth.toString());
				}
				//处理用户入口权限信息
				JSONArray entity_auth=intf.getUserEntryAuth(request, response, user);
				if(entity_auth!=null) {
					set(sessionId+"_entity_auth",entity_auth.toString());
				}
			}
			//返回信息
			result.put("RESULT",user);
			response.getWriter().println(result.toString());
		}catch(Exception ex) {
			log.error(ex.getMessage(), ex);
			JSONObject res=ResponseUtil.ErrorInfo("FAIL",9999l,"异常错误！");
			log.debug("return="+res.toString());
			try {
				response.getWriter().println(res.toString());
			} catch (IOException e1) {
			}
			return;
		}
		
	}
	
	/**
	 * Entry point for a login request: it parses the request parameters, checks the verification
	 * code kept under the user_session_code cookie and then runs checkLoginIn with the configured
	 * login class.
	 */
	public void loginIn(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject params=ParamsUtil.getParams(request);
			//检查验证码
			if(!this.checkVerCode(request, response, params, "user_session_code")) {
				JSONObject res=ResponseUtil.ErrorInfo("FAIL",7l,"验证码不正确！");
				log.debug("return="+res.toString());
				try {
					// resetBuffer drops any uncommitted output, such as the error body that
					// checkVerCode already wrote, so that only this code-7 reply reaches the
					// client when the buffer has not been flushed.
					response.resetBuffer();
					response.getWriter().println(res.toString());
				} catch (IOException e) {
				}
				return;
			}
			this.checkLoginIn(request, response, params);
		}catch(Exception ex) {
			log.error(ex.getMessage(), ex);
			JSONObject res=ResponseUtil.ErrorInfo("FAIL",9999l,"异常错误！");
			log.debug("return="+res.toString());
			try {
				response.getWriter().println(res.toString());
			} catch (IOException e1) {
			}
			return;
		}
		
		
	}
	
	
	/**
	 * The configured login class's logout runs first, if it can be instantiated. The session is
	 * then removed from the cache and the map, both cookies are expired and the two HTTP session
	 * attributes are cleared. Any exception gives code 4.
	 */
	public void logout(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject params=ParamsUtil.getParams(request);
			if(user_login_auth_class!=null) {
				//获取到登陆类
				UserLoginIntf intf=null;
				Class pclass;
					try {
						pclass = Class.forName(user_login_auth_class);
						intf = (UserLoginIntf) pclass.newInstance();
					} catch (Exception ex) {
					}
				if(intf!=null) {
					intf.logout(request, response,params);
				}
			}
			String session_id=getCookie(request, "session_id");
			if(session_id!=null) removeUserInfo(session_id);
			
			delCookie(request, response, "session_id", "session_id");
			delCookie(request, response, "sign", "sign");
			request.getSession().removeAttribute("session_id");
			request.getSession().removeAttribute("USERINFO");
			JSONObject res=ResponseUtil.ResultInfo("登出成功");
			response.getWriter().println(res.toString());
			return;
		}catch(Exception ex) {
			JSONObject res=ResponseUtil.ErrorInfo("FAIL",4l,"登出错误！");
			log.debug("return="+res.toString());
			try {
				response.getWriter().println(res.toString());
			} catch (IOException e) {
			}
			return;
		}
	}
	
	/**
	 * Reuses sessionKey when it is non-empty and otherwise generates a random UUID. The session is
	 * registered through addUserInfo, and session_id and sign cookies are issued on the same
	 * domain that setCookie would use.
	 */
	public String setSessionUser(final HttpServletRequest request ,final HttpServletResponse response,JSONObject user_info,String sessionKey) {
		String sessionId=sessionKey;
		if(sessionId==null||"".equals(sessionId)) {
			sessionId=UUID.randomUUID().toString();
		}
		//生成随机
		String random_str=this.getRandomString(32);
		user_info.put("GLOBAL_SESSION_ID", sessionId);
		//add to cache
		long active_time=System.currentTimeMillis();
		String p_str=sessionId;
		boolean bF=this.addUserInfo(sessionId,user_info,active_time,random_str);
		// The sign is salted with the random string only when caching is on and all three cache
		// writes succeeded. Otherwise it is MD5 of the bare session id, which checkUserSign, since
		// it always appends the cached random, will not accept.
		if(is_cache==1&&bF) {
			p_str=sessionId+random_str;
		}
		String sign=CipherUtils.MD5Encode(p_str);
		user_info.put("GLOBAL_SIGN", sign);
		//处理用户信息 
		Cookie[] cookies = new Cookie[2];
		String origin=request.getScheme()+"://"+request.getServerName()+":"+request.getServerPort()+"/";
		String domain=this.COOKIE_DOMAIN;
		if(domain==null||"".equals(domain)) {
			try {
				URI u=new URI(origin);
				domain=u.getHost();
				if(domain==null||"".equals(domain)) {
					domain=this.COOKIE_DOMAIN;
				}
			}catch(Exception ex) {
				domain=this.COOKIE_DOMAIN;
			}
		}
		log.debug("domain="+domain);
		cookies[0] =this.newCookie(request, "session_id", sessionId,false,domain);
		cookies[1] =this.newCookie(request, "sign", sign,false,domain);
		for (int i = 0; i < cookies.length; i++) {
			response.addCookie(cookies[i]);
		}
		
		request.getSession().setAttribute("session_id", sessionId);
		request.getSession().setAttribute("USERINFO", user_info);
		// The CORS origin echoed here is the server's own scheme, host and port, not the caller's
		// Origin header.
		response.addHeader("Access-Control-Allow-origin",origin);
		response.addHeader("Access-Control-Allow-Credentials","true");
		response.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
		response.addHeader("Access-Control-Allow-Headers", "Origin, No-Cache, X-Requested-With, If-Modified-Since, Pragma, Last-Modified, Cache-Control, Expires, Content-Type, X-E4M-With");
		
		response.addHeader("Content-Type", "text/html; charset=utf-8");
		
		response.addHeader("P3P", "CP=CAO PSA OUR"); 
		return sessionId;
	}
	
	/**
	 * Returns false and redirects to the portal home, or prints RETURN_TAG, when the cookie is
	 * missing, the sign fails or the session has expired. On success the user JSON is copied into
	 * the HTTP session as SYSTEM_PARAMS.
	 */
	public boolean isLogin(HttpServletRequest request ,HttpServletResponse response) {
		String sessionId=getCookie(request,"session_id");
		if(sessionId==null||"".equals(sessionId)) {
			this.redirectPortalHome(request, response);
			return false;
		}
		
		String sign=getCookie(request,"sign");
		if(sessionId!=null&&!"".equals(sessionId)) {
			// A successful sign check rewrites _active_time to now before getUserInfo runs its
			// expiry test below.
			if(!this.checkUserSign(sessionId, sign)) {
				this.redirectPortalHome(request, response);
				return false;
			}
		}
		
		JSONObject login_userinfo=this.getUserInfo(sessionId);
		if(login_userinfo==null||login_userinfo.isEmpty()) {
			this.redirectPortalHome(request, response);
			return false;
		}
		request.getSession().setAttribute("SYSTEM_PARAMS", login_userinfo.toString());
		
		return true;
	}
	
	/**
	 * When is_check_interface is not 1 every request passes. Otherwise the request needs a live
	 * session and a loadable login class, and the user must be a super user or hold a cached
	 * interface permission pattern that matches the URL the login class reports.
	 */
	public boolean checkInterface(HttpServletRequest request ,HttpServletResponse response) {
		if(this.is_check_interface!=1) {
			return true;
		}
		String sessionId=getCookie(request,"session_id");
		if(sessionId==null||"".equals(sessionId)) {
			return false;
		}
		JSONObject login_userinfo=this.getUserInfo(sessionId);
		if(login_userinfo==null||login_userinfo.isEmpty()) {
			return false;
		}
		UserLoginIntf intf=null;
		Class pclass;
			try {
				pclass = Class.forName(this.user_login_auth_class);
				intf = (UserLoginIntf) pclass.newInstance();
			} catch (Exception ex) {
			}
		if(intf==null) {
			return false;
		}
		if(intf.isSuperUser(login_userinfo)) {
			//超级用户
			return true;
		}
		//非超级用户
		//接口权限检查
		JSONArray array=null;
		String tmp=this.get(sessionId+"_interface_auth");
		if(tmp==null||"".equals(tmp)) {
			return false;
		}
		//transfer 2 array
		try {
			array=JSONArray.parseArray(tmp);
		}catch(Exception ex) {
			return false;
		}
		if(array==null||array.isEmpty()) {
			return false;
		}
		String url=intf.getRequestURL(request, response, login_userinfo);
		if(url==null||"".equals(url)) {
			return false;
		}
		// Patterns are tested in order with find(), so a partial match is enough: the pattern
		// "/api/user" accepts "/api/user/list". A pattern that fails to compile is logged and
		// skipped.
		for(int i=0;i<array.size();i++) {
			String value=array.getString(i);
			try {
				Pattern p = Pattern.compile(value);  
				Matcher m = p.matcher(url);  
				if(m.find()) {
					return true;
				}
			}catch(Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}
		return false;
	}
	
}

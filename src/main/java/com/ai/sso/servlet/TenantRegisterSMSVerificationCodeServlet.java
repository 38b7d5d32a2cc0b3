/*
 * Issues a registration verification code for a mobile number. It checks the number against a
 * phone regex, then calls checkNotUniqueCreate through reflection on the class named by
 * TENANT_REGISTER_CLASS to reject numbers already registered. It stores number plus code for five
 * minutes via LoginUserInfoManager.setex under a per-client key, and puts that key in a cookie.
 * getUserSessionCode exposes the cookie name to the register servlets. On success it answers with
 * JSON that carries the key, while errors are logged and the output stream is closed in finally.
 */
package com.ai.sso.servlet;

import com.ai.sso.util.ParamsUtil;
import com.ai.sso.util.LoginUserInfoManager;
import com.ai.sso.util.Resource;
import com.ai.sso.util.ResponseUtil;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TenantRegisterSMSVerificationCodeServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory
			.getLog(TenantRegisterSMSVerificationCodeServlet.class);

	/**
	 * Serves as both the cookie name and the key of the session id inside the success JSON's
	 * RESULT object.
	 */
	private static String userSessionCode = "user_session_code_TenantRegisterSMSVerificationCode";

	private static String tenantRegisterClassPath = Resource
			.getStrValue("TENANT_REGISTER_CLASS");

	/**
	 * RegisterServlet and TenantRegisterServlet read this so they look up the same cookie this
	 * servlet sets.
	 */
	public static String getUserSessionCode() {

		return userSessionCode;

	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		request.setCharacterEncoding("UTF-8");// 设置编码

		OutputStream output = null;
		try {
			// 获取手机号码参数
			JSONObject params = ParamsUtil.getParams(request);
			log.debug("TenantRegisterSMSVerificationCodeServlet  request input params ="
					+ params.toString());

			// 检查参数合法性
			String mobilephoneNumber = params.getString("MOBILEPHONE_NUMBER");

			// Pattern.matches needs the whole string to match: an optional "+digits" prefix, then
			// 1, a second digit from 3, 4, 5, 7 or 8, then nine digits. "+8613800000000" passes,
			// while "12800000000" fails on its second digit; a null number throws inside matches
			// and lands in the catch.
			String regex = "(\\+\\d+)?1[34578]\\d{9}$";

			if (!Pattern.matches(regex, mobilephoneNumber)) {

				JSONObject res = ResponseUtil.ErrorInfo("FAIL", 1L,
						"手机号格式不正确！");
				response.getWriter().println(res.toString());

				return;
			}

			// 调用业务层验证手机号码是否注册
			// 调用外部类
			Class<?> tenantRegisterClass = Class
					.forName(tenantRegisterClassPath);
			// 获取请求方法对象
			Method method = tenantRegisterClass.getDeclaredMethod(
					"checkNotUniqueCreate", String.class);

			// A fresh instance is created for the call, which needs an accessible no-arg
			// constructor. getDeclaredMethod finds only methods declared on that class itself, and
			// a null result would fail when unboxed below.
			Boolean check = (Boolean) method.invoke(tenantRegisterClass
					.newInstance(), mobilephoneNumber);

			if (check) {

				JSONObject res = ResponseUtil
						.ErrorInfo("FAIL", 2L, "该手机号已注册！");
				response.getWriter().println(res.toString());

				return;
			}

			// 调用接口生产验证码
			// 6位随机数验证码
			Integer verificationCode = Integer
					.getInteger((1 + (Math.random() * 9)) * 100000 + "");
			// 固定验证码
			verificationCode = 111111;

			// 验证码不发送到手机

			// 验证码入当前会话
			// 查看是否初始化sessionID
			String userSessionCodeID = LoginUserInfoManager.getCookie(request,
					userSessionCode);
			// An existing cookie value is reused, so repeated requests from one client overwrite
			// the same stored entry; otherwise a new UUID becomes the key.
			if (userSessionCodeID == null || "".equals(userSessionCodeID.trim())) {
				userSessionCodeID = UUID.randomUUID().toString();
			}

			// 验证码存放失效时间为5分钟
			LoginUserInfoManager.setex(userSessionCodeID, mobilephoneNumber
					+ verificationCode, 5 * 60);
			LoginUserInfoManager.setCookie(request, response, userSessionCode,
					userSessionCodeID);

			// 返回通知
			JSONObject responseJSON = new JSONObject();

			responseJSON.put("MESSAGE", "操作成功！");
			responseJSON.put("CODE", 0);
			responseJSON.put("FLAG", "SUCCESS");

			JSONObject result = new JSONObject();
			result.put(userSessionCode, userSessionCodeID);
			result.put("INFO", "验证码发送成功！");

			responseJSON.put("RESULT", result);

			response.setContentType("text/html; charset=UTF-8");// 设置编码
			response.setCharacterEncoding("UTF-8");// 设置编码

			// Error paths write through getWriter while this path uses getOutputStream; the
			// servlet API allows only one of the two per response, and each path uses just one.
			output = response.getOutputStream();

			byte[] dataByteArr = responseJSON.toString().getBytes("UTF-8");

			output.write(dataByteArr);

			// These headers are set after the body write, so they only take effect if the response
			// has not yet been committed.
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-Control", "no-cache");
			response.setDateHeader("Expires", -1);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if (output != null) {
				output.close();
			}

		}

	}

}

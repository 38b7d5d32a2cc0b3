/*
 * Finishes a login-style registration. It reads the request params and rebuilds the submitted code
 * as number plus code, then checks it with LoginUserInfoManager.checkVerCode under the cookie name
 * shared with TenantRegisterSMSVerificationCodeServlet. If the check passes, it deletes that
 * cookie and hands the params to LoginUserInfoManager.checkLoginIn. GET requests are delegated to
 * POST.
 */
package com.ai.sso.servlet;

import com.ai.sso.util.ParamsUtil;
import com.ai.sso.util.LoginUserInfoManager;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegisterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(RegisterServlet.class);

	/**
	 * Uses the same cookie name as the SMS servlet, so the key that servlet set is found here.
	 */
	private static String userSessionCode = TenantRegisterSMSVerificationCodeServlet
			.getUserSessionCode();

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		request.setCharacterEncoding("UTF-8");// 设置编码

		try {

			JSONObject params = ParamsUtil.getParams(request);

			String number = params.getString("number");
			String vercode = params.getString("vercode");
			// The stored value is the phone number followed by the code, so the submitted value is
			// rebuilt the same way, e.g. number "13800000000" and vercode "123456" give
			// "13800000000123456".
			params.put("vercode", number + vercode);

			// 检查验证码是否正确
			boolean check = LoginUserInfoManager.checkVerCode(request, response,
					params, userSessionCode);
			// On failure, nothing is written here; any response body comes from checkVerCode.
			if (!check) {

				return;
			}

			// 删除验证码
			LoginUserInfoManager.delCookie(request, response, userSessionCode,
					null);

			LoginUserInfoManager.checkLoginIn(request, response, params);

		} catch (Exception e) {
			// Exceptions are only logged, so the client gets no error body from this servlet.
			log.error(e.getMessage(), e);
		}
	}

}

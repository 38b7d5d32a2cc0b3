/*
 * Completes tenant registration from a nested "ins_value" object. It first checks the SMS code as
 * number plus code, then validates the phone and password formats and deletes the code cookie. It
 * then reflectively calls checkNotUniqueCreate and register on the class named by
 * TENANT_REGISTER_CLASS. Each rejection writes a ResponseUtil error and stops, using code 1 for a
 * bad phone, 2 for an already registered number, 3 for a bad password and 4 for a register
 * failure. Success writes a JSON confirmation, and exceptions are only logged.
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
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TenantRegisterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(TenantRegisterServlet.class);

	private static String userSessionCode = TenantRegisterSMSVerificationCodeServlet
			.getUserSessionCode();

	private static String tenantRegisterClassPath = Resource
			.getStrValue("TENANT_REGISTER_CLASS");

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		request.setCharacterEncoding("UTF-8");// 设置编码

		JSONObject responseJSON = new JSONObject();

		OutputStream output = null;
		try {

			JSONObject params = ParamsUtil.getParams(request);

			// 输入参数
			JSONObject ins_value = params.getJSONObject("ins_value");

			// 检查验证码是否正确
			String mobilephoneNumber = ins_value.getString("MOBILEPHONE_NUMBER");
			String vercode = ins_value.getString("vercode");
			// The combined value replaces vercode inside ins_value itself, so register later
			// receives number plus code in that field.
			ins_value.put("vercode", mobilephoneNumber + vercode);

			boolean check = LoginUserInfoManager.checkVerCode(request, response,
					ins_value, userSessionCode);
			// The code is checked before any format validation, so a bad code stops the request
			// without a format error.
			if (!check) {
				return;
			}

			// 检查参数合法性
			String password = ins_value.getString("PASSWORD");

			String regex = "(\\+\\d+)?1[34578]\\d{9}$";

			if (!Pattern.matches(regex, mobilephoneNumber)) {

				JSONObject res = ResponseUtil.ErrorInfo("FAIL", 1L,
						"手机号格式不正确！");
				response.getWriter().println(res.toString());

				return;
			}

			// Requires 6 to 20 characters that are not all digits, not all letters and not all
			// other symbols, e.g. "abc123" passes, "123456" fails the first lookahead and "abcdef"
			// the second.
			String regexPassword = "^(?![\\d]+$)(?![a-zA-Z]+$)(?![^\\da-zA-Z]+$).{6,20}$";
			if (!Pattern.matches(regexPassword, password)) {

				JSONObject res = ResponseUtil
						.ErrorInfo("FAIL", 3L, "密码格式不正确！");
				response.getWriter().println(res.toString());

				return;
			}

			// 删除验证码
			LoginUserInfoManager.delCookie(request, response, userSessionCode,
					null);

			// 调用业务层验证手机号码是否注册
			// 调用外部类
			Class<?> tenantRegisterClass = Class
					.forName(tenantRegisterClassPath);
			// 获取请求方法对象
			Method checkNotUniqueCreateMethod = tenantRegisterClass
					.getDeclaredMethod("checkNotUniqueCreate", String.class);

			// Each reflective call gets its own new instance, so the uniqueness check and register
			// share no instance state.
			Boolean checkExist = (Boolean) checkNotUniqueCreateMethod.invoke(
					tenantRegisterClass.newInstance(), mobilephoneNumber);

			if (checkExist) {

				JSONObject res = ResponseUtil
						.ErrorInfo("FAIL", 2L, "该手机号已注册！");
				response.getWriter().println(res.toString());

				return;
			}

			// 调用注册接口
			Method registerMethod = tenantRegisterClass.getDeclaredMethod(
					"register", JSONObject.class);

			String registerResult = (String) registerMethod.invoke(
					tenantRegisterClass.newInstance(), ins_value);

			// 非null的返回结果表示注册失败
			if (registerResult != null) {
				// The non-null string from register is appended to the message under error code 4.
				JSONObject res = ResponseUtil.ErrorInfo("FAIL", 4L,
						"注册内部失败！ -- " + registerResult);
				response.getWriter().println(res.toString());

				return;
			}

			// 返回通知
			responseJSON.put("MESSAGE", "操作成功！");
			responseJSON.put("CODE", 0);
			responseJSON.put("FLAG", "SUCCESS");
			responseJSON.put("RESULT", "注册成功！");

			response.setContentType("text/html; charset=UTF-8");// 设置编码
			response.setCharacterEncoding("UTF-8");// 设置编码

			// Success writes bytes through getOutputStream, while each error path above used
			// getWriter instead, so a response never mixes the two.
			output = response.getOutputStream();

			byte[] dataByteArr = responseJSON.toString().getBytes("UTF-8");

			output.write(dataByteArr);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if (output != null) {
				output.close();
			}

		}

	}

}

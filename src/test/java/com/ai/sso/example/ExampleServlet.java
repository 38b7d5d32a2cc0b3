package com.ai.sso.example;

import com.ai.sso.util.LoginUserInfoManager;
import com.ai.sso.util.ResponseUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The example host application's pages: /login, /logout, /checkLogin, /home (for logged-in
 * users only) and the pages under /api/, which answer with the logged-in user.
 */
public class ExampleServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String path = request.getServletPath();
		if ("/login".equals(path))
		{
			LoginUserInfoManager.loginIn(request, response);
		}
		else if ("/logout".equals(path))
		{
			LoginUserInfoManager.logout(request, response);
		}
		else if ("/checkLogin".equals(path))
		{
			LoginUserInfoManager.checkLogin(request, response);
		}
		else if ("/home".equals(path))
		{
			if (LoginUserInfoManager.isLogin(request, response))
			{
				response.getWriter().println(ResponseUtil.ResultInfo("welcome home"));
			}
		}
		else
		{
			response.getWriter().println(ResponseUtil.ResultInfo(LoginUserInfoManager.getUserInfo(request).toString()));
		}
	}
}

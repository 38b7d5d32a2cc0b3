/*
 * Servlet filter that passes every request on, relays the buffered response, and then records a
 * call-log entry. A non-multipart request is wrapped so its body can be read again after the chain
 * has consumed it. The chain writes into a JSONPResponseWrapper, whose bytes are copied to the
 * real response on status 200; any other status gets a fixed error text. After the response is
 * flushed, the filter gathers the request params, user info, session_id cookie, client IP and a
 * response summary. It passes them to LoggingUtil.RecordLog under the class name configured as
 * LOGGING_INTERFACE_CLASS. Failures while logging are swallowed, while other exceptions are logged
 * and rethrown as ServletException.
 */
package com.ai.sso.filter;

import com.ai.sso.util.BodyReaderHttpServletRequestWrapper;
import com.ai.sso.util.HttpHelper;
import com.ai.sso.util.JSONPResponseWrapper;
import com.ai.sso.util.LoggingUtil;
import com.ai.sso.util.LoginUserInfoManager;
import com.ai.sso.util.ParamsUtil;
import com.ai.sso.util.Resource;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tomcat.util.http.fileupload.servlet.ServletFileUpload;

/**
 * 记录调用日志
 * 
 */
public class RecordCallLoginFilter implements Filter {

	private static final Log log = LogFactory.getLog(RecordCallLoginFilter.class);

	/**
	 * Read from Resource once, when each filter instance is constructed, and passed to every
	 * RecordLog call.
	 */
	private String loggingInterfaceClass = Resource
			.getStrValue("LOGGING_INTERFACE_CLASS");

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {

		response.setContentType("text/html; charset=UTF-8");// 设置编码
		response.setCharacterEncoding("UTF-8");// 设置编码
		request.setCharacterEncoding("UTF-8");// 设置编码

		// The cast happens before any type check, so a non-HTTP request fails here with
		// ClassCastException.
		log.info("request url:" + ((HttpServletRequest) request).getRequestURI());

		// 将请求类型强制转化为HTTP请求类型
		HttpServletRequest http_request = (HttpServletRequest) request;
		HttpServletResponse http_response = (HttpServletResponse) response;

		JSONPResponseWrapper responseWrapper = null;

		try {

			log.debug("content_type=" + request.getContentType());

			// 解决内容重复读取问题
			HttpServletRequest requestToUse = null;
			if (request instanceof HttpServletRequest
					&& !ServletFileUpload
							.isMultipartContent((HttpServletRequest) request)) {
				requestToUse = new BodyReaderHttpServletRequestWrapper(
						http_request);// 重写的HttpServletRequest
			} else {
				requestToUse = http_request;
			}

			responseWrapper = new JSONPResponseWrapper(http_response);

			// 需要记录的数据
			String res = "";

			// 请求继续往下走
			filterChain.doFilter(requestToUse, responseWrapper);// 传重写的HttpServletRequest

			response.setCharacterEncoding("UTF-8");// 设置编码
			response.setContentType("text/html;charset=UTF-8");

			byte[] data = null;
			String url = requestToUse.getRequestURI();

			if (responseWrapper.getStatus() == HttpServletResponse.SC_OK) {

				data = responseWrapper.getResponseData();

				// A URL containing "download" or "genVerificationCode" logs the placeholder text
				// instead of the body, e.g. "/x/download/file" still sends its bytes but records
				// the placeholder; a null URL takes the same branch.
				if (url != null && url.indexOf("download") < 0
						&& url.indexOf("genVerificationCode") < 0) {
					res = new String(data, "UTF-8");
				} else {
					res = "文件下载！";
				}

			} else {
				res = "调用错误！";
				data = res.getBytes();
			}

			response.setContentLength(data.length);
			response.getOutputStream().write(data);
			response.getOutputStream().flush();

			// This runs after the response is flushed, so a logging failure cannot change what the
			// client already received.
			try {
				// Params are read from requestToUse, which for a non-multipart request is the
				// wrapper, so the body can still be read here.
				JSONObject req = ParamsUtil
						.getParams(requestToUse);
				JSONObject userinfo = LoginUserInfoManager
						.getUserInfo(http_request);

				// Null user info or params are recorded as empty strings.
				String uinfo = "";
				if (userinfo != null) {
					uinfo = userinfo.toString();
				}
				String req_info = "";
				if (req != null) {
					req_info = req.toString();
				}

				String session = LoginUserInfoManager.getCookie(http_request,
						"session_id");
				String ip = HttpHelper.getIpAddress(http_request);
				LoggingUtil.RecordLog(loggingInterfaceClass, session, url, ip,
						uinfo, req_info, res);

			} catch (Exception e) {
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new ServletException(e);
		}

	}

	@Override
	public void init(FilterConfig config) throws ServletException {

	}

}

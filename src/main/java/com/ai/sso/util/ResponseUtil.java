/*
 * Builds JSON reply objects with FLAG, CODE and MESSAGE keys: caller-chosen values for errors and
 * fixed success values for results.
 */
package com.ai.sso.util;

import com.alibaba.fastjson.JSONObject;

/**
响应工具类
*/
public class ResponseUtil
{
	/**
	 * 错误信息
	 * @param flag
	 * @param code
	 * @param message
	 * @return
	 */
    public static JSONObject ErrorInfo(String flag,long code,String message)
    {
        JSONObject ret = new JSONObject();
        ret.put("FLAG", flag);
        ret.put("CODE", code);
        ret.put("MESSAGE", message);
        return ret;
    }
    
    /**
     * 成功信息
     * @param message
     * @return
     */
    public static JSONObject ResultInfo(String message)
    {
        JSONObject ret = new JSONObject();
        ret.put("FLAG", "SUCCESS");
        ret.put("CODE", 0);
        // MESSAGE is always the fixed success text; the message argument ends up under RESULT.
        ret.put("MESSAGE", "操作成功");
        ret.put("RESULT", message);
        return ret;
    }
}

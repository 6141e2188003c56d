/*
 * Posts form fields, URL-encoded as UTF-8, to the API base URL plus the action, blocking the
 * calling thread until the answer is read. It returns the body text on status 200. Any other
 * status, and any exception, yields the string "601" instead of throwing.
 */
package com.velvezo.net;

import com.velvezo.function.comFunction;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 功能说明：向服务器接口提交表单
 */
public class httpUtil {

	/**
	 * 以POST方式调用 comFunction.API_URL + action，返回应答内容；失败时返回 "601"
	 */
	public static String queryStringForPost(String action, List<NameValuePair> params) {
		try {
			HttpPost request = new HttpPost(comFunction.API_URL + action);
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
		}
		return "601";
	}
}

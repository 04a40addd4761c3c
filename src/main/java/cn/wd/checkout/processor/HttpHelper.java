/*
 * Sends POST requests to the platform over HttpURLConnection and wraps the status, reason, body
 * stream and content type in an Apache BasicHttpResponse, so callers read it as an HttpResponse.
 * Each public overload only chooses the body encoding and Content-Type, then delegates to the
 * private post. Any IOException is logged and becomes a null return.
 */
package cn.wd.checkout.processor;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * 支付平台请求
 */
public class HttpHelper {

	protected static final String TAG = "WDHttpHelper";

	/**
	 * 平台认证地址的系统属性名
	 */
	public static final String VERIFY_URL_PROPERTY = "wd.checkout.verify_url";

	/**
	 * 平台认证地址：系统属性 wd.checkout.verify_url，默认本机
	 */
	public static String getVerifyUrl() {
		// The property is read on every call, so setting or clearing it takes effect from the next
		// request.
		return System.getProperty(VERIFY_URL_PROPERTY, "http://localhost:8080/vertify");
	}

	/**
	 * 以 JSON 提交认证请求参数，无应答时返回 null
	 */
	public static HttpResponse post(String url, Map<String, Object> params) {
		return post(url, new Gson().toJson(params), "application/json; charset=UTF-8");
	}

	/**
	 * 以表单提交认证结果，无应答时返回 null
	 */
	public static HttpResponse post(String url, String query) {
		return post(url, query, "application/x-www-form-urlencoded; charset=UTF-8");
	}

	// Android 的 org.apache.http 旧类与 httpclient 冲突，请求经 HttpURLConnection 发出
	private static HttpResponse post(String url, String body, String contentType) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// If no server answers, getOutputStream or getResponseCode throws, and the caller gets
			// null instead of a response.
			int status = connection.getResponseCode();
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status,
					connection.getResponseMessage());
			BasicHttpEntity entity = new BasicHttpEntity();
			// For HTTP URLs, getInputStream throws on error statuses, so bodies with status 400
			// and above are read from getErrorStream. That stream may be null when the server sent
			// no body.
			entity.setContent(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			entity.setContentType(connection.getContentType());
			response.setEntity(entity);
			return response;
		} catch (IOException e) {
			LogUtils.error(TAG, e.toString());
			return null;
		}
	}
}

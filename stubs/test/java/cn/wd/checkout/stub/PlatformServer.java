/*
 * Stands in for the payment platform's verify server, which can't be had here: a small HTTP
 * server on 127.0.0.1 that knows one merchant's appid and appsecret. A JSON body is a
 * verification request, checked by its MD5 sign; a form body is the return query of a finished
 * verification, checked against the biz_no values this server issued.
 */
package cn.wd.checkout.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import cn.wd.checkout.processor.SignUtils;

/**
 * Binds to a free loopback port that the system picks and sends each request under /vertify to
 * handle, which chooses verify or result by Content-Type and replies with status 200 and a JSON
 * body. The issued set links the two paths: result reports success only for a biz_no that an
 * earlier verify call added, so a test must verify before it sends a return query.
 */
public class PlatformServer {

	private final String appid;
	private final String appsecret;
	private final HttpServer server;
	private final Set<String> issued = ConcurrentHashMap.newKeySet();

	public PlatformServer(String appid, String appsecret) throws IOException {
		this.appid = appid;
		this.appsecret = appsecret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/vertify", this::handle);
		server.start();
	}

	/**
	 * 认证地址
	 */
	public String getVerifyUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/vertify";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, Object> answer = null != type && type.startsWith("application/json") ? verify(body)
				: result(body);
		byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	/**
	 * 认证请求：校验商户号与签名，签发 biz_no
	 */
	private Map<String, Object> verify(String body) {
		JsonObject request = JsonParser.parseString(body).getAsJsonObject();
		String transactionId = text(request, "transaction_id");
		Map<String, Object> answer = new HashMap<String, Object>();
		if (!appid.equals(text(request, "appid"))) {
			answer.put("retcode", "100001");
			answer.put("retmsg", "商户号不存在");
		} else if (!SignUtils.sign(appid, transactionId, text(request, "timestamp"), appsecret)
				.equals(text(request, "sign"))) {
			answer.put("retcode", "100002");
			answer.put("retmsg", "签名错误");
		} else {
			String bizNo = UUID.randomUUID().toString().replace("-", "");
			issued.add(bizNo);
			Map<String, Object> retdata = new HashMap<String, Object>();
			retdata.put("appid", appid);
			retdata.put("transaction_id", transactionId);
			retdata.put("biz_no", bizNo);
			retdata.put("alipayvertify_url", getVerifyUrl() + "/alipay?biz_no=" + bizNo);
			answer.put("retcode", "000000");
			answer.put("retmsg", "成功");
			answer.put("retdata", retdata);
		}
		return answer;
	}

	/**
	 * 认证结果：sign 不为空且 biz_content 中的 biz_no 由本平台签发
	 */
	private Map<String, Object> result(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String bizNo = "";
		try {
			bizNo = text(JsonParser.parseString(form.getOrDefault("biz_content", "")).getAsJsonObject(), "biz_no");
		} catch (RuntimeException e) {
			// 非 JSON 的 biz_content 没有 biz_no
		}
		Map<String, Object> answer = new HashMap<String, Object>();
		if (form.getOrDefault("sign", "").isEmpty()) {
			answer.put("code", "40001");
			answer.put("msg", "缺少签名");
		} else if (!issued.contains(bizNo)) {
			answer.put("code", "40004");
			answer.put("msg", "认证单号不存在");
		} else {
			answer.put("code", "10000");
			answer.put("msg", "Success");
		}
		return answer;
	}

	private static String text(JsonObject json, String name) {
		JsonElement value = json.get(name);
		return null == value || value.isJsonNull() ? "" : value.getAsString();
	}
}

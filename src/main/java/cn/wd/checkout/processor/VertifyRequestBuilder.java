/*
 * Builds the parameter map posted to the verification endpoint and supplies a Gson instance for
 * parsing the reply. buildParams puts request-level fields at the top level and the user's
 * identity fields plus front return URLs in a nested conditional_data map. The sign is computed
 * from the appid, the transaction id and the same timestamp that goes into the map. createGson
 * registers a factory that uses a String adapter which reads JSON null as an empty string.
 */
package cn.wd.checkout.processor;

import cn.wd.checkout.api.WDVertifyData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 认证请求参数建造类
 */
public class VertifyRequestBuilder {

	// 版本号
	private String version = "V2.0";
	private String extra;
	private String sign;
	
	/**
	 * Used below as both the success and the failure front URL.
	 */
	private String returnUrl = "demo://cash.pay.example:88888/vertify";

	/**
	 * 构建认证请求参数
	 */
	public Map<String, Object> buildParams(WDVertifyData data) {
		Map<String, Object> params = new HashMap<String, Object>(8);
		// Milliseconds since the epoch. The map and the signature both take this single read, the
		// signature as decimal text, so the two always match.
		long timestamp = new Date().getTime();
		params.put("version", version);
		params.put("appid", data.getAppid());
		// The channel is sent as the enum constant's toString text.
		params.put("channel", data.getVertifyChannel().toString());
		params.put("submerno", data.getSubmerno());
		params.put("timestamp", timestamp);
		params.put("transaction_id", data.getTransationId());

		Map<String, Object> map = new HashMap<String, Object>();
		// 用户ID
		map.put("user_id", data.getUserId());
		// 用户姓名
		map.put("user_name", data.getUserName());
		// 用户证件类别
		map.put("user_id_type", data.getUserIdType());
		// 用户手机号
		map.put("user_phoneno", data.getUserPhoneno());
		// 用户身份证号
		map.put("user_cardno", data.getUserCardno());
		// 同步通知地址
		map.put("merfont_url", returnUrl);
		// Success and failure front URLs both point to the same returnUrl.
		map.put("merfailfont_url", returnUrl);

		// The user fields travel as one nested object rather than as top-level keys.
		params.put("conditional_data", map);
		// 签名
		params.put(
				"sign",
				SignUtils.sign(data.getAppid(), data.getTransationId(), timestamp + "",
						data.getStrAppsecret()));
		return params;
	}

	public Gson createGson() {
		return new GsonBuilder()
				.registerTypeAdapterFactory(new StringAdapterFactory<>())
				.create();
	}

	public class StringAdapterFactory<T> implements TypeAdapterFactory {
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			// Returning null tells Gson this factory does not handle the type, so every non-String
			// type keeps Gson's default adapter.
			Class<T> rawType = (Class<T>) type.getRawType();
			if (rawType != String.class) {
				return null;
			}
			return (TypeAdapter<T>) new NullSafeStringAdapter();
		}
	}

	public class NullSafeStringAdapter extends TypeAdapter<String> {
		@Override
		public String read(JsonReader reader) throws IOException {
			// Where the target type is String, {"retmsg":null} yields "" instead of null.
			if (reader.peek() == JsonToken.NULL) {
				reader.nextNull();
				return "";
			}
			// Pull the next token from the JSON stream as a String
			return reader.nextString();
		}

		@Override
		public void write(JsonWriter writer, String value) throws IOException {
			// A null value is written as JSON null, so it reads back as "", not null.
			if (value == null) {
				writer.nullValue();
				return;
			}
			writer.value(value);
		}
	}
}

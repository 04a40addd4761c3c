/*
 * Runs an identity verification request on a background executor and reports failures through a
 * WDCallBack. verify stores the context, data and callback in the shared instance, checks the
 * parameters and rejects the UnionPay channel before any network call, then posts the built
 * parameters to the verify URL. A 200 reply is parsed as a JSON map. On retcode 000000 with the
 * Alipay channel, the Alipay app is opened with the returned URL. Server errors, a missing URL,
 * network failures and parse exceptions each call the callback with a FAIL result. The background
 * task, startAlipay and isAlipayInstalled read the stored fields.
 */
package cn.wd.checkout.processor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import cn.wd.checkout.api.WDCallBack;
import cn.wd.checkout.api.WDPayResult;
import cn.wd.checkout.api.WDVertifyData;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.ta.utdid2.android.utils.StringUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class VertifyService {

	protected static final String TAG = "WDVertifyService";

	private WDCallBack callback;
	private Context context;
	static VertifyService instance;

	private VertifyService() {

	}

	/**
	 * Lazily creates the single shared instance on the first call.
	 */
	public static VertifyService getInstance() {
		if (null == instance) {
			instance = new VertifyService();
		}
		return instance;
	}

	private WDVertifyData verifyData;

	public final WDVertifyData getVerifyData() {
		return this.verifyData;
	}

	public final WDCallBack getCallback() {
		return this.callback;
	}

	public void verify(Context context, final WDVertifyData data, WDCallBack callback) {
		this.context = context;
		this.verifyData = data;
		this.callback = callback;

		// Starts as FAIL/UNKNOWN_WAY. Each failure branch overwrites the message and detail before
		// calling done.
		final WDPayResult result = new WDPayResult("FAIL", "UNKNOWN_WAY", "认证结果");
		// 验证参数有效性
		String ver = data.verParameters();
		// verParameters returns null for valid data; any other string becomes the detail info.
		if (null != ver) {
			result.setErrMsg("FAIL_INVALID_PARAMS");
			result.setResult("FAIL");
			result.setDetailInfo(ver);
			this.callback.done(result);
			return;
		}

		LogUtils.log(TAG, "认证数据开始");

		// This branch keeps the initial FAIL result and only changes the detail text.
		if (data.getVertifyChannel() == WDVertifyData.WDVertifyChannel.uppay_vertify) {
			result.setErrMsg("UNKNOWN_WAY");
			result.setDetailInfo("暂不支持银联认证渠道！");
			this.callback.done(result);
			return;
		}

		// The network work runs off the caller's thread, so done may be called on an executor
		// thread.
		TaskExecutor.EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				// 请求服务端认证接口
				VertifyRequestBuilder requestBuilder = new VertifyRequestBuilder();
				
				String verifyURL = HttpHelper.getVerifyUrl();
				LogUtils.log(TAG, "请求地址：URL=" + verifyURL);
				LogUtils.logData(TAG, "请求数据：verifyURL=" + verifyURL + "::" + requestBuilder.buildParams(data));

				// The parameters are built afresh here, with a new timestamp and signature.
				HttpResponse response = HttpHelper.post(verifyURL, requestBuilder.buildParams(data));
				// 请求结果
				if (null != response) {
					LogUtils.log(TAG, "返回结果：StatusCode=" + response.getStatusLine().getStatusCode());
				} else {
					// Only sets the values; done is called by the final else branch, which reaches
					// the same outcome.
					LogUtils.log(TAG, "请求数据：response为空");
					result.setErrMsg("FAIL_NETWORK_ISSUE");
					result.setDetailInfo("支付平台请求失败！");
				}

				if (null != response && response.getStatusLine().getStatusCode() == 200) {
					try {
						String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
						LogUtils.logData(TAG, "返回数据：" + ret);

						Gson gson = requestBuilder.createGson();
						Type type = new TypeToken<Map<String, Object>>() {
						}.getType();
						// An empty body makes fromJson return null, and the NullPointerException
						// from get is caught below.
						Map<String, Object> responseMap = gson.fromJson(ret, type);
						// retcode must be a JSON string. A numeric retcode deserialises as Double,
						// and the ClassCastException ends in FAIL_NETWORK_ISSUE.
						String resultCode = (String) responseMap.get("retcode");
						if ("000000".equals(resultCode)) {
							// 获取返回数据
							LinkedTreeMap dataMap = (LinkedTreeMap) responseMap.get("retdata");
							// 判断获取用户认证
							switch (data.getVertifyChannel()) {
							// Gson returns nested JSON objects as LinkedTreeMap when the value
							// type is Object.
							case alipay_vertify:
								// 支付宝认证
								String appid = (String) dataMap.get("appid");
								String transaction_id = (String) dataMap.get("transaction_id");
								String alipayvertify_url = (String) dataMap.get("alipayvertify_url");
								String biz_no= (String) dataMap.get("biz_no");
								// This break leaves the switch, so startAlipay is skipped.
								if (StringUtils.isEmpty(alipayvertify_url)) {
									result.setErrMsg("FAIL");
									result.setDetailInfo("认证请求失败！");
									VertifyService.this.callback.done(result);
									break;
								}
								// This call reaches the callback only when Alipay is missing.
								startAlipay(alipayvertify_url, VertifyService.this.context);
								break;
							default:
								break;
							}
						} else {
							result.setErrMsg("FAIL_ERR_FROM_SERVER");
							result.setDetailInfo((String) responseMap.get("retmsg"));
							VertifyService.this.callback.done(result);
						}
					} catch (IOException | RuntimeException e) {
						result.setErrMsg("FAIL_NETWORK_ISSUE");
						result.setDetailInfo("支付平台请求失败！");
						VertifyService.this.callback.done(result);
					}
				} else {
					// Reached for a null response or any status other than 200.
					result.setErrMsg("FAIL_NETWORK_ISSUE");
					result.setDetailInfo("支付平台请求失败！");
					VertifyService.this.callback.done(result);
				}
			}
		});

	}

	// 启动支付宝
	private void startAlipay(String url, Context context) {
		if (isAlipayInstalled()) {
			Intent ali = new Intent(Intent.ACTION_VIEW);
			StringBuilder builder = new StringBuilder();
			// The target URL is encoded so its own query characters stay inside the url parameter.
			builder.append("alipays://platformapi/startapp?appId=20000067&url=");
			builder.append(URLEncoder.encode(url));
			ali.setData(Uri.parse(builder.toString()));
			context.startActivity(ali);
		} else {
			callback.done(new WDPayResult("FAIL", "ALIPAY_VERSION_ERROR", "支付宝应用不存在或版本不支持"));
		}
	}

	private boolean isAlipayInstalled() {
		PackageManager pm = context.getPackageManager();
		Intent alipayIntent = new Intent(Intent.ACTION_VIEW);
		alipayIntent.setData(Uri.parse("alipays://"));
		List<ResolveInfo> activities = pm.queryIntentActivities(alipayIntent, PackageManager.GET_SIGNATURES);
		if (activities != null && activities.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

}

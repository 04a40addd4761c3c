/*
 * Runs an identity verification round trip from an incoming intent and reports the outcome to the
 * callback held by VertifyService. vertifyData reads the intent's data URI and stores its
 * biz_content parameter in a field. When the URI has a query, uploadData posts that whole raw
 * query to the verify URL off the main thread. uploadData turns the server reply and the stored
 * biz_content into message code 1, 0 or 10001. The handler then maps that code to a WDPayResult on
 * the activity's thread and finishes the activity.
 */
package cn.wd.checkout.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import cn.wd.checkout.processor.TaskExecutor;
import cn.wd.checkout.processor.HttpHelper;
import cn.wd.checkout.processor.LogUtils;
import cn.wd.checkout.processor.VertifyService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ta.utdid2.android.utils.StringUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class WDVertifyActivity extends Activity {
	protected static final String TAG = "WDVertifyActivity";

	/**
	 * Built with no Looper argument, so it binds to the thread that creates the activity, and
	 * callback delivery and finish() run there rather than on the worker. Code 0 gives FAIL/FAIL,
	 * 1 gives SUCCESS/SUCCESS and 10001 gives FAIL/RESULT_UNKNOWN, each carrying msg.obj as the
	 * message; any other code does nothing and leaves the activity open.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			WDCallBack vertifyCallBack = VertifyService.getInstance()
					.getCallback();
			if (null != vertifyCallBack) {
				switch (msg.what) {
				case 0:// 认证失败
					vertifyCallBack.done(new WDPayResult("FAIL", "FAIL",
							(String) msg.obj));
					finish();
					break;
				case 1:// 认证成功
					vertifyCallBack.done(new WDPayResult("SUCCESS", "SUCCESS",
							(String) msg.obj));
					finish();
					break;
				case 10001:// 认证结果未知
					vertifyCallBack.done(new WDPayResult("FAIL",
							"RESULT_UNKNOWN", (String) msg.obj));
					finish();
					break;
				}
			} else {
				Toast.makeText(getApplicationContext(), "请查询认证结果！",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	/**
	 * Written by vertifyData on the main thread and read later by the upload task; a new intent
	 * replaces it even while an earlier upload is still running.
	 */
	private String biz_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		View v = new View(getApplicationContext());
		v.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_bright));
		setContentView(v);
		
		LogUtils.debug(TAG, "onCreate(Bundle savedInstanceState)");
		vertifyData(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtils.debug(TAG, "onNewIntent(Intent intent)");
		// Both lifecycle entry points use the same path, so each delivered intent starts its own
		// upload.
		vertifyData(intent);
	}

	private void vertifyData(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			final String query = uri.getQuery();
			biz_content = uri.getQueryParameter("biz_content");
			// A URI without a query, or no URI at all, starts nothing and leaves the activity
			// open.
			if (!StringUtils.isEmpty(query)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						uploadData(query);
					}
				}).start();
			}
		}
	}

	private void uploadData(final String query) {

		TaskExecutor.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				String verifyURL = HttpHelper.getVerifyUrl();
				LogUtils.info(TAG, "请求地址：URL=" + verifyURL);
				LogUtils.debug(TAG, "请求数据：verifyUpdataURL=" + verifyURL + "::" + query);
				HttpResponse response = HttpHelper.post(verifyURL, query);
				if (null != response) {
					LogUtils.info(TAG, "请求结果：StatusCode=" + response.getStatusLine().getStatusCode());
					// Any status other than 200, like a null response, ends as 10001.
					if (response.getStatusLine().getStatusCode() == 200) {
						try {
							String ret = EntityUtils.toString(
									response.getEntity(), "UTF-8");
							LogUtils.debug(TAG, "返回数据：" + ret);
							Gson gson = new Gson();
							Type type = new TypeToken<Map<String, Object>>(){}.getType();
							Map<String, Object> responseMap = gson.fromJson(ret, type);
							// Gson reads JSON numbers into a Map<String, Object> as Double, so
							// code must arrive as a JSON string; otherwise this cast throws and
							// the catch reports 10001.
							String resultCode = (String) responseMap.get("code");
							if ("10000".equals(resultCode)) {
								if (!StringUtils.isEmpty(biz_content)) {
									LogUtils.debug(TAG, "认证结果：" + biz_content);
									Map<String, Object> bizContentMap = gson.fromJson(biz_content, type);
									String passed = (String) bizContentMap.get("passed");
									String failed_reason = (String) bizContentMap.get("failed_reason");													
									// Example: code "10000" with biz_content {"passed":"true"}
									// sends 1, while "passed":"false" or no passed at all sends 0;
									// both carry failed_reason, which may be null.
									if ("true".equals(passed)) {// true为验证成功
										handler.sendMessage(handler.obtainMessage(1, failed_reason));
									} else {// false为验证失败
										handler.sendMessage(handler.obtainMessage(0, failed_reason));
									}

								} else {
									handler.sendMessage(handler.obtainMessage(0, "认证不成功！"));
								}
							} else {
								handler.sendMessage(handler.obtainMessage(10001, (String) responseMap.get("msg")));
							}
						} catch (IOException | RuntimeException e) {
							LogUtils.error(TAG, e.toString());
							handler.sendMessage(handler.obtainMessage(10001, "状态不明确，请发起结果查询！"));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(10001, "状态不明确，请发起结果查询！"));
					}
				} else {
					LogUtils.info(TAG, "请求结果：response为空");
					handler.sendMessage(handler.obtainMessage(10001, "状态不明确，请发起结果查询！"));
				}

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		VertifyService vertifyService = VertifyService.getInstance();
		if (null != vertifyService) {
			vertifyService = null;
		}
	}

}

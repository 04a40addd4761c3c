/*
 * Shared fixture for Robolectric tests of the verification flow. Before each test it starts a
 * local PlatformServer, points the HttpHelper verify URL property at it and builds a plain
 * Activity that acts as the merchant app. After each test it stops the servers and clears the
 * property. Results are collected in a concurrent queue so the callback can add from any thread.
 * The await helpers poll that queue, or the merchant's started activities, while running the main
 * looper, and give up after ten seconds.
 */
package cn.wd.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import cn.wd.checkout.api.WDCallBack;
import cn.wd.checkout.api.WDPayResult;
import cn.wd.checkout.api.WDVertifyData;
import cn.wd.checkout.processor.HttpHelper;
import cn.wd.checkout.stub.PlatformServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * 商户应用：平台替身、商户页面与回调
 */
public abstract class MerchantTestBase {

	protected static final String APPID = "wd20260001";
	protected static final String APPSECRET = "merchant-secret";

	protected PlatformServer platform;
	private HttpServer emptyPage;
	protected Activity merchant;
	protected final Queue<WDPayResult> results = new ConcurrentLinkedQueue<WDPayResult>();
	/**
	 * Each done call appends its result, so several results queue up in order and awaitResult
	 * takes the oldest.
	 */
	protected final WDCallBack callback = results::add;

	@Before
	public void startPlatform() throws Exception {
		platform = new PlatformServer(APPID, APPSECRET);
		// This is set before the test body, so every request in the test reaches this server
		// unless answerEmpty redirects the property.
		System.setProperty(HttpHelper.VERIFY_URL_PROPERTY, platform.getVerifyUrl());
		merchant = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopPlatform() {
		platform.stop();
		// Only tests that called answerEmpty have this second server to stop.
		if (null != emptyPage) {
			emptyPage.stop(0);
		}
		System.clearProperty(HttpHelper.VERIFY_URL_PROPERTY);
	}

	protected static WDVertifyData alipayData(String appsecret) {
		WDVertifyData data = new WDVertifyData();
		data.setVertifyChannel(WDVertifyData.WDVertifyChannel.alipay_vertify);
		data.setAppid(APPID);
		data.setSubmerno("sub01");
		data.setStrAppsecret(appsecret);
		// nanoTime gives a different transaction id for each call in a run.
		data.setTransationId("T" + System.nanoTime());
		return data;
	}

	/**
	 * 平台地址改为只应答 200、内容为空的页面
	 */
	protected void answerEmpty() throws IOException {
		// Port 0 lets the system pick a free loopback port, which is then read back to build the
		// URL.
		emptyPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		emptyPage.createContext("/", exchange -> {
			// A length of -1 sends no body, so the client sees status 200 with empty content.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		emptyPage.start();
		System.setProperty(HttpHelper.VERIFY_URL_PROPERTY, "http://127.0.0.1:" + emptyPage.getAddress().getPort() + "/");
	}

	/**
	 * 支付宝应用：处理 alipays:// 的页面
	 */
	protected void installAlipay() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "alipay.app";
		info.activityInfo.name = "alipay.app.Main";
		shadowOf(merchant.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://")), info);
	}

	/**
	 * 等待条件成立，其间运行主线程消息
	 */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		// Loops until the condition holds or ten seconds pass, then returns silently. Callers
		// assert afterwards, so a timeout shows up as a failed assertion.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean()
				&& System.currentTimeMillis() < end;) {
			// Runs messages queued on the main looper, so work posted there can complete while the
			// test waits.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	protected WDPayResult awaitResult() throws InterruptedException {
		await(() -> !results.isEmpty());
		WDPayResult result = results.poll();
		assertNotNull("no result reached the callback", result);
		return result;
	}

	/**
	 * 等待商户页面启动的下一个页面
	 */
	protected Intent awaitStarted() throws InterruptedException {
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda keep the intent it took. getNextStartedActivity
		// removes each intent it returns, so repeated waits see successive launches.
		await(() -> null != (started[0] = shadowOf(merchant).getNextStartedActivity()));
		assertNotNull("nothing was started", started[0]);
		return started[0];
	}

	protected static void assertResult(String result, String errMsg, String detailInfo, WDPayResult actual) {
		assertEquals(result, actual.getResult());
		assertEquals(errMsg, actual.getErrMsg());
		assertEquals(detailInfo, actual.getDetailInfo());
	}
}

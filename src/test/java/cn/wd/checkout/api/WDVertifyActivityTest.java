package cn.wd.checkout.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import cn.wd.checkout.MerchantTestBase;
import cn.wd.checkout.processor.VertifyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WDVertifyActivityTest extends MerchantTestBase {

	/**
	 * 发起认证，返回平台签发的 biz_no
	 */
	private String startVerification(WDCallBack callback) throws Exception {
		// Without an Alipay app, verify reports an error instead of launching anything, and
		// awaitStarted would time out.
		installAlipay();
		VertifyService.getInstance().verify(merchant, alipayData(APPSECRET), callback);
		// The started intent is an alipays URI whose url parameter is the platform page, and that
		// inner URL carries biz_no as its own query parameter.
		String url = awaitStarted().getData().getQueryParameter("url");
		return Uri.parse(url).getQueryParameter("biz_no");
	}

	/**
	 * 平台按 merfont_url 返回商户应用
	 */
	private static Intent returnIntent(String bizNo, String passed, String failedReason) {
		// The JSON is built by plain concatenation, so the values must not contain quotes. The
		// whole object is then URI-encoded as a single query parameter.
		String bizContent = "{\"biz_no\":\"" + bizNo + "\",\"passed\":\"" + passed + "\",\"failed_reason\":\""
				+ failedReason + "\"}";
		return new Intent(Intent.ACTION_VIEW, Uri.parse("demo://cash.pay.example:88888/vertify?sign=platform-sign&biz_content="
				+ Uri.encode(bizContent)));
	}

	@Test
	public void returnUrlReportsAPassedVerification() throws Exception {
		Intent back = returnIntent(startVerification(callback), "true", "");
		// Checks that package resolution sends this return link to WDVertifyActivity, not only
		// that the activity handles it when built directly.
		ResolveInfo target = merchant.getPackageManager().resolveActivity(back, 0);
		assertEquals(WDVertifyActivity.class.getName(), target.activityInfo.name);

		WDVertifyActivity activity = Robolectric.buildActivity(WDVertifyActivity.class, back).setup().get();
		assertResult("SUCCESS", "SUCCESS", "", awaitResult());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedVerificationReachesTheOpenActivity() throws Exception {
		String bizNo = startVerification(callback);
		ActivityController<WDVertifyActivity> controller = Robolectric.buildActivity(WDVertifyActivity.class).setup();
		// newIntent delivers the return link to an activity that is already created, which is the
		// path taken when it is still open.
		controller.newIntent(returnIntent(bizNo, "false", "身份信息不符"));
		assertResult("FAIL", "FAIL", "身份信息不符", awaitResult());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void unknownBizNoIsResultUnknown() throws Exception {
		startVerification(callback);
		// The platform answers code 40004 for a biz_no it never issued. The activity must report
		// this as RESULT_UNKNOWN, with the platform's message as detail.
		Robolectric.buildActivity(WDVertifyActivity.class, returnIntent("never-issued", "true", "")).setup();
		assertResult("FAIL", "RESULT_UNKNOWN", "认证单号不存在", awaitResult());
	}

	@Test
	public void noOrAnEmptyAnswerIsResultUnknown() throws Exception {
		Intent back = returnIntent(startVerification(callback), "true", "");
		// With the platform stopped, the result query gets no response. The same intent is then
		// replayed against a server that answers 200 with an empty body, and both runs must give
		// the same unknown outcome.
		platform.stop();
		Robolectric.buildActivity(WDVertifyActivity.class, back).setup();
		assertResult("FAIL", "RESULT_UNKNOWN", "状态不明确，请发起结果查询！", awaitResult());

		answerEmpty();
		Robolectric.buildActivity(WDVertifyActivity.class, back).setup();
		assertResult("FAIL", "RESULT_UNKNOWN", "状态不明确，请发起结果查询！", awaitResult());
	}

	@Test
	public void withoutCallbackTheUserIsToldToQuery() throws Exception {
		// verify accepts a null callback, and the activity then only shows a toast and finishes.
		String bizNo = startVerification(null);
		WDVertifyActivity activity = Robolectric.buildActivity(WDVertifyActivity.class,
				returnIntent(bizNo, "true", "")).setup().get();
		await(activity::isFinishing);
		assertEquals("请查询认证结果！", ShadowToast.getTextOfLatestToast());
	}
}

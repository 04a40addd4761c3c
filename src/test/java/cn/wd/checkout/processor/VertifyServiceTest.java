/*
 * Robolectric tests of VertifyService.verify against the local platform. A successful request
 * opens Alipay with the platform's verify URL and reports no result yet. Invalid data, the
 * UnionPay channel, a wrong appsecret, a missing Alipay app, and an absent or empty platform
 * answer must each end in one FAIL result with its own code and message.
 */
package cn.wd.checkout.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.wd.checkout.MerchantTestBase;
import cn.wd.checkout.api.WDVertifyData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VertifyServiceTest extends MerchantTestBase {

	@Test
	public void verifyOpensAlipayWithThePlatformsUrl() throws Exception {
		installAlipay();
		VertifyService.getInstance().verify(merchant, alipayData(APPSECRET), callback);

		Intent started = awaitStarted();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		String uri = started.getDataString();
		// The launch URI must start with exactly this prefix, and the platform URL follows as the
		// url parameter.
		assertTrue(uri, uri.startsWith("alipays://platformapi/startapp?appId=20000067&url="));
		assertTrue(uri, started.getData().getQueryParameter("url").startsWith(platform.getVerifyUrl() + "/alipay?biz_no="));
		// Opening Alipay delivers nothing to the callback; the result arrives later through the
		// return link.
		assertTrue(results.isEmpty());
	}

	@Test
	public void refusedDataAndUppayEndBeforeAnyRequest() {
		WDVertifyData data = alipayData(APPSECRET);
		data.setSubmerno("");
		VertifyService.getInstance().verify(merchant, data, callback);
		// These results are read with poll, without waiting, so they must reach the callback
		// before verify returns.
		assertResult("FAIL", "FAIL_INVALID_PARAMS", "子商户号参数异常", results.poll());

		data = alipayData(APPSECRET);
		// Every UnionPay field is filled, so the failure must come from the channel itself rather
		// than from missing user data.
		data.setVertifyChannel(WDVertifyData.WDVertifyChannel.uppay_vertify);
		data.setUserName("张三");
		data.setUserIdType("IDCARD");
		data.setUserId("110101199001011234");
		data.setUserPhoneno("13800000000");
		data.setUserCardno("6222000000000000");
		VertifyService.getInstance().verify(merchant, data, callback);
		assertResult("FAIL", "UNKNOWN_WAY", "暂不支持银联认证渠道！", results.poll());
	}

	@Test
	public void wrongAppsecretGetsThePlatformsMessage() throws Exception {
		// The platform recomputes the sign with its own appsecret. A sign made with another secret
		// therefore gets retcode 100002, and its message 签名错误 is passed through as detailInfo.
		VertifyService.getInstance().verify(merchant, alipayData("another-secret"), callback);
		assertResult("FAIL", "FAIL_ERR_FROM_SERVER", "签名错误", awaitResult());
	}

	@Test
	public void noAlipayAppFails() throws Exception {
		VertifyService.getInstance().verify(merchant, alipayData(APPSECRET), callback);
		assertResult("FAIL", "ALIPAY_VERSION_ERROR", "支付宝应用不存在或版本不支持", awaitResult());
	}

	@Test
	public void noPlatformOrAnEmptyAnswerIsANetworkIssue() throws Exception {
		installAlipay();
		// Once the platform is stopped, HttpHelper.post returns null. The empty 200 answer that
		// follows must be treated the same way.
		platform.stop();
		VertifyService.getInstance().verify(merchant, alipayData(APPSECRET), callback);
		assertResult("FAIL", "FAIL_NETWORK_ISSUE", "支付平台请求失败！", awaitResult());

		answerEmpty();
		VertifyService.getInstance().verify(merchant, alipayData(APPSECRET), callback);
		assertResult("FAIL", "FAIL_NETWORK_ISSUE", "支付平台请求失败！", awaitResult());
	}
}

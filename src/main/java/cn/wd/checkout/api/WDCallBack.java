package cn.wd.checkout.api;

/**
 * 认证结果回调，由商户应用实现
 */
public interface WDCallBack {

	/**
	 * 认证结束时调用
	 */
	void done(WDPayResult result);
}

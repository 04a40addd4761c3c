/*
 * Holds the outcome passed to WDCallBack.done: a result string, an error code and detail text. All
 * three are set in the constructor and can be replaced through the final setters, with no check or
 * default.
 */
package cn.wd.checkout.api;

/**
 * 认证结果
 */
public class WDPayResult {

	/**
	 * 结果：SUCCESS 或 FAIL
	 */
	private String result;

	/**
	 * 错误码
	 */
	private String errMsg;

	/**
	 * 详细信息
	 */
	private String detailInfo;

	/**
	 * Any argument may be null; nothing here checks it.
	 */
	public WDPayResult(String result, String errMsg, String detailInfo) {
		this.result = result;
		this.errMsg = errMsg;
		this.detailInfo = detailInfo;
	}

	public final String getResult() {
		return result;
	}

	public final void setResult(String result) {
		this.result = result;
	}

	public final String getErrMsg() {
		return errMsg;
	}

	public final void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public final String getDetailInfo() {
		return detailInfo;
	}

	public final void setDetailInfo(String detailInfo) {
		this.detailInfo = detailInfo;
	}
}

/*
 * Holds the parameters for a verification request and checks them before use. Callers fill the
 * fields through final setters that store values as given, then call verParameters. It returns the
 * message of the first missing required field, or null when all pass. The channel decides how much
 * is required: uppay_vertify also needs the five user fields.
 */
package cn.wd.checkout.api;

import com.ta.utdid2.android.utils.StringUtils;

public class WDVertifyData {

	/**
	 * 认证通道
	 */
	public enum WDVertifyChannel {
		/**
		 * 支付宝认证
		 */
		alipay_vertify,
		/**
		 * This is the only channel that makes verParameters demand the user details.
		 */
		uppay_vertify
	}

	/**
	 * 认证类型
	 */
	public enum WDVertifyType {
		/**
		 * 身份证认证
		 */
		IDCARD
	}
	
	/**
	 * 认证通道
	 */
	private WDVertifyChannel vertifyChannel;
	
	/**
	 * 商户号
	 */
	private String appid;
	
	/**
	 * 子商户号
	 */
	private String submerno;
	
	
	/**
	 * 随机数
	 */
	private String nonce; 
	
	/**
	 * 认证号
	 */
	private String transationId;
	
	/**
	 * 用户名
	 */
	private String userName;
	
	/**
	 * 证件类型
	 */
	private String userIdType;
	
	/**
	 * 证件号码
	 */
	private String userId;
	
	/**
	 * 用户手机号
	 */
	private String userPhoneno;
	
	/**
	 * 用户银行卡号
	 */
	private String userCardno;
	
	/**
	 * Like merfailfontUrl, this field is not checked by verParameters and is only read through its
	 * getter and toString.
	 */
	private String merfontUrl;
	
	private String merfailfontUrl;
	
	/**
	 *工作密钥
	 */
	private String strAppsecret;

	public final WDVertifyChannel getVertifyChannel() {
		return vertifyChannel;
	}

	public final void setVertifyChannel(WDVertifyChannel vertifyChannel) {
		this.vertifyChannel = vertifyChannel;
	}

	public final String getAppid() {
		return appid;
	}

	public final void setAppid(String appid) {
		this.appid = appid;
	}

	public final String getSubmerno() {
		return submerno;
	}

	public final void setSubmerno(String submerno) {
		this.submerno = submerno;
	}
	
	public final String getNonce() {
		return nonce;
	}

	public final void setNonce(String nonce) {
		this.nonce = nonce;
	}
	
	public final String getTransationId() {
		return transationId;
	}

	public final void setTransationId(String transationId) {
		this.transationId = transationId;
	}

	public final String getUserName() {
		return userName;
	}

	public final void setUserName(String userName) {
		this.userName = userName;
	}

	public final String getUserIdType() {
		return userIdType;
	}

	public final void setUserIdType(String userIdType) {
		this.userIdType = userIdType;
	}

	public final String getUserId() {
		return userId;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	public final String getUserPhoneno() {
		return userPhoneno;
	}

	public final void setUserPhoneno(String userPhoneno) {
		this.userPhoneno = userPhoneno;
	}

	public final String getUserCardno() {
		return userCardno;
	}

	public final void setUserCardno(String userCardno) {
		this.userCardno = userCardno;
	}

	public final String getMerfontUrl() {
		return merfontUrl;
	}

	public final void setMerfontUrl(String merfontUrl) {
		this.merfontUrl = merfontUrl;
	}

	public final String getMerfailfontUrl() {
		return merfailfontUrl;
	}

	public final void setMerfailfontUrl(String merfailfontUrl) {
		this.merfailfontUrl = merfailfontUrl;
	}

	public final String getStrAppsecret() {
		return strAppsecret;
	}

	public final void setStrAppsecret(String strAppsecret) {
		this.strAppsecret = strAppsecret;
	}

	@Override
	public String toString() {
		return "WDVertifyData [userName=" + userName + ", userIdType="
				+ userIdType + ", userId=" + userId + ", userPhoneno="
				+ userPhoneno + ", userCardno=" + userCardno + ", merfontUrl="
				+ merfontUrl + ", merfailfontUrl=" + merfailfontUrl
				+ ", vertifyChannel=" + vertifyChannel + ", appid=" + appid
				+ ", submerno=" + submerno + ", strAppsecret=" + strAppsecret
				+ ", nonce=" + nonce + ", transationId=" + transationId + "]";
	}

	/**
	 * Checks run in a fixed order and stop at the first empty value, so only one problem is
	 * reported per call. Example: with channel alipay_vertify and appid, submerno, strAppsecret
	 * and transationId set but no user fields, the result is null; the same data with
	 * uppay_vertify returns the user name message. nonce is never checked.
	 */
	public String verParameters() {
		// An enum constant's name is never empty, so only a null channel fails this test.
		if (null == vertifyChannel || StringUtils.isEmpty(vertifyChannel.toString()))
			return "认证渠道参数异常";
		if (StringUtils.isEmpty(appid))
			return "商户号参数异常";
		if (StringUtils.isEmpty(submerno))
			return "子商户号参数异常";
		if (StringUtils.isEmpty(strAppsecret))
			return "工作密钥参数异常";
		if (StringUtils.isEmpty(transationId))
			return "认证号参数异常";
		if(WDVertifyChannel.uppay_vertify == vertifyChannel){
			if (StringUtils.isEmpty(userName))
				return "用户名参数异常";
			if (StringUtils.isEmpty(userIdType))
				return "证件类型参数异常";
			if (StringUtils.isEmpty(userId))
				return "证件号码参数异常";
			if (StringUtils.isEmpty(userPhoneno))
				return "用户手机号参数异常";
			if (StringUtils.isEmpty(userCardno))
				return "用户银行卡号参数异常";
		}
		// null is the success signal; a caller must treat any non-null string as the reason to
		// reject the request.
		return null;
	}
}

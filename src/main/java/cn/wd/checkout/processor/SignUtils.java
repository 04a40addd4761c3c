/*
 * Builds the request signature as an MD5 digest over the plain concatenation of the four
 * arguments, with no separators; a null argument is concatenated as the text null.
 */
package cn.wd.checkout.processor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名工具
 */
public class SignUtils {

	/**
	 * 签名：appid、认证号、时间戳与工作密钥依次拼接后的 MD5，小写十六进制
	 */
	public static String sign(String appid, String transactionId, String timestamp, String appSecret) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(appid + transactionId + timestamp + appSecret).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x prints a signed byte as two lowercase digits, so -1 gives ff and the result
				// is always 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Stand-in for StringUtils of Alibaba's UTDID library, which no public registry serves:
 * only the member this library calls.
 */
package com.ta.utdid2.android.utils;

public class StringUtils {

	/**
	 * null or "" is empty
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}

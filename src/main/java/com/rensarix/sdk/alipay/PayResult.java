/*
 * Pulls resultStatus and memo out of a raw payment result string; a null string leaves both empty.
 */
package com.rensarix.sdk.alipay;

/**
 * 支付宝支付结果，格式为 resultStatus={...};memo={...};result={...}
 */
public class PayResult {
	private String resultStatus = "";
	private String memo = "";

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		resultStatus = getValue(rawResult, "resultStatus");
		memo = getValue(rawResult, "memo");
	}

	private static String getValue(String rawResult, String key) {
		String prefix = key + "={";
		int start = rawResult.indexOf(prefix);
		if (start < 0) {
			return "";
		}
		start += prefix.length();
		// A value ends at the next "};", or at the last "}" for the final field. E.g.
		// "resultStatus={1};memo={}" gives "1" and "". A missing key, or no "}" after the value,
		// gives "".
		int end = rawResult.indexOf("};", start);
		if (end < 0) {
			end = rawResult.lastIndexOf("}");
		}
		return end < start ? "" : rawResult.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}
}

/*
 * Stand-in for the Alipay SDK's PayTask, a billing service that can't be had here. It shows no payment
 * screen and takes no money: pay() answers unpaid, in the Alipay result format. Only a test's own call may
 * set another answer, through s_resultStatus.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	/** 4000: 订单支付失败 */
	public static String s_resultStatus = "4000";

	public PayTask(Activity activity) {
	}

	/**
	 * showLoading is ignored here; Alipay's PayTask shows a loading view when it is true.
	 */
	public String pay(String orderInfo, boolean showLoading) {
		String memo = "9000".equals(s_resultStatus) ? "" : "未支付";
		return "resultStatus={" + s_resultStatus + "};memo={" + memo + "};result={" + orderInfo + "}";
	}
}

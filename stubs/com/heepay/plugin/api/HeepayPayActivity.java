/*
 * Stand-in for the Heepay plugin's payment screen (billing). It takes no money and answers unpaid the way
 * the plugin answers: result code 4128 with the extras respCode "-1" and respMessage. Only a test's own
 * call may set another answer, through s_respCode.
 */
package com.heepay.plugin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HeepayPayActivity extends Activity {
	public static final int RESULT_PAY = 4128;

	/** 01 支付成功, 00 处理中, -1 支付失败 */
	public static String s_respCode = "-1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("respCode", s_respCode);
		data.putExtra("respMessage", "-1".equals(s_respCode) ? "：未支付 " + getIntent().getStringExtra("payInfo") : "");
		setResult(RESULT_PAY, data);
		finish();
	}
}

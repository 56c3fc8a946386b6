/*
 * Stand-in for the Heepay payment plugin, a billing service that can't be had here. pay() opens
 * HeepayPayActivity, a plain stand-in payment screen, for a result.
 */
package com.heepay.plugin.api;

import android.app.Activity;
import android.content.Intent;

public class HeepayPlugin {
	public static final int REQUEST_CODE = 1;

	/** @param payInfo token_id,agent_id,order_id,pay type */
	public static void pay(Activity activity, String payInfo) {
		Intent intent = new Intent(activity, HeepayPayActivity.class);
		intent.putExtra("payInfo", payInfo);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}

/*
 * Hosts the SDK's login or payment screen as a single fragment tagged "flag", and picks which one
 * from YYUtil.s_acitvityType, which RensaRixManager.login or pay sets just before starting this
 * activity. Back presses go to that fragment's onReturn first. Results that come back with code
 * 4128 are read as a payment outcome and shown as a toast.
 */
package com.rensarix.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.fragment.LoginViewFragment;
import com.rensarix.sdk.fragment.PayViewFragment;
import com.rensarix.sdk.fragment.YYBaseFragment;

public class RensaRixActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// ResId needs the package name before any getResId call, because each lookup reflects on
		// that package's R class.
		ResId.init(getPackageName());
		this.setContentView(ResId.getResId("layout", "rensarix_activity"));

		// 重建时（如旋转）页面已由系统恢复
		if (savedInstanceState != null) {
			return;
		}

		// Any type value other than ACTIVITY_TYPE_LOGIN (0) falls through to the payment fragment.
		if (RensaRixManager.ACTIVITY_TYPE_LOGIN == YYUtil.s_acitvityType) {
			getFragmentManager().beginTransaction().add(ResId.getResId("id", "rensarix_activity"), new LoginViewFragment(), "flag").commit();
		} else {
			getFragmentManager().beginTransaction().add(ResId.getResId("id", "rensarix_activity"), new PayViewFragment(), "flag").commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The "flag" tag matches the one given in onCreate, so this finds whichever fragment
			// was added there; returning true when onReturn claims the key keeps the activity
			// open.
			Fragment f = getFragmentManager().findFragmentByTag("flag");
			if (f instanceof YYBaseFragment) {
				YYBaseFragment yyfragment = (YYBaseFragment)f;
				if (yyfragment.onReturn()) {
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == 4128) {
			//获取支付结果
			String respCode = data.getExtras().getString("respCode");
			String respMessage = data.getExtras().getString("respMessage");

			//支付成功 响应码 01
			//处理中 响应码 00
			//支付失败 响应码 -1，错误描述见 respMessage 字段。

			if (!TextUtils.isEmpty(respCode)) {
				// Only "01" closes the activity; "00" leaves the screen open, "-1" appends
				// respMessage to the failure text, and any other code shows nothing.
				if ("01".equals(respCode)) {
					Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
					finish();
				} else if ("00".equals(respCode)) {
					Toast.makeText(getApplicationContext(), "处理中...", Toast.LENGTH_SHORT).show();
				} else if ("-1".equals(respCode)) {
					Toast.makeText(getApplicationContext(), "支付失败" + respMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}

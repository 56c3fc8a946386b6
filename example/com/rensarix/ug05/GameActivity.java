/*
 * Shows the calls a game makes into the SDK: onCreate starts it with the activity, app id and key,
 * and every permission answer is passed on to RensaRixManager.
 */
package com.rensarix.ug05;

import android.app.Activity;
import android.os.Bundle;

import com.rensarix.sdk.RensaRixManager;

/**
 * Example of the game's part: the game's activity starts the SDK and forwards the permission answer to it.
 * Then it calls RensaRixManager.login, pay, setUserInfo and logout where the game needs them.
 */
public class GameActivity extends Activity {
	public static final String APP_ID  = "10001";
	public static final String APP_KEY = "ug05-example-key";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any login or pay call; test J1 shows those calls refused with a toast
		// until the phone-state permission is granted.
		RensaRixManager.init(this, APP_ID, APP_KEY, "", false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Test J1 reaches the init request only by calling this forwarded answer with a grant.
		RensaRixManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}

/*
 * Base for the Robolectric tests. It starts an AccountServer on a free loopback port and points
 * YYUtil.s_serverUrl at it. It clears the SDK's static state as a fresh process would have it,
 * starts GameActivity and waits until the init answer has filled the pay types. Its helpers take
 * the activity a screen started, find views by resource name through ResId, and type and click.
 * They also poll the main looper until a condition or toast appears, because the SDK's requests
 * run off the main thread and post back to it. Tests call startGame first, and the @After method
 * stops the server.
 */
package com.rensarix.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.server.AccountServer;
import com.rensarix.ug05.GameActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the server stand-in and the example game, and drives the SDK's screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected AccountServer server;
	protected GameActivity game;

	/**
	 * Index into the application's shown toasts past which waitToast searches. Each match moves it
	 * on, so the same text shown twice must be waited for twice; it goes back to 0 whenever the
	 * toasts are reset.
	 */
	private int toastsSeen = 0;
	/**
	 * Kept at this value until a login callback runs, so a test can tell that no callback came.
	 */
	protected int loginCode = -100;
	protected String loginDesc = null;
	protected RensaRixLoginCallback.Data loginData = null;

	/** the stand-in with these open pay types */
	protected void startServer(int... payTypes) throws Exception {
		// Stops any earlier server first, so a test that starts twice leaves none running.
		stopServer();
		server = new AccountServer(GameActivity.APP_ID, GameActivity.APP_KEY, payTypes);
		YYUtil.s_serverUrl = server.start(0);
	}

	/** a new start of the game's process: the SDK's state cleared */
	protected void resetSdk() {
		RensaRixManager.s_isInit = false;
		RensaRixManager.s_loginCallback = null;
		RensaRixManager.s_logoutCallback = null;
		YYUserData.s_curUserName = YYUserData.s_curPassword = YYUserData.s_curUserId = "";
		YYUserData.s_isLogin = YYUserData.s_isRegister = false;
		YYUtil.s_isfirstStart = 0;
		// Cleared because restartGame waits for getPayTypeSize() > 0; types left from an earlier
		// game would end that wait before the new init answer arrives.
		ReflectionHelpers.<List<?>>getField(YYUtil.getInstance(), "m_payTypes").clear();
		ShadowToast.reset();
		toastsSeen = 0;
		loginCode = -100;
	}

	/** the game starts, with the permission granted, and its init is answered */
	protected void restartGame() throws Exception {
		resetSdk();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		game = Robolectric.setupActivity(GameActivity.class);
		waitFor(() -> YYUtil.getInstance().getPayTypeSize() > 0);
	}

	protected void startGame(int... payTypes) throws Exception {
		startServer(payTypes);
		restartGame();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** the SDK screen that the game (or another screen) started last */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		return nextController(from, type).get();
	}

	/** the same, under the test's control (stop, start, recreate) */
	protected static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
		// Takes and removes the queue's head and checks its class. The activity is then built from
		// that same intent so its extras arrive, and setup runs create, start and resume before
		// idle runs the work they posted.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no " + type.getSimpleName() + " started", intent != null
				&& type.getName().equals(intent.getComponent().getClassName()));
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller;
	}

	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Times out after 15 seconds. Each round runs the main looper's pending tasks, then sleeps
		// 5 ms so the SDK's background requests can finish and post back.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(5);
		}
	}

	/** waits until the toast is shown after those that were waited for */
	protected void waitToast(String text) throws InterruptedException {
		waitFor(() -> {
			List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
			for (int i = toastsSeen; i < toasts.size(); i++) {
				// The text is read from the toast shadow's private field; the first match after
				// toastsSeen ends the wait.
				if (text.equals(ReflectionHelpers.getField(Shadow.extract(toasts.get(i)), "text"))) {
					toastsSeen = i + 1;
					return true;
				}
			}
			return false;
		});
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void later(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	protected static View view(Activity activity, String id) {
		return activity.findViewById(ResId.getResId("id", id));
	}

	protected static void type(Activity activity, String id, String text) {
		((TextView) view(activity, id)).setText(text);
	}

	protected static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	protected static void click(Activity activity, String id) {
		// Idles afterwards so that handlers the click posted have run before the next step.
		view(activity, id).performClick();
		idle();
	}

	/** a request to the stand-in, made with the SDK's own URL */
	protected static String call(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes());
		}
	}

	protected void register(String name, String password) throws Exception {
		// Registers straight on the server, bypassing the register screen. The empty code binds no
		// phone, so a later login reports is_bindphone 0 and the login screen stays open for the
		// bind prompt.
		assertTrue(call(YYUtil.getRegisterUrl(game, name, password, "")).startsWith("{\"ret\":0"));
	}

	/** the game opens the login screen */
	protected RensaRixActivity loginScreen() {
		RensaRixManager.login(game, (code, desc, data) -> {
			loginCode = code;
			loginDesc = desc;
			loginData = data;
		});
		return next(game, RensaRixActivity.class);
	}

	/** logs in through the login screen, which stays open (the bind prompt of an account with no phone) */
	protected RensaRixActivity login(String name, String password) throws Exception {
		RensaRixActivity screen = loginScreen();
		type(screen, "rensarix_login_edit_user", name);
		type(screen, "rensarix_login_edit_password", password);
		click(screen, "rensarix_login_btn_submit");
		waitToast("登录成功 ");
		return screen;
	}
}

/*
 * Robolectric tests that drive the account flows end to end. Each starts the example GameActivity
 * against a local test server from SdkTestBase, opens RensaRixActivity through
 * RensaRixManager.login, and types into and clicks views looked up by resource name. Assertions
 * read the server's account records, the login callback values held in inherited fields, the
 * latest toast and dialog, and the saved accounts through YYUtil. The J numbers in the test
 * comments group tests by the job they cover.
 */
package com.rensarix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.fragment.BindingMobileView;
import com.rensarix.sdk.fragment.LoginViewFragment;
import com.rensarix.ug05.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Random;

public class AccountJobsTest extends SdkTestBase {
	private static final String[] PHONE_STATE = {Manifest.permission.READ_PHONE_STATE};

	/**
	 * Returns the most recent dialog Robolectric recorded; ShadowDialog.reset clears it, so a
	 * later null check proves that no new dialog appeared.
	 */
	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Fragments are looked up by the tag "flag", the same tag the back-key test uses when it swaps
	 * in a view itself.
	 */
	private static Object screen(RensaRixActivity activity) {
		return activity.getFragmentManager().findFragmentByTag("flag");
	}

	/** J1 */
	@Test
	public void initAsksForThePhoneStateThenReportsTheFirstStart() throws Exception {
		startServer(1, 10);
		resetSdk();
		game = Robolectric.setupActivity(GameActivity.class);
		// Creating the game activity requests READ_PHONE_STATE before anything else.
		assertEquals(PHONE_STATE[0], shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(game).clearNextStartedActivities();

		// Until the permission is granted, login and pay only show the init-failure toast and
		// start no activity.
		RensaRixManager.login(game, null);
		waitToast("初始化失败，请重启游戏");
		RensaRixManager.pay(game, 6, "金币", "order1", "");
		waitToast("初始化失败，请重启游戏");
		assertNull(shadowOf(game).getNextStartedActivity());

		// A denial only shows a toast; the grant below is what lets init finish.
		game.onRequestPermissionsResult(0, PHONE_STATE, new int[] {PackageManager.PERMISSION_DENIED});
		waitToast("拒绝授权，将无法进入游戏，请在应用设置中打开权限后重启游戏！");

		// The permission is granted in Robolectric before the grant answer is delivered, so the
		// system state and the answer agree.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
		game.onRequestPermissionsResult(0, PHONE_STATE, new int[] {PackageManager.PERMISSION_GRANTED});
		// Two pay types arriving proves the init reply was handled, and the server has counted
		// exactly one first start.
		waitFor(() -> YYUtil.getInstance().getPayTypeSize() == 2);
		assertEquals(1, server.firstStarts);

		// the next start of the game is not a first start
		restartGame();
		assertEquals(1, server.firstStarts);
	}

	/** J2 */
	@Test
	public void loginGivesTheGameTheServersUserAndSavesTheAccount() throws Exception {
		startGame(1);
		register("player01", "secret1");
		RensaRixActivity screen = login("player01", "secret1");

		assertEquals(0, loginCode);
		assertEquals("succeed", loginDesc);
		// The game gets the server's userId and a non-empty session, the existing account is not
		// flagged as newly registered, and the saved record is marked logged in.
		assertEquals(server.account("player01").userId, loginData.userId);
		assertFalse(loginData.sessionId.isEmpty());
		assertFalse(loginData.isRegister);
		assertTrue(YYUtil.getInstance().getUserData(screen, "player01").isLogin);
	}

	/** J2 */
	@Test
	public void loginRefusals() throws Exception {
		startGame(1);
		register("player01", "secret1");
		RensaRixActivity screen = loginScreen();
		// An unknown name and a wrong password are refused with different toasts.
		type(screen, "rensarix_login_edit_user", "nobody01");
		type(screen, "rensarix_login_edit_password", "secret1");
		click(screen, "rensarix_login_btn_submit");
		waitToast("帐号不存在");

		type(screen, "rensarix_login_edit_user", "player01");
		type(screen, "rensarix_login_edit_password", "secret2");
		click(screen, "rensarix_login_btn_submit");
		waitToast("密码错误");

		type(screen, "rensarix_login_edit_password", "");
		// Reset first, so the null check below proves an empty password is refused without any
		// dialog opening.
		ShadowDialog.reset();
		click(screen, "rensarix_login_btn_submit");
		waitToast("请输入密码");
		assertNull(dialog());

		// With the server stopped, the failure reaches the game as result code -100.
		server.stop();
		type(screen, "rensarix_login_edit_password", "secret1");
		click(screen, "rensarix_login_btn_submit");
		waitToast("登录失败 ");
		assertEquals(-100, loginCode);
	}

	/** J3 */
	@Test
	public void bindPromptClosesTheScreenAfterThreeSeconds() throws Exception {
		startGame(1);
		register("player01", "secret1");
		RensaRixActivity screen = login("player01", "secret1");

		TextView tip = dialog().findViewById(com.rensarix.ug05.R.id.rensarix_bind_tip_text);
		// The bind prompt's second foreground span is red and ends at character 15 of the text.
		ForegroundColorSpan[] spans = ((Spanned) tip.getText()).getSpans(0, 15, ForegroundColorSpan.class);
		assertEquals(Color.RED, spans[1].getForegroundColor());
		assertEquals(15, ((Spanned) tip.getText()).getSpanEnd(spans[1]));
		assertTrue(dialog().isShowing());

		// Four seconds is past the three-second timeout: the prompt closes and the screen finishes
		// by itself.
		later(4);
		assertFalse(dialog().isShowing());
		assertTrue(screen.isFinishing());

		screen = login("player01", "secret1");
		// Cancel on the prompt finishes the screen at once.
		dialog().findViewById(com.rensarix.ug05.R.id.rensarix_cancel_btn).performClick();
		assertTrue(screen.isFinishing());
	}

	/** J4 */
	@Test
	public void bindMobileWithTheSentCode() throws Exception {
		startGame(1);
		register("player01", "secret1");
		RensaRixActivity screen = login("player01", "secret1");
		// Confirm on the bind prompt swaps in BindingMobileView.
		dialog().findViewById(com.rensarix.ug05.R.id.rensarix_confirm_btn).performClick();
		idle();
		assertTrue(screen(screen) instanceof BindingMobileView);

		type(screen, "rensarix_find_password_edit_user", "13800000001");
		click(screen, "rensarix_find_password_get_code_btn");
		// The get-code button is disabled while a code request is pending.
		assertFalse(view(screen, "rensarix_find_password_get_code_btn").isEnabled());
		waitFor(() -> server.codeFor("13800000001") != null);
		// In this view the code is typed into the field whose id ends in _edit_phone.
		type(screen, "rensarix_find_password_edit_phone", server.codeFor("13800000001"));
		click(screen, "rensarix_find_password_btn");
		waitToast("绑定成功！");
		assertTrue(screen.isFinishing());
		assertEquals("13800000001", server.account("player01").phone);

		// the phone is bound to player01 now
		register("player02", "secret2");
		screen = login("player02", "secret2");
		dialog().findViewById(com.rensarix.ug05.R.id.rensarix_confirm_btn).performClick();
		idle();
		type(screen, "rensarix_find_password_edit_user", "13800000001");
		click(screen, "rensarix_find_password_get_code_btn");
		waitFor(() -> server.codeFor("13800000001") != null);
		type(screen, "rensarix_find_password_edit_phone", server.codeFor("13800000001"));
		click(screen, "rensarix_find_password_btn");
		waitToast("手机号已绑定其它账号，请更换手机号！");
		assertFalse(screen.isFinishing());
	}

	/** J5 */
	@Test
	public void autoLoginOfTheSavedAccountAfterThreeSeconds() throws Exception {
		startGame(1);
		register("player01", "secret1");
		login("player01", "secret1");

		// The saved account is still marked logged in, so the login screen shows a countdown
		// dialog and logs in by itself.
		restartGame();   // the saved account is logged in
		loginScreen();
		assertEquals("3秒后自动登录", ((TextView) dialog().findViewById(com.rensarix.ug05.R.id.rensarix_wait_text)).getText().toString());
		waitToast("登录成功 ");
		assertEquals(server.account("player01").userId, loginData.userId);

		restartGame();
		loginScreen();
		Dialog wait = dialog();
		// Cancelling the countdown closes the dialog, and after the wait the game sees -100
		// instead of a login.
		wait.findViewById(com.rensarix.ug05.R.id.rensarix_wait_btn_cancel).performClick();
		assertFalse(wait.isShowing());
		Thread.sleep(2500);
		idle();
		assertEquals(-100, loginCode);
	}

	/** J6 */
	@Test
	public void fastRegisterMakesAnAccountAndLogsIn() throws Exception {
		startGame(1);
		RensaRixActivity screen = loginScreen();
		click(screen, "rensarix_login_text_fast_register");
		waitToast("登录成功 ");

		String name = text(screen, "rensarix_login_edit_user");
		// Fast register fills in "y" plus seven digits as the name and six digits as the password,
		// and reports the login as a registration.
		assertTrue(name.matches("y[0-9]{7}"));
		assertTrue(text(screen, "rensarix_login_edit_password").matches("[0-9]{6}"));
		assertEquals(server.account(name).userId, loginData.userId);
		assertTrue(loginData.isRegister);
		assertEquals(name, YYUtil.getInstance().getUserDataList(screen).get(0).userName);
	}

	/** J6: a taken name is retried with a new one, ten names at most */
	@Test
	public void fastRegisterRetriesTakenNames() throws Exception {
		startGame(1);
		// Seed 7 is replayed so the test knows every name the SDK will try; the lengths show the
		// retries lengthen the digits: five tries with 7, then 8, 8, 9, 9 and 10.
		ReflectionHelpers.setStaticField(YYUtil.class, "s_random", new Random(7));
		int[] lengths = {7, 7, 7, 7, 7, 8, 8, 9, 9, 10};
		String[] names = new String[lengths.length];
		for (int i = 0; i < lengths.length; i++) {
			names[i] = "y" + YYUtil.randNumberStr(lengths[i]);
		}
		// Taking only the first name forces one retry, so the second name is the one registered.
		register(names[0], "123456");
		ReflectionHelpers.setStaticField(YYUtil.class, "s_random", new Random(7));
		RensaRixActivity screen = loginScreen();
		click(screen, "rensarix_login_text_fast_register");
		waitToast("登录成功 ");
		assertEquals(names[1], text(screen, "rensarix_login_edit_user"));

		// With every one of the ten names taken and the seed replayed, all attempts fail and
		// registration is refused.
		for (int i = 2; i < names.length; i++) {
			register(names[i], "123456");
		}
		ReflectionHelpers.setStaticField(YYUtil.class, "s_random", new Random(7));
		click(screen, "rensarix_login_text_fast_register");
		waitToast("注册失败");
	}

	/** J7 */
	@Test
	public void registerByPhoneWithACodeThenLogin() throws Exception {
		startGame(1);
		RensaRixActivity screen = loginScreen();
		click(screen, "rensarix_login_btn_register");
		// For phone registration the phone number is the user name and the code goes into the
		// field whose id ends in _edit_phone.
		type(screen, "rensarix_register_edit_user", "13800000002");
		type(screen, "rensarix_register_edit_password", "secret1");
		click(screen, "rensarix_register_get_code_btn");
		waitFor(() -> server.codeFor("13800000002") != null);
		type(screen, "rensarix_register_edit_phone", server.codeFor("13800000002"));
		click(screen, "rensarix_register_btn_register");
		waitToast("注册成功!");
		waitToast("登录成功 ");
		assertEquals(server.account("13800000002").userId, loginData.userId);
		// A phone-registered account is already bound, so the screen finishes with no bind prompt.
		assertTrue(screen.isFinishing());  // the phone is bound: no bind prompt
	}

	/** J7 */
	@Test
	public void registerByNameAndTheTabs() throws Exception {
		startGame(1);
		register("player01", "secret1");
		RensaRixActivity screen = loginScreen();
		click(screen, "rensarix_login_btn_register");
		click(screen, "rensarix_user_register_btn");
		// The name tab hides the phone row, switches the user hint and highlights its own tab
		// label.
		assertEquals(View.GONE, view(screen, "rensarix_register_phone").getVisibility());
		assertEquals("请输入帐号", ((EditText) view(screen, "rensarix_register_edit_user")).getHint().toString());
		assertEquals(Color.parseColor("#017aff"), ((TextView) view(screen, "rensarix_user_register_btn")).getCurrentTextColor());

		type(screen, "rensarix_register_edit_user", "player01");
		type(screen, "rensarix_register_edit_password", "secret2");
		click(screen, "rensarix_register_btn_register");
		// An existing name is refused, and a new one registers and logs in without further input.
		waitToast("帐号已存在");

		type(screen, "rensarix_register_edit_user", "player02");
		click(screen, "rensarix_register_btn_register");
		waitToast("注册成功!");
		waitToast("登录成功 ");
		assertEquals(server.account("player02").userId, loginData.userId);

		// Switching back to the phone tab shows the phone row and the phone hint again.
		click(screen, "rensarix_login_btn_register");
		click(screen, "rensarix_phone_register_btn");
		assertEquals(View.VISIBLE, view(screen, "rensarix_register_phone").getVisibility());
		assertEquals("请输入手机号", ((EditText) view(screen, "rensarix_register_edit_user")).getHint().toString());
	}

	/** J8 */
	@Test
	public void modifyPassword() throws Exception {
		startGame(1);
		register("player01", "secret1");
		RensaRixActivity screen = loginScreen();
		type(screen, "rensarix_login_edit_user", "player01");
		click(screen, "rensarix_login_text_modify_password");
		type(screen, "rensarix_modify_edit_user", "player01");
		type(screen, "rensarix_modify_edit_old_password", "secret1");
		type(screen, "rensarix_modify_edit_new_password", "secret1");
		click(screen, "rensarix_modify_btn_submit");
		// A new password equal to the old one is refused before a wrong old password is.
		waitToast("新密码不能和旧密码相同！");

		type(screen, "rensarix_modify_edit_old_password", "wrong11");
		type(screen, "rensarix_modify_edit_new_password", "secret2");
		click(screen, "rensarix_modify_btn_submit");
		waitToast("原密码错误");

		type(screen, "rensarix_modify_edit_old_password", "secret1");
		click(screen, "rensarix_modify_btn_submit");
		// Success returns to the login view with the new password filled in and saved locally; the
		// old password then fails at the server.
		waitToast("修改密码成功！");
		assertTrue(screen(screen) instanceof LoginViewFragment);
		assertEquals("secret2", text(screen, "rensarix_login_edit_password"));
		assertEquals("secret2", YYUtil.getInstance().getUserData(screen, "player01").GetSrcPassword());
		click(screen, "rensarix_login_btn_submit");
		waitToast("登录成功 ");

		type(screen, "rensarix_login_edit_password", "secret1");
		click(screen, "rensarix_login_btn_submit");
		waitToast("密码错误");
	}

	/** J9 */
	@Test
	public void findPasswordWithTheBoundPhone() throws Exception {
		startGame(1);
		register("player01", "secret1");
		// The phone is bound by sending the signed URLs straight to the server, without going
		// through the screens.
		call(YYUtil.getSendCodeUrl(game, "player01", "13800000003", "bind_phone"));
		call(YYUtil.getBindingMobile(game, "player01", "13800000003", server.codeFor("13800000003")));

		RensaRixActivity screen = loginScreen();
		click(screen, "rensarix_login_find_password");
		type(screen, "rensarix_find_password_edit_user", "player01");
		type(screen, "rensarix_find_password_edit_phone", "13800000003");
		type(screen, "rensarix_find_password_edit_password", "secret3");
		click(screen, "rensarix_find_password_get_code_btn");
		waitFor(() -> server.codeFor("13800000003") != null);
		type(screen, "rensarix_find_password_edit_code", server.codeFor("13800000003"));
		click(screen, "rensarix_find_password_btn");
		waitToast("修改密码成功！");

		// Recovery updates the server, the login fields and the saved record together.
		assertEquals("player01", text(screen, "rensarix_login_edit_user"));
		assertEquals("secret3", text(screen, "rensarix_login_edit_password"));
		assertEquals("secret3", server.account("player01").password);
		assertEquals("secret3", YYUtil.getInstance().getUserData(screen, "player01").GetSrcPassword());
	}

	/** J10 */
	@Test
	public void savedAccountsPopUpNewestFirstAndCanBeDeleted() throws Exception {
		startGame(1);
		YYUtil.getInstance().saveUserData(game, "player01", "secret1");
		// The 2 ms pause gives the two saves different timestamps, so player02 sorts first without
		// relying on the id tiebreak.
		Thread.sleep(2);
		YYUtil.getInstance().saveUserData(game, "player02", "secret2");
		RensaRixActivity screen = loginScreen();
		assertEquals("player02", text(screen, "rensarix_login_edit_user"));

		click(screen, "rensarix_login_layout_arrow");
		LoginViewFragment login = (LoginViewFragment) screen(screen);
		// The popup is read through the private field m_popWindow, so renaming that field breaks
		// this test.
		PopupWindow pop = ReflectionHelpers.getField(login, "m_popWindow");
		ListView list = (ListView) pop.getContentView();
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("player02", ((TextView) first.findViewById(com.rensarix.ug05.R.id.rensarix_login_list_user_name)).getText());

		// Picking the second row fills both fields from that saved record.
		list.performItemClick(second, 1, 0);
		assertEquals("player01", text(screen, "rensarix_login_edit_user"));
		assertEquals("secret1", text(screen, "rensarix_login_edit_password"));

		// Deleting the shown account removes its row and its record, then falls back to the newest
		// remaining account.
		second.findViewById(com.rensarix.ug05.R.id.rensarix_login_list_dele).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertNull(YYUtil.getInstance().getUserData(screen, "player01"));
		assertEquals("player02", text(screen, "rensarix_login_edit_user"));
		assertEquals("secret2", text(screen, "rensarix_login_edit_password"));
	}

	/** J11 */
	@Test
	public void eyeShowsAndHidesThePassword() throws Exception {
		startGame(1);
		RensaRixActivity screen = loginScreen();
		EditText password = (EditText) view(screen, "rensarix_login_edit_password");
		// The first press shows the password and relabels the toggle; the second press hides it
		// again.
		click(screen, "rensarix_login_layout_eye");
		assertEquals("隐藏", text(screen, "rensarix_login_text_eye"));
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		click(screen, "rensarix_login_layout_eye");
		assertEquals("显示", text(screen, "rensarix_login_text_eye"));
		assertFalse(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
	}

	/** J12 */
	@Test
	public void backKeyReturnsToLoginOrFinishes() throws Exception {
		startGame(1);
		RensaRixActivity screen = loginScreen();
		for (String link : new String[] {"rensarix_login_btn_register", "rensarix_login_text_modify_password",
				"rensarix_login_find_password"}) {
			click(screen, link);
			assertFalse(screen(screen) instanceof LoginViewFragment);
			// Back from each secondary view is consumed (onKeyDown returns true) and returns to
			// the login fragment.
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			idle();
			assertTrue(screen(screen) instanceof LoginViewFragment);
		}
		// From BindingMobileView, back finishes the whole screen instead.
		screen.getFragmentManager().beginTransaction()
				.replace(com.rensarix.ug05.R.id.rensarix_activity, new BindingMobileView(), "flag").commit();
		idle();
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(screen.isFinishing());
	}

	/** J13 */
	@Test
	public void logoutSavesTheAccountAsLoggedOut() throws Exception {
		startGame(1);
		register("player01", "secret1");
		login("player01", "secret1");
		boolean[] called = {false};
		RensaRixManager.setLogoutCallback(() -> called[0] = true);
		// Logout runs the game's callback before returning, clears the current user and keeps the
		// account marked as logged out, so the next login screen shows no countdown dialog.
		RensaRixManager.logout(game);

		assertTrue(called[0]);
		assertEquals("", YYUserData.s_curUserId);
		assertFalse(YYUtil.getInstance().getUserData(game, "player01").isLogin);
		List<?> accounts = YYUtil.getInstance().getUserDataList(game);
		assertEquals(1, accounts.size());

		ShadowDialog.reset();
		loginScreen();
		assertNull(dialog());
	}

	/** J22 */
	@Test
	public void storedPasswordsAreEncryptedAndReadBack() throws Exception {
		startGame(1);
		YYUtil.getInstance().saveUserData(game, "player01", "secret1");
		YYUserData saved = YYUtil.getInstance().getUserData(game, "player01");
		// The stored column does not contain the plain password, yet GetSrcPassword returns it.
		assertFalse(saved.password.contains("secret1"));
		assertEquals("secret1", saved.GetSrcPassword());

		saved.password = "secret2";   // kept in plain text by an earlier version
		assertEquals("secret2", saved.GetSrcPassword());
	}

	/** J2: recreated (a rotation), the login screen keeps its one restored view */
	@Test
	public void recreatedScreenKeepsOneView() throws Exception {
		startGame(1);
		RensaRixManager.login(game, null);
		ActivityController<RensaRixActivity> screen = nextController(game, RensaRixActivity.class);
		screen.recreate();
		// After recreation only the restored fragment exists; a second one must not be added on
		// top of it.
		assertEquals(1, screen.get().getFragmentManager().getFragments().size());
	}
}

/*
 * Checks SDK rules that need little or no screen flow. These are YYUtil's input checks with the
 * toast each refusal shows, and the saved-account list capped at YYSQLiteHelper.MAX_COUNT. The
 * last two are PayResult's parsing of an Alipay result string, and which pay type each pay-screen
 * row selects.
 */
package com.rensarix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rensarix.sdk.Util.YYSQLiteHelper;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.alipay.PayResult;
import com.rensarix.sdk.fragment.PayViewFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class RulesTest extends SdkTestBase {
	/**
	 * The application context is enough here, since the checks and the account list need no
	 * activity.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** every caller's own input passes, an empty or malformed field is refused with its toast */
	@Test
	public void inputChecks() throws Exception {
		assertTrue(YYUtil.checkNameAndPassword(ctx, "y1234567", "123456"));
		assertTrue(YYUtil.checkNameAndPassword(ctx, "13800000000", "secret1"));
		assertTrue(YYUtil.checkPhoneNameAndPassword(ctx, "13800000000", "1234567"));
		assertTrue(YYUtil.checkCode(ctx, "012345"));

		// Each refusal is followed by its own toast check; waitToast only searches past toasts
		// already matched, so the messages must appear in this order.
		assertFalse(YYUtil.checkNameAndPassword(ctx, "", "123456"));
		waitToast("请输入帐号");
		assertFalse(YYUtil.checkNameAndPassword(ctx, "ab c12", "123456"));
		waitToast("帐号为6-20位字母、数字或下划线");
		assertFalse(YYUtil.checkNameAndPassword(ctx, "player01", ""));
		waitToast("请输入密码");
		assertFalse(YYUtil.checkPassword(ctx, "12345"));
		waitToast("密码为6-20位，不能有空格");
		assertFalse(YYUtil.checkPhoneName(ctx, "1380000000"));
		waitToast("请输入正确的11位手机号");
		assertFalse(YYUtil.checkPhoneNameAndPassword(ctx, "", "1234567"));
		waitToast("请输入手机号");
		assertFalse(YYUtil.checkCode(ctx, ""));
		waitToast("请输入验证码");
		assertFalse(YYUtil.checkCode(ctx, "12a4"));
		waitToast("验证码为4-6位数字");
	}

	/** one row a name, newest first, at most MAX_COUNT */
	@Test
	public void savedAccounts() throws Exception {
		YYUtil util = YYUtil.getInstance();
		// Saves MAX_COUNT + 1 names, player0 to playerMAX_COUNT, one more than the list keeps, so
		// the oldest, player0, is the one dropped.
		for (int i = 0; i <= YYSQLiteHelper.MAX_COUNT; i++) {
			util.saveUserData(ctx, "player" + i, "secret" + i);
		}
		List<YYUserData> list = util.getUserDataList(ctx);
		assertEquals(YYSQLiteHelper.MAX_COUNT, list.size());
		assertEquals("player" + YYSQLiteHelper.MAX_COUNT, list.get(0).userName);
		assertEquals("player1", list.get(list.size() - 1).userName);

		int id = util.getUserData(ctx, "player1").id;
		// Two milliseconds pass so that the re-save does not fall in the same millisecond as the
		// save before it.
		Thread.sleep(2);
		util.saveUserData(ctx, "player1", "other1", true);
		list = util.getUserDataList(ctx);
		assertEquals(YYSQLiteHelper.MAX_COUNT, list.size());
		// Saving an existing name keeps its row id, moves the row to the front and adds no row.
		assertEquals(id, list.get(0).id);
		assertEquals("other1", list.get(0).GetSrcPassword());
		assertTrue(list.get(0).isLogin);
	}

	@Test
	public void payResultParsing() {
		// The result value holds semicolons and nested braces, yet the status and memo before it
		// still parse; a missing memo gives an empty string.
		PayResult result = new PayResult("resultStatus={9000};memo={处理成功};result={a=1;b={2}}");
		assertEquals("9000", result.getResultStatus());
		assertEquals("处理成功", result.getMemo());
		result = new PayResult("resultStatus={6001}");
		assertEquals("6001", result.getResultStatus());
		assertEquals("", result.getMemo());
	}

	/** within a row the first open type of its own order is chosen */
	@Test
	public void rowChoice() throws Exception {
		startGame(40, 5, 21, 20);
		// Set directly instead of logging in through the screens.
		YYUserData.s_curUserId = "1";
		RensaRixManager.pay(game, 1, "金币", "order1", "");
		RensaRixActivity screen = next(game, RensaRixActivity.class);
		PayViewFragment pay = (PayViewFragment) screen.getFragmentManager().findFragmentByTag("flag");
		// Although 40 is opened first, the default is 5, the first open type in the ali row's own
		// order; the union row likewise takes 20 before 21.
		assertEquals(5, (int) ReflectionHelpers.getField(pay, "m_payType"));
		click(screen, "rensarix_pay_layout_union");
		assertEquals(20, (int) ReflectionHelpers.getField(pay, "m_payType"));
		click(screen, "rensarix_pay_layout_ali");
		assertEquals(5, (int) ReflectionHelpers.getField(pay, "m_payType"));
	}
}

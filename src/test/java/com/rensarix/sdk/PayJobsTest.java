/*
 * Runs the SDK's payment flows end to end under Robolectric, against the AccountServer that
 * SdkTestBase starts. A test opens a set of pay types, logs a player in and calls
 * RensaRixManager.pay. It then clicks through RensaRixActivity, checking toasts, private fields of
 * its PayViewFragment and the activities it starts. PayTask and HeepayPayActivity read their
 * answers from static fields, so a test sets those before a submit click to pick the outcome. The
 * last two tests cover role reporting, and WeChat sharing through a recording proxy of IWXAPI.
 */
package com.rensarix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.heepay.plugin.api.HeepayPayActivity;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.fragment.PayViewFragment;
import com.rensarix.sdk.ysdk.WxSharing;
import com.rensarix.ug05.GameActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class PayJobsTest extends SdkTestBase {
	/** the game with these pay types open and player01 logged in */
	private void loggedIn(int... payTypes) throws Exception {
		startGame(payTypes);
		PayTask.s_resultStatus = "4000";
		HeepayPayActivity.s_respCode = "-1";
		register("player01", "secret1");
		login("player01", "secret1");
	}

	/**
	 * 6 passes the one-fen minimum; next fails the test unless the game's next started activity is
	 * a RensaRixActivity.
	 */
	private RensaRixActivity payScreen() {
		RensaRixManager.pay(game, 6, "金币", "order1", "data1");
		return next(game, RensaRixActivity.class);
	}

	/**
	 * The pay screen's fragment is found by the tag "flag", and tests read its private fields by
	 * name, so renaming those fields breaks these tests.
	 */
	private static PayViewFragment fragment(Activity screen) {
		return (PayViewFragment) screen.getFragmentManager().findFragmentByTag("flag");
	}

	/** the activity that the screen starts, once the sign request is answered */
	private static <T extends Activity> ActivityController<T> started(Activity screen, Class<T> type) throws Exception {
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return nextController(screen, type);
	}

	private static WebView webView(RensaRixPayActivity web) {
		Fragment fragment = web.getFragmentManager().findFragmentByTag("flag");
		return ReflectionHelpers.getField(fragment, "m_webView");
	}

	/** J14 */
	@Test
	public void payChecksThenShowsTheOpenRows() throws Exception {
		startGame(1, 10);
		// Before any login the call only shows a toast; had it started a screen, login's next()
		// would take that screen instead of the login screen and fail.
		RensaRixManager.pay(game, 6, "金币", "order1", "");
		waitToast("请先登录");
		register("player01", "secret1");
		login("player01", "secret1");
		RensaRixManager.pay(game, 0.001, "金币", "order1", "");
		waitToast("支付金额不能小于1分钱");
		RensaRixManager.pay(game, 6, "", "order1", "");
		RensaRixManager.pay(game, 6, "金币", "", "");
		// getNextStartedActivity takes the queue's head, and login already took the login screen,
		// so null here shows that the too-small amount, the empty goods name and the empty order
		// id started nothing.
		assertNull(shadowOf(game).getNextStartedActivity());

		// 6.789 shows as 6.78, so the amount is cut to whole fen and not rounded, which would give
		// 6.79.
		RensaRixManager.pay(game, 6.789, "金币", "order1", "");
		RensaRixActivity screen = next(game, RensaRixActivity.class);
		assertEquals("6.78元", text(screen, "rensarix_pay_text_money"));
		assertEquals("金币", text(screen, "rensarix_pay_text_goods"));
		assertEquals(View.VISIBLE, view(screen, "rensarix_pay_layout_ali").getVisibility());
		assertEquals(View.VISIBLE, view(screen, "rensarix_pay_line_weixin").getVisibility());
		assertEquals(View.GONE, view(screen, "rensarix_pay_layout_union").getVisibility());
		assertEquals(1, (int) ReflectionHelpers.getField(fragment(screen), "m_payType"));

		click(screen, "rensarix_pay_layout_weixin");
		assertEquals(10, (int) ReflectionHelpers.getField(fragment(screen), "m_payType"));
		assertTrue(view(screen, "rensarix_pay_layout_weixin").getBackground() instanceof BitmapDrawable);
		assertFalse(view(screen, "rensarix_pay_layout_ali").getBackground() instanceof BitmapDrawable);
		click(screen, "rensarix_pay_btn_return");
		assertTrue(screen.isFinishing());
		// 1.15 has no exact double and is stored a little below it, so this checks that cutting to
		// fen does not yield 1.14.
		RensaRixManager.pay(game, 1.15, "金币", "order1", "");
		assertEquals("1.15元", text(next(game, RensaRixActivity.class), "rensarix_pay_text_money"));

		// a single open type is submitted at once
		loggedIn(40);
		screen = payScreen();
		assertEquals(View.GONE, view(screen, "rensarix_pay_layout_ali").getVisibility());
		// No click is made: the web screen is already started, and its URL carries the one open
		// type.
		assertTrue(shadowOf(webView(next(screen, RensaRixPayActivity.class))).getLastLoadedUrl().contains("pay_type=40"));
	}

	/** J15 */
	@Test
	public void alipayAnswersAreShownAndSuccessFinishes() throws Exception {
		loggedIn(1, 10);
		RensaRixActivity screen = payScreen();
		// Type 1 is selected by default, so submit goes through PayTask, whose default failure
		// answer comes back as a toast with its memo.
		click(screen, "rensarix_pay_btn_submit");
		waitToast("支付失败:未支付");
		String[] statuses = {"6001", "8000", "9000"};
		String[] toasts = {"取消支付！", "支付结果确认中", "支付成功"};
		for (int i = 0; i < statuses.length; i++) {
			// Each non-success answer leaves the screen open; only 9000, the last one, finishes
			// it.
			assertFalse(screen.isFinishing());
			PayTask.s_resultStatus = statuses[i];
			click(screen, "rensarix_pay_btn_submit");
			waitToast(toasts[i]);
		}
		assertTrue(screen.isFinishing());
	}

	/** J16 */
	@Test
	public void heepayResultReachesTheScreen() throws Exception {
		loggedIn(1, 10);
		RensaRixActivity screen = payScreen();
		click(screen, "rensarix_pay_layout_weixin");
		String[] codes = {"-1", "00", "01"};
		String[] toasts = {"支付失败：未支付 ", "处理中...", "支付成功"};
		for (int i = 0; i < codes.length; i++) {
			assertFalse(screen.isFinishing());
			HeepayPayActivity.s_respCode = codes[i];
			shadowOf(screen).clearNextStartedActivities();
			click(screen, "rensarix_pay_btn_submit");
			waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
			ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
			String payInfo = request.intent.getStringExtra("payInfo");
			// payInfo is token_id,agent_id,order_id,type, and the server answers agent_id with its
			// app id.
			assertEquals(GameActivity.APP_ID, payInfo.split(",")[1]);
			assertEquals("30", payInfo.split(",")[3]);
			// Robolectric does not run the started activity, so the test builds HeepayPayActivity
			// from the request intent. That activity sets its result in onCreate, and
			// receiveResult hands the result back to the pay screen.
			HeepayPayActivity heepay = Robolectric.buildActivity(HeepayPayActivity.class, request.intent).setup().get();
			shadowOf(screen).receiveResult(request.intent, shadowOf(heepay).getResultCode(), shadowOf(heepay).getResultIntent());
			waitToast(toasts[i] + (i == 0 ? payInfo : ""));
		}
		assertTrue(screen.isFinishing());
	}

	/** J17 */
	@Test
	public void yeepayOpensThePayUrl() throws Exception {
		loggedIn(1, 21);
		RensaRixActivity screen = payScreen();
		click(screen, "rensarix_pay_layout_union");
		click(screen, "rensarix_pay_btn_submit");
		ActivityController<RensaRixPayActivity> controller = started(screen, RensaRixPayActivity.class);
		RensaRixPayActivity web = controller.get();
		String url = shadowOf(webView(web)).getLastLoadedUrl();
		// Type 21 answers with a pay_url on the server's order page; fetching that page shows the
		// goods name that the sign request stored.
		assertTrue(url.startsWith(YYUtil.s_serverUrl + "order?order_id="));
		assertTrue(call(url).contains("金币"));

		// back from a payment app, the page that the user reached stays
		webView(web).loadUrl(url + "&paid=1");
		controller.pause().stop().restart().start().resume();
		assertEquals(url + "&paid=1", webView(web).getUrl());
		// recreated (a rotation), the screen keeps its one restored page
		controller.recreate();
		web = controller.get();
		assertEquals(1, web.getFragmentManager().getFragments().size());

		((ViewGroup) web.getFragmentManager().findFragmentByTag("flag").getView()).getChildAt(0).performClick();
		assertTrue(web.isFinishing());
	}

	/** J18 */
	@Test
	public void webPayOpensTheSignUrl() throws Exception {
		loggedIn(5, 10);
		RensaRixActivity screen = payScreen();
		click(screen, "rensarix_pay_btn_submit");
		// Type 5 is the ali row's default. The server answers its sign request with an HTML page,
		// so the web screen loads the sign URL itself. Fetching the URL again makes a second
		// order, whose text names type 5.
		String url = shadowOf(webView(next(screen, RensaRixPayActivity.class))).getLastLoadedUrl();
		assertTrue(url.startsWith(YYUtil.s_serverUrl + "sign?"));
		assertTrue(url.contains("pay_type=5"));
		assertTrue(call(url).contains("type 5"));
	}

	/** J19 */
	@Test
	public void signIsTriedTenTimesThenRefused() throws Exception {
		loggedIn(1, 10);
		RensaRixActivity screen = payScreen();
		server.stop();
		click(screen, "rensarix_pay_btn_submit");
		waitToast("获取签名失败 ");
		// With the server stopped every sign request fails; the fragment retries until
		// m_requestTimes reaches 10, then shows the toast and dismisses its dialog.
		assertEquals(10, (int) ReflectionHelpers.getField(fragment(screen), "m_requestTimes"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Cleared so that the @After stopServer does not stop this server a second time.
		server = null;
	}

	/** J20 */
	@Test
	public void roleInfoReachesTheServer() throws Exception {
		loggedIn(1);
		RensaRixManager.setUserInfo("s1", "r1", "name", "10");
		// setUserInfo reports off the main thread with the logged-in player's user id, so the test
		// polls until the server's account holds the role.
		waitFor(() -> "r1".equals(server.account("player01").roleId));
		assertEquals("s1", server.account("player01").serverId);
		assertEquals("name", server.account("player01").roleName);
		assertEquals("10", server.account("player01").roleLevel);
	}

	/** J21 */
	@Test
	public void wxSharingSendsTheWebPageAndTheImage() throws Exception {
		startGame(1);
		File image = new File(game.getFilesDir(), "share.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		RensaRixManager.wx_sharing_appid = "wx0001";
		RensaRixManager.wx_sharing_img = image.getPath();
		RensaRixManager.wx_sharing_title_img = image.getPath();
		RensaRixManager.wx_sharing_title = "UG05";
		RensaRixManager.wx_sharing_web_url = "https://example.com/ug05";

		WxSharing.isRegister = false;
		RensaRixManager.wxSharingUrl(SendMessageToWX.Req.WXSceneSession);
		assertFalse(WxSharing.isRegister);  // no WeChat app under Robolectric: the SDK refuses

		List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();
		IWXAPI api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
				(proxy, method, args) -> method.getName().equals("sendReq") && sent.add((SendMessageToWX.Req) args[0]));
		// With s_api replaced and isRegister set, WxSharing skips registering and sends through
		// the proxy.
		ReflectionHelpers.setStaticField(WxSharing.class, "s_api", api);
		WxSharing.isRegister = true;
		RensaRixManager.wxSharingUrl(SendMessageToWX.Req.WXSceneTimeline);
		RensaRixManager.wxSharingImg(SendMessageToWX.Req.WXSceneSession);

		assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.get(0).scene);
		assertEquals("UG05", sent.get(0).message.title);
		assertEquals("https://example.com/ug05", ((WXWebpageObject) sent.get(0).message.mediaObject).webpageUrl);
		assertTrue(sent.get(0).message.thumbData.length > 0);
		assertEquals(image.getPath(), ((WXImageObject) sent.get(1).message.mediaObject).imagePath);
		assertTrue(sent.get(1).message.mediaObject.checkArgs());
	}

}

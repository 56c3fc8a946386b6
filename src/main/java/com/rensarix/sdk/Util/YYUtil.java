/*
 * Shared account and payment plumbing for the SDK. init starts a background HTTP thread and fills
 * the open pay types from the server's init reply. The get*Url builders produce signed GET URLs
 * that callers send through httpGet. The static s_* fields hold the current start and purchase
 * state that init and getSignUrl read at call time, so they must be set first. The rest validates
 * input with toasts and keeps saved accounts in SQLite through YYSQLiteHelper, newest first and
 * capped at MAX_COUNT.
 */
package com.rensarix.sdk.Util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.rensarix.sdk.RensaRixManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class YYUtil {
	/** 帐号与支付服务器地址，游戏在 init 之前设置；默认指向本机的服务器替身（stubs/） */
	public static String s_serverUrl = "http://localhost:8080/";

	public static int    s_acitvityType = RensaRixManager.ACTIVITY_TYPE_LOGIN;
	/**
	 * Sent as first_start in the init request; test J1 shows a restart not counted as a first
	 * start again.
	 */
	public static int    s_isfirstStart = 0;
	/**
	 * getSignUrl reads these four purchase fields, so they must be filled before the sign URL is
	 * built.
	 */
	public static double s_payMoney     = 0;
	public static String s_goodsName    = "";
	public static String s_userOrderId  = "";
	public static String s_userData     = "";

	private static final int REQUEST_INIT   = 100;
	private static final int REQUEST_REPORT = 101;

	/**
	 * Created eagerly; every caller shares this one instance and its pay-type list.
	 */
	protected static YYUtil s_instance = new YYUtil();
	/**
	 * Created only in init, so httpGet needs init to have run first.
	 */
	protected static YYHttpHandler s_httpHandler = null;
	protected static Random s_random = new Random();

	/**
	 * Stays empty until an init reply succeeds, so isOpenPayType is false and getPayTypeSize is 0
	 * before then.
	 */
	protected List<Integer> m_payTypes = new ArrayList<Integer>();

	public interface HttpCallback {
		void httpCallback(int requestType, int resultCode, String resultStr);
	}

	public static YYUtil getInstance() {
		return s_instance;
	}

	/**
	 * 启动网络线程，发送初始化请求（上报首次启动），从应答中得到开放的支付方式
	 */
	public void init(Activity activity) {
		// Each init call starts a new thread and replaces s_httpHandler.
		HandlerThread httpThread = new HandlerThread("RensaRixHttp");
		httpThread.start();
		s_httpHandler = new YYHttpHandler(httpThread.getLooper());

		String url = getUrl("init", "first_start", "" + s_isfirstStart, "version", RensaRixManager.getVersion());
		httpGet(REQUEST_INIT, url, new HttpCallback() {
			@Override
			public void httpCallback(int requestType, int resultCode, String resultStr) {
				// A failed request only logs; m_payTypes keeps whatever it held before.
				if (resultCode != 0) {
					Log.e("RensaRixSdk", "init request fail " + resultStr);
					return;
				}
				try {
					JSONObject jsonArg = new JSONObject(resultStr);
					// A non-zero ret logs the server message and leaves the list unchanged; a body
					// that is not valid JSON is caught below.
					if (jsonArg.getInt("ret") == 0) {
						JSONArray payTypes = jsonArg.getJSONObject("data").getJSONArray("pay_types");
						// Cleared before the refill so a repeated init replaces the list rather
						// than appending to it.
						m_payTypes.clear();
						for (int i = 0; i < payTypes.length(); i++) {
							m_payTypes.add(payTypes.getInt(i));
						}
					} else {
						Log.e("RensaRixSdk", "init fail:" + jsonArg.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** 在网络线程中发送GET请求，结果在主线程回调 */
	public static void httpGet(int requestType, String url, HttpCallback callback) {
		// requestType becomes msg.what, the callback travels as msg.obj, and the URL sits in the
		// Bundle under the key "url".
		Message msg = s_httpHandler.obtainMessage(requestType, callback);
		Bundle data = new Bundle();
		data.putString("url", url);
		msg.setData(data);
		s_httpHandler.sendMessage(msg);
	}

	public static void runMainThread(Runnable runnable) {
		// A new Handler is made per call; post always queues the runnable, so it never runs
		// inline, even on the main thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static String getLoginUrl(Context ctx, String userName, String password) {
		return getUrl("login", "user_name", userName, "password", password);
	}

	public static String getRegisterUrl(Context ctx, String userName, String password, String code) {
		return getUrl("register", "user_name", userName, "password", password, "code", code);
	}

	/** code 为空时用原密码修改，否则 userName 为手机号，用验证码找回 */
	public static String getModifyUrl(Context ctx, String userName, String oldPassword, String newPassword, String code) {
		// All four values are sent and signed even when some are empty, so the server must sign
		// the empty strings too.
		return getUrl("modify", "user_name", userName, "old_password", oldPassword, "new_password", newPassword, "code", code);
	}

	/** type: register, reset_passwd, bind_phone */
	public static String getSendCodeUrl(Context ctx, String userName, String phone, String type) {
		return getUrl("send_code", "user_name", userName, "phone", phone, "type", type);
	}

	public static String getBindingMobile(Context ctx, String userName, String phone, String code) {
		return getUrl("bind_phone", "user_name", userName, "phone", phone, "code", code);
	}

	public static String getSignUrl(Context ctx, int payType) {
		// Money goes out as the double's text, e.g. 6 becomes "6.0", and that same text enters the
		// signature.
		return getUrl("sign", "user_id", YYUserData.s_curUserId, "money", "" + s_payMoney, "goods_name", s_goodsName,
				"order_id", s_userOrderId, "user_data", s_userData, "pay_type", "" + payType);
	}

	/** 参数依次为名和值；签名为 app_id、app_tag 与各值依次相连再加 appKey 的MD5 */
	protected static String getUrl(String action, String... params) {
		// Example: getUrl("login", "user_name", "a", "password", "b") gives s_serverUrl +
		// "login?app_id=…&app_tag=…&user_name=a&password=b&sign=" plus the MD5 of appId + appTag +
		// "a" + "b" + appKey. Only values are signed, not names, and they are signed before URL
		// encoding.
		StringBuilder url = new StringBuilder(s_serverUrl + action + "?app_id=" + encode(RensaRixManager.getAppId())
				+ "&app_tag=" + encode(RensaRixManager.getAppTag()));
		StringBuilder signStr = new StringBuilder(RensaRixManager.getAppId() + RensaRixManager.getAppTag());
		// The i + 1 < length test drops a trailing name that has no value; null values are sent
		// and signed as empty strings.
		for (int i = 0; i + 1 < params.length; i += 2) {
			String value = params[i + 1] == null ? "" : params[i + 1];
			url.append('&').append(params[i]).append('=').append(encode(value));
			signStr.append(value);
		}
		signStr.append(RensaRixManager.getAppKey());
		return url.append("&sign=").append(YYEncryptDecrypt.MD5(signStr.toString())).toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean checkNameAndPassword(Context ctx, String userName, String password) {
		// matches covers the whole string: 6 to 20 ASCII letters, digits or underscores. An empty
		// name gets its own toast.
		if (!userName.matches("[A-Za-z0-9_]{6,20}")) {
			Toast.makeText(ctx, userName.equals("") ? "请输入帐号" : "帐号为6-20位字母、数字或下划线", Toast.LENGTH_SHORT).show();
			return false;
		}
		return checkPassword(ctx, password);
	}

	public static boolean checkPassword(Context ctx, String password) {
		// Length counts chars; only the space character is rejected, so tabs and other whitespace
		// pass.
		if (password.length() < 6 || password.length() > 20 || password.contains(" ")) {
			Toast.makeText(ctx, password.equals("") ? "请输入密码" : "密码为6-20位，不能有空格", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public static boolean checkPhoneName(Context ctx, String phone) {
		// Exactly 11 digits starting with 1, e.g. 13800000001 passes and 23800000001 fails.
		if (!phone.matches("1[0-9]{10}")) {
			Toast.makeText(ctx, phone.equals("") ? "请输入手机号" : "请输入正确的11位手机号", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public static boolean checkPhoneNameAndPassword(Context ctx, String phone, String password) {
		// && stops at the first failure, so at most one toast is shown.
		return checkPhoneName(ctx, phone) && checkPassword(ctx, password);
	}

	public static boolean checkCode(Context ctx, String code) {
		if (!code.matches("[0-9]{4,6}")) {
			Toast.makeText(ctx, code.equals("") ? "请输入验证码" : "验证码为4-6位数字", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/** n位随机数字 */
	public static String randNumberStr(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			// Draws from the shared s_random; test J6 swaps in a seeded Random to predict the
			// generated names.
			sb.append((char) ('0' + s_random.nextInt(10)));
		}
		return sb.toString();
	}

	/** 保存帐号，记为未登录 */
	public void saveUserData(Context ctx, String userName, String password) {
		saveUserData(ctx, userName, password, false);
	}

	/** 一个帐号一条记录，按保存时间排序，最多保存 MAX_COUNT 个，多出的删除最早的 */
	public void saveUserData(Context ctx, String userName, String password, boolean isLogin) {
		// Looking the account up by name first makes a re-save update that account's record
		// instead of adding a second row for it.
		YYUserData data = getUserData(ctx, userName);
		if (data == null) {
			data = new YYUserData();
			data.userName = userName;
		}
		data.SetSrcPassword(password);
		data.isLogin = isLogin;
		// The save time is the sort key, so this account moves to the front of getUserDataList.
		data.time = String.valueOf(System.currentTimeMillis());

		YYSQLiteHelper helper = new YYSQLiteHelper(ctx);
		helper.saveData(data);

		List<YYUserData> list = getUserDataList(ctx);
		// The list is newest first, so indexes from MAX_COUNT onward are the oldest; with
		// MAX_COUNT 5 and 7 rows, indexes 5 and 6 are deleted.
		for (int i = YYSQLiteHelper.MAX_COUNT; i < list.size(); i++) {
			helper.deleteData(list.get(i).id);
		}
	}

	/** 最近保存的在前 */
	public List<YYUserData> getUserDataList(Context ctx) {
		// For saves in the same millisecond, the higher id comes first.
		return new YYSQLiteHelper(ctx).queryData(null,
				YYSQLiteHelper.LAST_TIME + " DESC," + YYSQLiteHelper.ID + " DESC");
	}

	public YYUserData getUserData(Context ctx, String userName) {
		// Scans every saved row; the first exact, case-sensitive match wins, which is the newest
		// such record.
		for (YYUserData data : getUserDataList(ctx)) {
			if (data.userName.equals(userName)) {
				return data;
			}
		}
		return null;
	}

	public void deleteUserData(Context ctx, String userName) {
		// An unknown name is a no-op.
		YYUserData data = getUserData(ctx, userName);
		if (data != null) {
			new YYSQLiteHelper(ctx).deleteData(data.id);
		}
	}

	public boolean isOpenPayType(int payType) {
		// payType is boxed to Integer, so contains compares by value.
		return m_payTypes.contains(payType);
	}

	public int getPayTypeSize() {
		return m_payTypes.size();
	}

	/**
	 * 把当前用户的区服和角色信息上报服务器，未登录时不上报
	 * @param isRoleInfo 是否带上角色信息
	 */
	public void onReport(boolean isRoleInfo) {
		// An empty s_curUserId means no one is logged in; the logout test shows logout leaving it
		// empty.
		if (YYUserData.s_curUserId.equals("")) {
			return;
		}

		// The role form signs user, server, role id, name and level in that order; the short form
		// signs only user_id.
		String url = isRoleInfo
				? getUrl("report", "user_id", YYUserData.s_curUserId, "server_id", YYUserData.s_serverId,
						"role_id", YYUserData.s_roleId, "role_name", YYUserData.s_roleName, "role_level", YYUserData.s_roleLevel)
				: getUrl("report", "user_id", YYUserData.s_curUserId);
		httpGet(REQUEST_REPORT, url, new HttpCallback() {
			@Override
			public void httpCallback(int requestType, int resultCode, String resultStr) {
				// The reply is only logged, and only in debug mode; a failed report is not
				// retried.
				if (RensaRixManager.isDebug()) {
					Log.i("RensaRixSdk", "report resultCode:" + resultCode + ", resultStr:" + resultStr);
				}
			}
		});
	}
}

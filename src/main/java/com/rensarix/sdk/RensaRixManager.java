/*
 * Static entry point of the SDK. init stores the app credentials and host activity, login and pay
 * put their arguments into YYUtil statics and start RensaRixActivity, and the callback methods
 * pass results back to the game. Calls must come in the order init, login, pay: login and pay
 * refuse to run until s_isInit is set, and pay also needs YYUserData.s_curUserId, which a login
 * fills in. On Android M and later, init can stop early to request phone-state permission; the
 * game must then forward the result to onRequestPermissionsResult, which runs init again. All
 * state is static and shared across the process.
 */
package com.rensarix.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.heepay.plugin.exception.CrashHandler;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.ysdk.WxSharing;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;

public class RensaRixManager {
	public  static int    ACTIVITY_TYPE_LOGIN = 0;
	public  static int    ACTIVITY_TYPE_PAY   = 1;
	public  static String SDK_VERSION = "3.0.0";

	/**
	 * s_isInit gates login and pay, and is set only once init gets past the permission check, so a
	 * denied permission leaves it false.
	 */
	protected static boolean s_isInit           = false;
	protected static boolean s_isDebug          = false;
	protected static boolean s_isSdkDebug       = false;
	protected static RensaRixManager s_instance   = new RensaRixManager();

	protected static String s_appId     = "";
	protected static String s_appKey    = "";
	protected static String s_appTag    = "";

	/**
	 * The game fills these before any wxSharing call; nothing in this class assigns them.
	 */
	public static String wx_sharing_appid         = "";
	public static String wx_sharing_img           = "";
	public static String wx_sharing_title         = "";
	public static String wx_sharing_title_img     = "";
	public static String wx_sharing_web_url       = "";

	protected static RensaRixLoginCallback  s_loginCallback = null;
	protected static RensaRixLogoutCallback s_logoutCallback = null;

	/**
	 * Holds the activity from the first init; permission retries and WeChat sharing both use it
	 * later.
	 */
	protected static Activity m_activity = null;

	public static RensaRixManager getInstance() {
		return s_instance;
	}

	/**
	 * Debug模式
	 */
	public static boolean isDebug() {
		return s_isDebug;
	}

	public static boolean isSdkDebug() {
		return s_isSdkDebug;
	}

	/**
	 * 游戏ID
	 */
	public static String getAppId() {
		return s_appId;
	}

	public static String getAppKey() {
		return s_appKey;
	}

	/**
	 * 游戏分包标记
	 */
	public static String getAppTag() {
		// Only an empty tag falls back to appId; a null tag is returned as null.
		return ("".equals(s_appTag) ? s_appId : s_appTag);
	}

	/**
	 * SDK版本号
	 */
	public static String getVersion() {
		return SDK_VERSION;
	}

	/**
	 * 初始化接口
	 * @param activity 调用sdk的activity对象
	 * @param appId    游戏ID
	 * @param appKey   游戏Key
	 * @param appTag   游戏分包标记
	 * @param isDebug  是否sdk调试模式
	 */
	public static void init(final Activity activity, String appId, String appKey, String appTag, boolean isDebug) {
		// Once init has succeeded, later calls are ignored, so credentials passed afterwards have
		// no effect.
		if (!s_isInit) {
			CrashHandler.getInstance().init(activity);

			// The values are stored before the permission check so that onRequestPermissionsResult
			// can replay init with them.
			s_appId = appId;
			s_appKey = appKey;
			s_appTag = appTag;
			s_isDebug = isDebug;
			s_isSdkDebug = isDebug;
			m_activity = activity;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int permission = activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
				Log.i("AudioRecorder", "check permission = " + permission);
				if (permission != PackageManager.PERMISSION_GRANTED) {
					activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
					// Returning here leaves s_isInit false, and init runs again from
					// onRequestPermissionsResult when the grant arrives.
					return;
				}
			}

			// If the marker file in private storage is absent, this is taken as the first launch:
			// s_isfirstStart becomes 1 and the file is written, so later launches find it. A write
			// failure is swallowed, and YYUtil is initialised either way.
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						String filePath = m_activity.getFilesDir().getPath() + "/firstStart.txt";
						File file = new File(filePath);
						if (!file.exists()) {
							YYUtil.s_isfirstStart = 1;
							FileOutputStream fos = m_activity.openFileOutput("firstStart.txt", Context.MODE_PRIVATE);
							fos.write("true".getBytes());
							fos.close();
						}
					} catch (Exception ex) {
					}

					YYUtil.getInstance().init(m_activity);
				}
			});

			// Off the UI thread the Runnable is only queued, so s_isInit can be true before YYUtil
			// init has run; on the UI thread it has already run.
			s_isInit     = true;
			if (s_isDebug) {
				Log.i("RensaRixSdk", "init sdk succ!");
			}
		}
	}

	/**
	 * 登录接口
	 * @param activity 调用sdk的activity对象
	 * @param callback 登录回调接口
	 */
	public static void login(Activity activity, RensaRixLoginCallback callback) {
		if (!s_isInit) {
			Toast.makeText(activity, "初始化失败，请重启游戏", Toast.LENGTH_SHORT).show();
			Log.e("RensaRixSdk", "login fail: not init sdk!");
			return;
		}

		// The callback stays in a static field until loginCallback fires, and a later login
		// replaces it.
		s_loginCallback = callback;
		YYUtil.s_acitvityType = ACTIVITY_TYPE_LOGIN;
		activity.startActivity(new Intent(activity.getBaseContext(), RensaRixActivity.class));
	}

	/**
	 * 登出接口
	 * @param activity 调用sdk的activity对象
	 */
	public static void logout(Activity activity) {
		// Acts only while a user id is set, so repeated logouts fire the logout callback once; the
		// credentials are saved before the id is cleared.
		if (!YYUserData.s_curUserId.equals("")) {
			YYUtil.getInstance().saveUserData(activity, YYUserData.s_curUserName, YYUserData.s_curPassword);
			YYUserData.s_curUserId = "";
			YYUserData.s_isLogin = false;
			logoutCallback();
		}
	}

	/**
	 * 添加登出回调接口
	 * @param logoutCallback 登出回调
	 */
	public static void setLogoutCallback(RensaRixLogoutCallback logoutCallback) {
		s_logoutCallback = logoutCallback;
	}

	/**
	 * 支付接口
	 * @param activity 调用sdk的activity对象
	 * @param money  支付金额
	 * @param goodsName  商品名称
	 * @param userOrderId  支付订单号
	 * @param userData  游戏方自定义补充数据
	 */
	public static void pay(Activity activity, double money, String goodsName, String userOrderId, String userData) {
		if (!s_isInit) {
			Toast.makeText(activity, "初始化失败，请重启游戏", Toast.LENGTH_SHORT).show();
			Log.e("RensaRixSdk", "pay fail: not init sdk!");
			return;
		}

		if (YYUserData.s_curUserId.equals("")) {
			Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
			return;
		}

		// Amounts below one cent are rejected with a toast, while empty goodsName or userOrderId
		// only log.
		if (money < 0.01) {
			Toast.makeText(activity, "支付金额不能小于1分钱", Toast.LENGTH_SHORT).show();
			Log.e("RensaRixSdk", "pay fail: money must be more than 0!");
			return;
		}

		if (goodsName.equals("")) {
			Log.e("RensaRixSdk", "pay fail: goodsName empty!");
			return;
		}

		if (userOrderId.equals("")) {
			Log.e("RensaRixSdk", "pay fail: userOrderId empty!");
			return;
		}

		// Goes through the string form and truncates rather than rounds to two decimals: 12.349
		// becomes 12.34, and 0.019 becomes 0.01.
		YYUtil.s_payMoney        = new BigDecimal("" + money).setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
		YYUtil.s_goodsName       = goodsName;
		YYUtil.s_userOrderId     = userOrderId;
		YYUtil.s_userData        = userData;
		YYUtil.s_acitvityType = ACTIVITY_TYPE_PAY;
		activity.startActivity(new Intent(activity.getBaseContext(), RensaRixActivity.class));
	}

	/**
	 * 登录结果回调接口
	 * @param resultCode 登录结果
	 * @param resultDesc  描述
	 * @param data  生成的用户信息
	 */
	public static void loginCallback(int resultCode, String resultDesc, RensaRixLoginCallback.Data data) {
		// Nothing happens if login was never called, because the callback stays null.
		if (s_loginCallback != null) {
			s_loginCallback.run(resultCode, resultDesc, data);
		}
	}

	/**
	 * 退出回调接口
	 */
	public static void logoutCallback() {
		if (s_logoutCallback != null) {
			s_logoutCallback.run();
		}
	}

	/**
	 * 玩家升级，改服，改名信息推送，游戏可调用该接口通知SDK
	 * @param serverId 区服id
	 * @param roleId   用户id
	 * @param roleName 用户名
	 * @param roleLevel 用户等级
	 */
	public static void setUserInfo(String serverId, String roleId, String roleName, String roleLevel) {
		YYUserData.s_serverId  = serverId;
		YYUserData.s_roleId    = roleId;
		YYUserData.s_roleName  = roleName;
		YYUserData.s_roleLevel = roleLevel;
		// Reports the role at once through YYUtil.onReport, after overwriting all four fields.
		YYUtil.getInstance().onReport(true);//上报游戏
	}

	/**
	 * 权限申请结果回调（6.0及以上使用）
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 0 matches the one used in init; other codes are ignored, so the game can
		// forward every result here.
		switch (requestCode) {
			case 0:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					init(m_activity, s_appId, s_appKey, s_appTag, s_isDebug);
				} else {
					// After a denial the SDK stays uninitialised, so login and pay keep showing
					// the init-failure toast.
					Toast.makeText(m_activity,"拒绝授权，将无法进入游戏，请在应用设置中打开权限后重启游戏！", Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
		}
	}

	public static void wxSharingInit() {
		// Registers once, guarded by WxSharing.isRegister, with whatever wx_sharing_appid holds at
		// the first sharing call.
		if (!WxSharing.isRegister)
			WxSharing.init(m_activity, wx_sharing_appid);
	}

	public static void wxSharingImg(int scene) {
		wxSharingInit();
		WxSharing.wxSharingImg(m_activity, scene, wx_sharing_img);
	}

	public static void wxSharingUrl(int scene) {
		wxSharingInit();
		WxSharing.wxSharingUrl(m_activity, scene, wx_sharing_title_img, wx_sharing_title, wx_sharing_web_url);
	}
}

/*
 * Drives the account login screen: the fields are filled from the current session or the first
 * saved account, and then the screen either counts down to an automatic login, logs in directly
 * after a fresh registration, or waits for clicks. Login (request type 1) and quick registration
 * (request type 2) are sent through httpRequest and come back through httpCallback, which hands
 * them to loginCallback or regCallback. A registration that succeeds saves the generated account
 * and chains straight into onLogin. State is shared through YYUserData's static fields. A
 * successful login whose reply reports no bound phone shows a full-screen binding prompt, which
 * finishes the activity after a three-second countdown.
 */
package com.rensarix.sdk.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.RensaRixLoginCallback;
import com.rensarix.sdk.RensaRixManager;
import com.rensarix.sdk.adapter.YYLoginUserAdapter;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewFragment extends YYBaseFragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Set to the live instance in onCreateView and cleared in onDestroy, so static code can reach
	 * the login fragment that is currently showing.
	 */
	public static LoginViewFragment s_loginFragment = null;

	protected EditText m_editUser = null;
	protected EditText m_editPassword = null;
	protected PopupWindow m_popWindow = null;
	protected TextView m_eyeText = null;
	protected boolean m_isPasswordShow = false;

	/**
	 * Fixed-rate timer behind the auto-login countdown. It is non-null while a countdown is
	 * pending, and onClickWaitDialog relies on that to tell a countdown apart from other wait
	 * dialogs.
	 */
	protected Timer m_autoLoginTimer = null;
	protected int m_autoLoginTimerTimes = 0;
	/**
	 * Number of quick-registration attempts in the current run. It is reset to 0 by the
	 * fast-register click and capped at 10 by regCallback.
	 */
	protected int m_autoRegisterTimes = 0;
	/**
	 * Credentials generated by the last onFastRegister call. They are kept so regCallback can save
	 * them and log in with them once the server accepts them.
	 */
	protected String m_autoRegUser = "";
	protected String m_autoRegPassword = "";

	protected View Bindingview = null;
	protected Dialog m_BindingDialog = null;

	/**
	 * Seconds the binding prompt stays up before it closes itself and finishes the activity.
	 */
	private int Binding_timer_num = 3;// 定时器
	private CountDownTimer count_timer = null;
	
	protected Button BindingBtnCancel = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		s_loginFragment = this;

		View rootView = null;
		try {
			rootView = inflater.inflate(
					ResId.getResId("layout", "rensarix_login_view"), container,
					false);

			regClickListener(rootView,
					ResId.getResId("id", "rensarix_login_btn_submit"));
			regClickListener(rootView,
					ResId.getResId("id", "rensarix_login_btn_register"));
			regClickListener(rootView,
					ResId.getResId("id", "rensarix_login_text_fast_register"));
			regClickListener(rootView,
					ResId.getResId("id", "rensarix_login_text_modify_password"));
			regClickListener(rootView,
					ResId.getResId("id", "rensarix_login_layout_arrow"));
			regClickListener(rootView,
					ResId.getResId("id", "rensarix_login_layout_eye"));
			regClickListener(rootView,
					ResId.getResId("id", "rensarix_login_find_password"));

			m_editUser = (EditText) rootView.findViewById(ResId.getResId("id",
					"rensarix_login_edit_user"));
			m_editPassword = (EditText) rootView.findViewById(ResId.getResId(
					"id", "rensarix_login_edit_password"));
			m_eyeText = (TextView) rootView.findViewById(ResId.getResId("id",
					"rensarix_login_text_eye"));
			// An empty current name means no session data yet. In that case the first saved
			// account, if any, seeds the static name, password and login flag.
			if (YYUserData.s_curUserName.equals("")) {
				List<YYUserData> list = YYUtil.getInstance()
						.getUserDataList(getActivity());
				if (list.size() > 0) {
					YYUserData data = list.get(0);
					YYUserData.s_curUserName = data.userName;
					YYUserData.s_curPassword = data.GetSrcPassword();
					YYUserData.s_isLogin = data.isLogin;
				}
			}
			m_editUser.setText(YYUserData.s_curUserName);
			m_editPassword.setText(YYUserData.s_curPassword);
			// A remembered logged-in state starts the cancelable countdown, while a
			// just-registered account logs in at once with no countdown.
			if (YYUserData.s_isLogin)
				onAutoLogin();
			else if (YYUserData.s_isRegister)
				onLogin();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Stops both timers and dismisses the binding dialog, so no timer callback fires into a
		// destroyed fragment.
		cancelTimer();
		cancelAutoLoginTimer();
		clearBindingDialog();
		s_loginFragment = null;
		m_BindingDialog = null;
		super.onDestroy();
	}

	public void onAutoLogin() {
		// Cancels any earlier countdown so that only one timer ticks at a time.
		cancelAutoLoginTimer();

		createWaitDialog("3秒后自动登录", "取消");

		m_autoLoginTimerTimes = 0;

		m_autoLoginTimer = new Timer();
		// Fires every 700 ms on the timer thread, and each tick hops to the main thread because it
		// touches views. Ticks one and two show 2 and then 1 seconds remaining, and the third tick
		// (about 2.1 s) clears the dialog and logs in.
		m_autoLoginTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				YYUtil.runMainThread(new Runnable() {

					@Override
					public void run() {
						m_autoLoginTimerTimes++;
						if (m_autoLoginTimerTimes >= 3) {
							cancelAutoLoginTimer();

							clearWaitDialog();

							onLogin();
						} else {
							if (m_waitDescText != null) {
								m_waitDescText.setText((3 - m_autoLoginTimerTimes)
										+ "秒后自动登录");
							}
						}
					}
				});

			}
		}, 700, 700);
	}

	public void cancelAutoLoginTimer() {
		if (m_autoLoginTimer != null) {
			m_autoLoginTimer.cancel();
			m_autoLoginTimer = null;
		}
	}

	@Override
	public boolean onClickWaitDialog(View v) {
		boolean ret = false;
		if (m_autoLoginTimer != null) {
			cancelAutoLoginTimer();
			YYUserData.s_isLogin = false;
			ret = true;
		}
		return ret;
	}

	public void setUserName(String userName) {
		YYUserData.s_curUserName = userName;
		m_editUser.setText(userName);
	}

	public void setPassword(String password) {
		YYUserData.s_curPassword = password;
		m_editPassword.setText(password);
	}

	@Override
	public void onClick(View v) {
		try {
			int id = v.getId();
			if (id == ResId.getResId("id", "rensarix_login_btn_submit")) {
				onLogin();
			} else if (id == ResId.getResId("id", "rensarix_login_btn_register")) {
				replaceFragment(ResId.getResId("id", "rensarix_activity"),
						new RegisterViewFragment());
			} else if (id == ResId.getResId("id",
					"rensarix_login_text_modify_password")) {
				replaceFragment(ResId.getResId("id", "rensarix_activity"),
						new ModifyPasswordViewFragment());
			} else if (id == ResId.getResId("id",
					"rensarix_login_text_fast_register")) {
				m_autoRegisterTimes = 0;
				onFastRegister();
			} else if (id == ResId.getResId("id", "rensarix_login_layout_arrow")) {
				onClickArrow();
			} else if (id == ResId.getResId("id", "rensarix_login_layout_eye")) {
				// Toggles the password field between plain and masked display. The label shows the
				// action the next tap will perform.
				m_isPasswordShow = !m_isPasswordShow;
				if (m_isPasswordShow) {
					m_eyeText.setText("隐藏");
					m_editPassword
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				} else {
					m_eyeText.setText("显示");
					m_editPassword
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}

				m_editPassword.postInvalidate();
			} else if (id == ResId.getResId("id", "rensarix_login_find_password")) {
				replaceFragment(ResId.getResId("id", "rensarix_activity"),
						new FindPasswordViewFragment());
			} else if (id == ResId.getResId("id", "rensarix_confirm_btn")) { // 绑定
				clearBindingDialog();
				replaceFragment(ResId.getResId("id", "rensarix_activity"),
						new BindingMobileView());
			} else if (id == ResId.getResId("id", "rensarix_cancel_btn")) {
				// Declining to bind closes the whole activity; loginCallback has already reported
				// the successful login by this point.
				getActivity().finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onLogin() {
		String userName = m_editUser.getText().toString();
		String password = m_editPassword.getText().toString();
		// Returns without sending a request if the helper rejects the name or password.
		if (!YYUtil.checkNameAndPassword(getActivity(), userName, password)) {
			return;
		}

		String url = YYUtil.getLoginUrl(getActivity(), userName, password);
		if (RensaRixManager.isSdkDebug())
			Log.i("RensaRixSdk", "login:" + url);
		// Request type 1 routes the reply to loginCallback. The wait dialog is shown right after
		// the request is sent.
		httpRequest(1, url);

		createWaitDialog("登录中...", null);
	}

	public void onFastRegister() {
		// The length argument to randNumberStr grows with retries: attempts 1-5 pass 7, and later
		// attempts pass (n-4)/2+7. For example, attempts 6 and 7 pass 8, attempt 8 passes 9, and
		// attempt 10 passes 10.
		m_autoRegisterTimes++;
		m_autoRegPassword = randomDigits(6);
		if (m_autoRegisterTimes > 5) {
			m_autoRegUser = "y"
					+ YYUtil.randNumberStr((m_autoRegisterTimes - 4) / 2 + 7);
		} else {
			m_autoRegUser = "y" + YYUtil.randNumberStr(7);
		}

		String url = YYUtil.getRegisterUrl(getActivity(), m_autoRegUser,
				m_autoRegPassword, "");
		if (RensaRixManager.isSdkDebug())
			Log.i("RensaRixSdk", "auto register:" + url);
		// Request type 2 routes the reply to regCallback.
		httpRequest(2, url);

		createWaitDialog("自动注册中...", "");
	}

	/**
	 * Builds a string of the given length from SecureRandom, each character a decimal digit 0-9. A
	 * length of 0 yields an empty string.
	 */
	private static String randomDigits(int length) {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append((char) ('0' + random.nextInt(10)));
		}
		return sb.toString();
	}

	public void onClickArrow() {
		List<YYUserData> dataList = YYUtil.getInstance().getUserDataList(
				getActivity());
		int dataSize = dataList.size();
		// With no saved accounts the dropdown is not opened.
		if (dataSize > 0) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (YYUserData data : dataList) {
				Map<String, Object> map = new HashMap<String, Object>();
				// Only the name key is bound to the row layout; the id is carried in the map but
				// not displayed.
				map.put("id", data.id);
				map.put("rensarix_login_list_user_name", data.userName);
				list.add(map);
			}

			YYLoginUserAdapter adapter = new YYLoginUserAdapter(
					getActivity(),
					list,
					ResId.getResId("layout", "rensarix_login_user_item"),
					new String[] { "rensarix_login_list_user_name" },
					new int[] { ResId.getResId("id",
							"rensarix_login_list_user_name") });

			ListView listView = new ListView(getActivity());
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setBackgroundColor(Color.WHITE);

			float scale = getActivity().getResources().getDisplayMetrics().density;
			// Each row is taken as 32 dp, converted to pixels using the screen density.
			int itemHeight = (int) (32 * scale);

			View userView = getActivity().findViewById(
					ResId.getResId("id", "rensarix_login_layout_user"));
			m_popWindow = new PopupWindow(getActivity());
			m_popWindow.setContentView(listView);
			m_popWindow.setWidth(userView.getWidth());
			// The popup shows at most five rows and the rest scroll. For example, 8 accounts at
			// density 2 give a height of 64 * 5 = 320 px.
			m_popWindow.setHeight(itemHeight * (dataSize > 5 ? 5 : dataSize));
			m_popWindow.setFocusable(true);
			m_popWindow.setTouchable(true);
			m_popWindow.setOutsideTouchable(true);
			m_popWindow.showAsDropDown(userView, 0, 0);
		}
	}

	/**
	 * Refills both fields from the first saved account, or blanks them if none is saved. The
	 * static current user fields are overwritten as well.
	 */
	public void resetUser() {
		List<YYUserData> list = YYUtil.getInstance().getUserDataList(
				getActivity());
		if (list.size() > 0) {
			YYUserData data = list.get(0);
			setUserName(data.userName);
			setPassword(data.GetSrcPassword());
		} else {
			setUserName("");
			setPassword("");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Looks up the tapped name in the saved data instead of using the row position. The popup
		// is then dismissed and dropped, so the next arrow click builds a fresh one.
		if (m_popWindow != null) {
			TextView nameView = (TextView) view.findViewById(ResId.getResId(
					"id", "rensarix_login_list_user_name"));
			if (nameView != null) {
				YYUserData data = YYUtil.getInstance().getUserData(
						getActivity(), nameView.getText().toString());
				if (data != null) {
					setUserName(data.userName);
					setPassword(data.GetSrcPassword());
				}
			}
			m_popWindow.dismiss();
			m_popWindow = null;
		}
	}

	@Override
	public void httpCallback(int requestType, int resultCode, String resultStr) {
		// In either debug mode, every reply is logged, with known request types given readable
		// labels.
		if (RensaRixManager.isSdkDebug() || RensaRixManager.isDebug()) {
			String requestStr = "" + requestType;
			if (requestType == 1) {
				requestStr = "login";
			} else if (requestType == 2) {
				requestStr = "auto register";
			}

			String strLog = String
					.format("requestType:%s, resultCode:%d, resultStr:%s",
							requestStr, resultCode, resultStr);
			Log.i("RensaRixSdk", strLog);
		}

		if (requestType == 1) {
			loginCallback(resultCode, resultStr);
		} else if (requestType == 2) {
			regCallback(resultCode, resultStr);
		}
	}

	public void loginCallback(int resultCode, String resultStr) {
		// A nonzero resultCode is a transport failure, and resultStr is shown to the user as it
		// is.
		if (resultCode != 0) // 通信错误
		{
			Toast.makeText(getActivity(), "登录失败 " + resultStr, Toast.LENGTH_SHORT)
					.show();
		} else {
			try {
				JSONObject jsonArg = new JSONObject(resultStr);
				int ret = jsonArg.getInt("ret");
				// ret 0 is success, -1 means an unknown account, -2 a wrong password, and any
				// other value shows the server's msg.
				if (ret == 0) {
					Toast.makeText(getActivity(), "登录成功 ", Toast.LENGTH_SHORT)
							.show();

					if (jsonArg.has("data")
							&& jsonArg.getJSONObject("data") != null) {
						JSONObject jsonData = jsonArg.getJSONObject("data");
						// All three keys must be present before anything is saved. Otherwise the
						// method logs and returns, and RensaRixManager gets no callback.
						if (jsonData.has("user_id")
								&& jsonData.getString("user_id") != null
								&& jsonData.has("session_id")
								&& jsonData.getString("session_id") != null
								&& jsonData.has("is_bindphone")
								&& jsonData.getString("is_bindphone") != null) {
							YYUserData.s_curUserId = jsonData
									.getString("user_id");
						} else {
							Log.e("RensaRixSdk",
									"login callback data arg empty!");
							return;
						}
					} else {
						Log.e("RensaRixSdk", "login callback data empty!");
						return;
					}

					// Saves the credentials as they stand in the fields, flagged as logged in, so
					// the next visit starts the auto-login countdown.
					String userName = m_editUser.getText().toString();
					String password = m_editPassword.getText().toString();
					YYUserData.s_curUserName = userName;
					YYUserData.s_curPassword = password;
					YYUtil.getInstance().saveUserData(getActivity(), userName,
							password, true);
					JSONObject data = jsonArg.getJSONObject("data");

					// An is_bindphone value of "0" opens the binding prompt and leaves the
					// activity open, while any other value finishes the activity at once. In both
					// cases the success callback below still runs.
					if (data.getString("is_bindphone").equals("0")) {
						this.clearBindingDialog(); //需要先判断是否有绑定对话框
						m_BindingDialog = new Dialog(getActivity(),
								android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
						LayoutInflater inflater = (LayoutInflater) getActivity()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						Bindingview = inflater
								.inflate(
										ResId.getResId("layout",
												"rensarix_whether_binding_view"),
										null);

						regClickListener(
								Bindingview,
								ResId.getResId("id", "rensarix_confirm_btn")); // 绑定
						regClickListener(
								Bindingview,
								ResId.getResId("id", "rensarix_cancel_btn")); // 取消、关闭

						final TextView tv = ((TextView) Bindingview
								.findViewById(ResId.getResId("id",
										"rensarix_bind_tip_text")));
						
                        SpannableStringBuilder style=new SpannableStringBuilder(getResources().getString(ResId.getResId("string", "rensarix_binding_phone_hint")));
                        // Colours characters 0-3 of the hint string black and characters 5-14 red,
                        // leaving character 4 unstyled. The resource string must be at least 15
                        // characters long for these spans to fit.
                        style.setSpan(new ForegroundColorSpan(Color.BLACK),0,4,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        style.setSpan(new ForegroundColorSpan(Color.RED),5,15,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                       tv.setText(style);

						// 倒计时
						BindingBtnCancel = ((Button) Bindingview
								.findViewById(ResId.getResId("id",
										"rensarix_cancel_btn")));

						m_BindingDialog.setContentView(Bindingview);
						// Not cancelable, so the back key does not dismiss it. It ends only
						// through its buttons or the countdown.
						m_BindingDialog.setCancelable(false);
						m_BindingDialog.show();
						BindingCountdown();
					} else {
						getActivity().finish();
					}

					// isRegister reports whether this login followed a quick registration. The
					// flag is then cleared so later logins do not repeat it.
					RensaRixLoginCallback.Data loginData = new RensaRixLoginCallback.Data();
					loginData.userId = YYUserData.s_curUserId;
					loginData.sessionId = data.getString("session_id");
					loginData.isRegister = YYUserData.s_isRegister;
					YYUserData.s_isRegister = false;

					RensaRixManager.loginCallback(0, "succeed", loginData);
				} else if (-1 == ret) {
					Toast.makeText(getActivity(), "帐号不存在", Toast.LENGTH_SHORT)
							.show();
				} else if (-2 == ret) {
					Toast.makeText(getActivity(), "密码错误", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getActivity(),
							"登录失败:" + jsonArg.getString("msg"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "登录失败 " + resultStr, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * On ret 0 the generated account is saved, put into the fields, marked as registered and
	 * logged in immediately. On ret 1 a new name is tried, and any other ret shows the server's
	 * msg.
	 */
	public void regCallback(int resultCode, String resultStr) {
		if (resultCode != 0) // 通信错误
		{
			Toast.makeText(getActivity(), "注册失败 " + resultStr, Toast.LENGTH_SHORT)
					.show();
		} else {
			try {
				JSONObject jsonArg = new JSONObject(resultStr);
				int ret = jsonArg.getInt("ret");
				if (ret == 0) {
					YYUtil.getInstance().saveUserData(getActivity(),
							m_autoRegUser, m_autoRegPassword);
					setUserName(m_autoRegUser);
					setPassword(m_autoRegPassword);
					YYUserData.s_isRegister = true;
					onLogin();
				} else if (1 == ret) {
					// The attempt count was already incremented for this try, so with the click's
					// reset to 0, at most ten registration requests go out per click.
					if (m_autoRegisterTimes < 10) {
						onFastRegister();
					} else {
						Toast.makeText(getActivity(), "注册失败", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(getActivity(),
							"注册失败:" + jsonArg.getString("msg"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "注册失败 " + resultStr, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	public void BindingCountdown() {
		cancelTimer();
		// Runs a CountDownTimer(3000, 1000). onTick writes whole seconds left into the cancel
		// button using integer division, so 2999 ms shows 2. onFinish shows 0, closes the dialog
		// and finishes the activity.
		count_timer = new CountDownTimer(Binding_timer_num * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				BindingBtnCancel.setText("暂不绑定 "+ "（" + millisUntilFinished / 1000 + "）");
			}

			@Override
			public void onFinish() {
				BindingBtnCancel.setText("暂不绑定 （0）");
				clearBindingDialog();
				getActivity().finish();
			}
		}.start();
	}
	/**
	 * The null check makes repeated calls no-ops, which lets onDestroy and BindingCountdown both
	 * call it freely.
	 */
	public void cancelTimer() {
		if (count_timer != null) {
			count_timer.cancel();
			count_timer = null;
		}
	}
	/**
	 * Null-guarded like cancelTimer, so loginCallback, onClick, onFinish and onDestroy can all
	 * call it without knowing whether a dialog is showing.
	 */
	public void clearBindingDialog() {
		if (m_BindingDialog != null) {
			m_BindingDialog.dismiss();
			m_BindingDialog = null;
		}
	}
}

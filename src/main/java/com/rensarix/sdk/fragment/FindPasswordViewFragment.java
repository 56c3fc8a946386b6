/*
 * Resets a password using a phone verification code. The user enters account name, phone, new
 * password and code; sending a code checks name, password and phone, requests a code with purpose
 * reset_passwd and starts a 60-second button countdown. The reset request sends phone, new
 * password and code; on success the callback stores the returned user name and the typed password
 * in the static current-user fields and in the saved-account database, then switches back to
 * LoginViewFragment. Types 6 and 4 mark the code and reset calls, and only 4 gets a reply handler.
 */
package com.rensarix.sdk.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.RensaRixManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordViewFragment extends YYBaseFragment {
	
	protected EditText m_editUser = null;
	protected EditText m_editPhone = null;
	protected EditText m_editPassword = null;
	protected EditText m_editCode = null;
	
	protected Button code_btn = null;
	private CountDownTimer count_timer = null;	// 验证码倒计时器
	/**
	 * Countdown length in seconds, turned into 60000 ms for the timer.
	 */
	private int timer_num = 60;										// 倒计时时间
	public Boolean in_code = false;								// 验证码在倒计时过程

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		try {
			view = inflater.inflate(ResId.getResId("layout", "rensarix_find_password_view"), container, false);
			regClickListener(view, ResId.getResId("id", "rensarix_find_password_get_code_btn"));
			regClickListener(view, ResId.getResId("id", "rensarix_find_password_btn"));
			regClickListener(view, ResId.getResId("id", "rensarix_find_password_btn_return"));

			m_editUser = (EditText)view.findViewById(ResId.getResId("id", "rensarix_find_password_edit_user"));
			m_editPhone = (EditText)view.findViewById(ResId.getResId("id", "rensarix_find_password_edit_phone"));
			m_editPassword = (EditText)view.findViewById(ResId.getResId("id", "rensarix_find_password_edit_password"));
			m_editCode = (EditText)view.findViewById(ResId.getResId("id", "rensarix_find_password_edit_code"));
			code_btn = (Button) view.findViewById(ResId.getResId("id", "rensarix_find_password_get_code_btn"));
		} catch (Exception e) {
            e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onClick(View view) {
		try {
			int clickID = view.getId();
			if (clickID == ResId.getResId("id", "rensarix_find_password_btn_return")) // 返回按钮
			{
				onReturn();
			} else if (clickID == ResId.getResId("id", "rensarix_find_password_get_code_btn")) //发送验证码
			{
				onSendCode();
			} else if (clickID == ResId.getResId("id", "rensarix_find_password_btn")) //找回密码
			{
				onReqFindPassWord();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 验证码
	public void onSendCode() {
		String userName = m_editUser.getText().toString();
		String userPhone = m_editPhone.getText().toString();
		String userPassword = m_editPassword.getText().toString();

		// Name and password are checked before the phone, so a code is requested only when all
		// three fields pass.
		if(YYUtil.checkNameAndPassword(getActivity(), userName, userPassword)
				&& YYUtil.checkPhoneName(getActivity(), userPhone))
		{
			String url = YYUtil.getSendCodeUrl(getActivity(), userName, userPhone, "reset_passwd");
			if(RensaRixManager.isSdkDebug()) Log.i("RensaRixSdk", "register code:" + url);
			// Type 6 replies are only logged by httpCallback; the countdown below starts at once.
			httpRequest(6, url);
			
			//倒计时按钮
			onGetPhoneCode(true);
		}
	}
	
	// 倒计时按钮
	public void onGetPhoneCode(Boolean type) {
		// in_code records whether a countdown is running; true also starts the timer.
		in_code = type;
		if(in_code){
			code_btn.setEnabled(false);
			code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_code_n")));
			codeCountdown();	
		} else {
			code_btn.setEnabled(true);
			code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_code_s")));
		}
	}
	
	// 验证码倒计时
	public void codeCountdown() {
		// Only one timer may drive the button, so any earlier one is stopped first.
		cancelTimer();
		count_timer = new CountDownTimer(timer_num * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division gives whole seconds, so 45300 ms left shows 45.
				code_btn.setText("（"+ millisUntilFinished / 1000+"）"+getResources().getString(ResId.getResId("string", "rensarix_login_count_code")));
			}

			@Override
			public void onFinish() {
				code_btn.setText(getResources().getString(ResId.getResId("string", "rensarix_login_get_code")));
				// Ending the countdown restores the enabled button for a new request.
				onGetPhoneCode(false);
			}
		}.start();
	}
	
	// 取消倒计时
	public void cancelTimer() {
		if (count_timer != null) {
			count_timer.cancel();
			count_timer = null;
		}
	}
	
	@Override
	public boolean onReturn() {
		// Back swaps this screen for a new login fragment in the rensarix_activity container
		// instead of closing the activity.
		replaceFragment(ResId.getResId("id", "rensarix_activity"), new LoginViewFragment());
		return true;
	}

	/*********** 请求 *************/
	public void onReqFindPassWord() {
		String userName = m_editUser.getText().toString();
		String userPhone = m_editPhone.getText().toString();
		String userPassword = m_editPassword.getText().toString();
		String sendCode = m_editCode.getText().toString();

		// 检测手机号、验证码、用户名、密码是否合法
		if (YYUtil.checkPhoneName(getActivity(), userPhone)
				&& YYUtil.checkCode(getActivity(), sendCode)
				&& YYUtil.checkNameAndPassword(getActivity(), userName, userPassword)) {
			// The new password fills both password arguments of the modify URL, with phone and
			// code; the account name is checked but not sent.
			String url = YYUtil.getModifyUrl(getActivity(), userPhone, userPassword, userPassword, sendCode);
			// 请求地址中含有密码，不写入日志
			if(RensaRixManager.isSdkDebug()) Log.i("RensaRixSdk", "find password request");
			httpRequest(4, url);
			
			// Nothing is sent and no dialog appears when any check fails.
			createWaitDialog("修改中...", null);
		}
	}

	/*********** 回调 ************/
	@Override
	public void httpCallback(int requestType, int resultCode, String resultStr) 
	{
		if(RensaRixManager.isSdkDebug() || RensaRixManager.isDebug())
		{
			String strType = "" + requestType;
			if(requestType == 4)
				strType = "update";
			String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s", strType, resultCode, resultStr);
			Log.i("RensaRixSdk", strLog);
		}
		
		if (requestType == 4) 
		{
			// A nonzero resultCode fails before parsing, and the raw body is shown in the toast.
			if(resultCode != 0)
			{
				Toast.makeText(getActivity(), "修改密码失败 " + resultStr, Toast.LENGTH_SHORT).show();
			}
			else
			{
			    try {
			        JSONObject jsonArg  = new JSONObject(resultStr);
			        int nRet = jsonArg.getInt("ret");
			        if(nRet == 0)
			        {
			            JSONObject jsonData = jsonArg.getJSONObject("data");
			            // Without user_name nothing is saved and the screen stays, with only an
			            // error log.
			            if(!jsonData.has("user_name"))
			            {
			                Log.e("RensaRixSdk", "findpasswodrd callback data user_name empty!");
			            }
			            else
			            {
			                // The saved name comes from the server reply, not from the name field.
			                String user_name = jsonData.getString("user_name");
			                // The password is read from the field when the reply arrives, so an
			                // edit made while waiting is what gets stored.
			                String strPassword = m_editPassword.getText().toString();
			                
			                //密码信息保存
			                YYUserData.s_curUserName = user_name;
			                YYUserData.s_curPassword = strPassword;
			                // Writes the account to the saved-account store as well as the
			                // in-memory statics above.
			                YYUtil.getInstance().saveUserData(getActivity(), user_name, strPassword);
			                
			                Toast.makeText(getActivity(), "修改密码成功！", Toast.LENGTH_SHORT).show();
			                
			                //返回登录界面
			                replaceFragment(ResId.getResId("id", "rensarix_activity"), new LoginViewFragment());
			            }
			        }
			        else if(-1 == nRet)
			        {
			            // -1 shows account not found, -2 shows wrong original password, and any
			            // other ret shows the server's msg.
			            Toast.makeText(getActivity(), "帐号不存在", Toast.LENGTH_SHORT).show();
			        }
			        else if(-2 == nRet)
			        {
			            Toast.makeText(getActivity(), "原密码错误", Toast.LENGTH_SHORT).show();
			        }
			        else
			        {
			            Toast.makeText(getActivity(), "修改密码失败:"+jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
			        }
		        } catch (JSONException e) {
		        	// Reached when the body is not JSON or lacks ret, data or msg.
		        	e.printStackTrace();
		        	Toast.makeText(getActivity(), "修改密码失败 " + resultStr, Toast.LENGTH_SHORT).show();
		        }
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops the timer so its callbacks do not reach a destroyed fragment.
		cancelTimer();
		super.onDestroy();
	}
}

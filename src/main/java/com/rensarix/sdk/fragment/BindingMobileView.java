/*
 * Binds a phone number to the account named in YYUserData.s_curUserName. The user first requests a
 * verification code, which starts a 60-second countdown that disables the code button; the bind
 * request then sends phone and code, and the callback shows the result and closes the activity on
 * success. The two requests are told apart by type numbers, 6 for the code and 4 for binding, and
 * only 4 is handled in httpCallback.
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

public class BindingMobileView extends YYBaseFragment {
	
	protected EditText m_editUser = null;		// 手机号
	protected EditText m_editCode = null;		// 验证码
	
	protected Button code_btn = null;			// 验证码 Btn
	private CountDownTimer count_timer = null;	// 验证码倒计时器
	/**
	 * Countdown length in seconds; the timer runs for timer_num * 1000 ms.
	 */
	private int timer_num = 60;					// 倒计时时间
	public Boolean in_code = false;				// 验证码在倒计时过程
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = null;
		try {
			view = inflater.inflate(ResId.getResId("layout", "rensarix_binding_mobile_view"), container, false);
			regClickListener(view, ResId.getResId("id", "rensarix_find_password_get_code_btn"));
			regClickListener(view, ResId.getResId("id", "rensarix_find_password_btn"));
			regClickListener(view, ResId.getResId("id", "rensarix_find_password_btn_return"));
			
			m_editUser = (EditText)view.findViewById(ResId.getResId("id", "rensarix_find_password_edit_user"));
			m_editCode = (EditText)view.findViewById(ResId.getResId("id", "rensarix_find_password_edit_phone"));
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
			} else if (clickID == ResId.getResId("id", "rensarix_find_password_btn")) //绑定
			{
				onReqBindingMobile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 验证码
	public void onSendCode() {
		String userNamePhone = m_editUser.getText().toString();
		// A fixed string fills the password argument of the combined check; the phone number is
		// the only typed input passed to it.
		if(YYUtil.checkPhoneNameAndPassword(getActivity(), userNamePhone, "1234567"))
		{
			String url = YYUtil.getSendCodeUrl(getActivity(), YYUserData.s_curUserName, userNamePhone, "bind_phone");
			if(RensaRixManager.isSdkDebug()) Log.i("RensaRixSdk", "register code:" + url);
			// Type 6 replies are only logged by httpCallback, and the countdown below starts
			// without waiting for the reply.
			httpRequest(6, url);
			
			//倒计时按钮
			onGetPhoneCode(true);
		}
	}
	
		// 倒计时按钮
		public void onGetPhoneCode(Boolean type) {
			in_code = type;
			if(in_code){
				// A disabled button stops a second code request until the countdown ends.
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
			// Cancelling any earlier timer keeps a single countdown writing to the button.
			cancelTimer();
			count_timer = new CountDownTimer(timer_num * 1000, 1000) {
	
				@Override
				public void onTick(long millisUntilFinished) {
					// Integer division shows whole seconds, so 59999 ms left shows 59.
					code_btn.setText("（"+ millisUntilFinished / 1000+"）"+getResources().getString(ResId.getResId("string", "rensarix_login_count_code")));
				}
	
				@Override
				public void onFinish() {
					code_btn.setText(getResources().getString(ResId.getResId("string", "rensarix_login_get_code")));
					// Re-enables the button once the full 60 seconds have passed.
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
		// Back closes the hosting activity rather than swapping fragments.
		getActivity().finish();
		return true;
	}

	/*********** 请求 *************/
	public void onReqBindingMobile() 
	{
		String userNamePhone = m_editUser.getText().toString();
		String strcode = m_editCode.getText().toString();
		
		// The same fixed password stands in, and the code must also pass YYUtil.checkCode before
		// any request is sent.
		if (YYUtil.checkPhoneNameAndPassword(getActivity(), userNamePhone, "1234567") && YYUtil.checkCode(getActivity(), strcode)) {
			String url = YYUtil.getBindingMobile(getActivity(), YYUserData.s_curUserName, userNamePhone, strcode);
			if(RensaRixManager.isSdkDebug()) Log.i("RensaRixSdk", "find password :" + url);
			httpRequest(4, url);
			
			createWaitDialog("正在绑定中...", null);
		}
	}

	/*********** 回调 ************/
	@Override
	public void httpCallback(int requestType, int resultCode, String resultStr) 
	{
		if(RensaRixManager.isSdkDebug() || RensaRixManager.isDebug())
		{
			String strType = "" + requestType;
			// Type 4 logs as update; other types log as their number.
			if(requestType == 4)
				strType = "update";
			String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s", strType, resultCode, resultStr);
			Log.i("RensaRixSdk", strLog);
		}
		
		// The body is parsed whatever resultCode is; a body that is not JSON or lacks ret ends in
		// the JSONException branch.
		if (requestType == 4) 
		{
			try {
				JSONObject jsonArg  = new JSONObject(resultStr);
				int nRet = jsonArg.getInt("ret");
				if(nRet == 0)
				{
					Toast.makeText(getActivity(), "绑定成功！", Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
				else if(-4 == nRet)
				{
					// -4 means the phone is bound to another account, per the toast; any other
					// nonzero ret shows the server's msg.
					Toast.makeText(getActivity(), "手机号已绑定其它账号，请更换手机号！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getActivity(), "操作失败:"+jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "操作失败 " + resultStr, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancelling stops onTick from touching the button and resources after the fragment is
		// destroyed.
		cancelTimer();
		super.onDestroy();
	}
	
}

/*
 * Changes a user's password. The form is prefilled with the current user name, onSubmit validates
 * the input and sends a request of type 4, and httpCallback handles the reply. On success the new
 * password is written to YYUserData's static fields and to saved storage, and the view is replaced
 * with a new LoginViewFragment, the same swap onReturn performs.
 */
package com.rensarix.sdk.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.RensaRixManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordViewFragment extends YYBaseFragment {
	protected EditText m_editUser = null;
	protected EditText m_editOldPassword = null;
	protected EditText m_editNewPassword = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = null;
		try {
			rootView = inflater.inflate(
					ResId.getResId("layout", "rensarix_modify_password_view"),
					container, false);
			
			regClickListener(rootView, ResId.getResId("id", "rensarix_modify_btn_return"));
			regClickListener(rootView, ResId.getResId("id", "rensarix_modify_btn_submit"));

			m_editUser = (EditText) rootView.findViewById(ResId.getResId("id",
					"rensarix_modify_edit_user"));
			m_editOldPassword = (EditText) rootView.findViewById(ResId.getResId(
					"id", "rensarix_modify_edit_old_password"));
			m_editNewPassword = (EditText) rootView.findViewById(ResId.getResId(
					"id", "rensarix_modify_edit_new_password"));

			// Only the name is prefilled; both password fields start empty.
			m_editUser.setText(YYUserData.s_curUserName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rootView;
	}

	@Override
	public void onClick(View v) {
		try {
			int id = v.getId();
			if (id == ResId.getResId(
					"id", "rensarix_modify_btn_submit")) {
				onSubmit();
			} else if (id == ResId.getResId(
					"id", "rensarix_modify_btn_return")) {
				onReturn();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onReturn() {
		replaceFragment(
				ResId.getResId("id", "rensarix_activity"),
				new LoginViewFragment());

		return true;
	}

	public void onSubmit() {
		String userName = m_editUser.getText().toString();
		String oldPassword = m_editOldPassword.getText().toString();
		String newPassword = m_editNewPassword.getText().toString();

		// Identical old and new passwords are rejected before any other check, so two empty fields
		// also get this message.
		if (oldPassword.equals(newPassword)) {
			Toast.makeText(getActivity(), "新密码不能和旧密码相同！",
					Toast.LENGTH_SHORT).show();
		} else if (YYUtil.checkNameAndPassword(getActivity(), userName,
				oldPassword) 
				&& YYUtil.checkPassword(getActivity(), newPassword)) {

			String url = YYUtil.getModifyUrl(getActivity(), userName,
					oldPassword, newPassword, "");
			if (RensaRixManager.isSdkDebug())
				Log.i("RensaRixSdk", "modify password:" + url);
			// Type 4 is the only request type that httpCallback acts on.
			httpRequest(4, url);

			createWaitDialog("修改密码中...", "");
		}
	}

	@Override
	public void httpCallback(int requestType, int resultCode, String resultStr) {
		if (RensaRixManager.isSdkDebug() || RensaRixManager.isDebug()) {
			String requestStr = "" + requestType;
			if (requestType == 4) {
				requestStr = "update";
			}

			String strLog = String
					.format("requestType:%s, resultCode:%d, resultStr:%s",
							requestStr, resultCode, resultStr);
			Log.i("RensaRixSdk", strLog);
		}

		// Replies of any other type are logged in debug mode but otherwise ignored.
		if (requestType == 4) {
			if (resultCode != 0) // 通信错误
			{
				Toast.makeText(getActivity(),
						"修改密码失败 " + resultStr,
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject jsonArg = new JSONObject(resultStr);
					int ret = jsonArg.getInt("ret");
					if (ret == 0) {
						// The name and new password are read from the fields when the reply
						// arrives, not when the request was sent.
						String userName = m_editUser.getText().toString();
						String password = m_editNewPassword.getText()
								.toString();

						YYUserData.s_curUserName = userName;
						YYUserData.s_curPassword = password;
						YYUtil.getInstance().saveUserData(getActivity(),
								userName, password);
						Toast.makeText(getActivity(), "修改密码成功！",
								Toast.LENGTH_SHORT).show();

						// The new login screen reads the updated static name and password when its
						// view is created, so it opens filled with the new credentials.
						replaceFragment(
								ResId.getResId("id", "rensarix_activity"),
								new LoginViewFragment());
					} else if (-1 == ret) {
						Toast.makeText(getActivity(), "帐号不存在",
								Toast.LENGTH_SHORT).show();
					} else if (-2 == ret) {
						Toast.makeText(getActivity(), "原密码错误",
								Toast.LENGTH_SHORT)
								.show();
					}
					else {
						Toast.makeText(
								getActivity(),
								"修改密码失败:" + jsonArg.getString("msg"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "修改密码失败 " + resultStr,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}

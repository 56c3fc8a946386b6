/*
 * Runs a registration screen with two modes: phone registration (0), which needs an SMS code, and
 * user-name registration (1). Every button click goes through onClick, which calls
 * setRegisterType, onSendCode, onRegister or onReturn. onSendCode sends request type 6 and locks
 * the code button for a 60-second countdown. onRegister checks the fields for the current mode,
 * sends request type 3 and shows a wait dialog. The base class passes the response to
 * httpCallback, which on ret 0 saves the credentials and switches to LoginViewFragment; onDestroy
 * cancels any running countdown.
 */
package com.rensarix.sdk.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.RensaRixManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterViewFragment extends YYBaseFragment
{
  protected EditText m_editUser = null;           // 用户名
  protected EditText m_editPassword = null;     // 用户密码
  protected EditText m_editCode = null;            // 验证码
  protected Button phone_btn = null;                // 手机注册按钮
  protected Button user_btn = null;                  // 用户注册按钮
  protected Button code_btn = null;                  // 验证码按钮
  protected RelativeLayout m_codeView = null;  // 验证码容器
  private CountDownTimer count_timer = null;    // 计时器
  /**
   * Countdown length in seconds; codeCountdown multiplies it by 1000, so 60 gives a 60000 ms
   * timer.
   */
  private int timer_num = 60;                        // 验证码发送间隔
  /**
   * 0 means phone mode and 1 means user-name mode; onRegister and onSendCode read it to pick their
   * checks, and only setRegisterType changes it.
   */
  public int register_type = 0;                       // 注册方式
  /**
   * True while the code button is locked by the countdown; only onGetPhoneCode sets it.
   */
  public Boolean in_code = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    View rootView = null;

    try
    {
      // Layout and view ids are looked up by name at runtime through ResId; if anything here
      // throws, the catch only prints the trace, so the method can return null or leave later
      // fields unset.
      rootView = inflater.inflate(
        ResId.getResId("layout", "rensarix_register_view"), container, false);

      // All five buttons send their clicks to this fragment's onClick; the other methods use the
      // fields found below without checking them, so these lookups must succeed.
      regClickListener(rootView, ResId.getResId("id", "rensarix_register_btn_return"));
      regClickListener(rootView, ResId.getResId("id", "rensarix_register_btn_register"));
      regClickListener(rootView, ResId.getResId("id", "rensarix_phone_register_btn"));
      regClickListener(rootView, ResId.getResId("id", "rensarix_user_register_btn"));
      regClickListener(rootView, ResId.getResId("id", "rensarix_register_get_code_btn"));

      // 手机框
      m_codeView     = (RelativeLayout) rootView.findViewById(ResId.getResId("id", "rensarix_register_phone"));
      
      // 用户名
      m_editUser     = (EditText)rootView.findViewById(ResId.getResId("id", "rensarix_register_edit_user"));

      // 密码
      m_editPassword = (EditText)rootView.findViewById(ResId.getResId("id", "rensarix_register_edit_password"));

      // 短信验证码
      m_editCode     = (EditText) rootView.findViewById(ResId.getResId("id", "rensarix_register_edit_phone"));

      // 手机注册
      phone_btn      = (Button) rootView.findViewById(ResId.getResId("id", "rensarix_phone_register_btn"));

      // 用户注册     
      user_btn       = (Button) rootView.findViewById(ResId.getResId("id", "rensarix_user_register_btn"));
      
      // 获取验证码
      code_btn       = (Button) rootView.findViewById(ResId.getResId("id", "rensarix_register_get_code_btn"));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return rootView;
  }

  @Override
  public void onClick(View v)
  {
    try
    {
      // The ids are resolved again on every click, and the else-if chain means a click runs at
      // most one action.
      int id = v.getId();

      if (id == ResId.getResId("id", "rensarix_register_btn_register"))
      {
        onRegister();
      }
      else if (id == ResId.getResId("id", "rensarix_register_btn_return"))
      {
        onReturn();
      }
      else if (id == ResId.getResId("id", "rensarix_phone_register_btn"))
      {
        // 手机注册
        setRegisterType(0);
      }
      else if (id == ResId.getResId("id", "rensarix_user_register_btn"))
      {
        // 用户注册
        setRegisterType(1);
      }
      else if (id == ResId.getResId("id", "rensarix_register_get_code_btn"))
      {
    	// 获取验证码
        onSendCode();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /** 选择注册方式 */
  public void setRegisterType(int type)
  {
    // Stored before the switch, so onRegister and onSendCode see the new mode even for a value
    // that matches no case.
    register_type = type;
    
    switch (register_type)
    {
      // 手机注册
      case 0:
        phone_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_tab_s")));
        user_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_tab_n")));
        // The selected tab gets blue text and the other gets gray; case 1 swaps the two.
        phone_btn.setTextColor(Color.parseColor("#017aff"));
        user_btn.setTextColor(Color.parseColor("#ffa9a9a9"));
     
        m_codeView.setVisibility(View.VISIBLE); // 显示验证码
        // The same field holds a phone number in mode 0 and a user name in mode 1, so only its
        // hint changes.
        m_editUser.setHint(getResources().getString(ResId.getResId("string", "rensarix_login_phone_hint")));
        
        break;
      // 用户注册
      case 1:
        phone_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_tab_n")));
        user_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_tab_s")));
        phone_btn.setTextColor(Color.parseColor("#ffa9a9a9"));
        user_btn.setTextColor(Color.parseColor("#017aff"));

        m_codeView.setVisibility(View.GONE); // 隐藏验证码
        m_editUser.setHint(getResources().getString(ResId.getResId("string", "rensarix_login_user_hint")));
        
        break;
    }
  }

  /** 点击发送验证码 */
  public void onSendCode()
  {
    String userName = m_editUser.getText().toString();
    // The || short-circuits: in user mode the phone check is skipped, and in phone mode
    // checkPhoneName must return true before a code is requested.
    if (register_type != 0 || YYUtil.checkPhoneName(getActivity(), userName))
    {
      // The user-name text is passed as both of the first two arguments, with "register" as the
      // last one.
      String url = YYUtil.getSendCodeUrl(getActivity(), userName, userName, "register");
      if (RensaRixManager.isSdkDebug()) Log.i("RensaRixSdk", "register code:"  + url);

      // This replaces any pending request, because httpRequest disconnects the previous callback;
      // a pending registration response would be dropped. A type 6 reply is only logged in debug
      // mode, since httpCallback here handles type 3 alone.
      httpRequest(6, url);
      // The button locks as soon as the request is sent, not when the reply arrives, so the
      // 60-second wait runs even if sending fails.
      onGetPhoneCode(true);
    }
  }

  /** 获取手机验证码 */
  public void onGetPhoneCode(Boolean type)
  {
    in_code = type;

    if (in_code)
    {
      code_btn.setEnabled(false);
      code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_code_n")));
      codeCountdown();
    }
    else
    {
      code_btn.setEnabled(true);
      code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_code_s")));
    }
  }
  
  /** 验证码计时器 */
  public void codeCountdown()
  {
    // Cancelling first stops a second call from leaving two timers that both write the button
    // text.
    cancelTimer();

    count_timer = new CountDownTimer(timer_num * 1000, 1000)
      {
        @Override
        public void onTick(long millisUntilFinished)
        {
          // millisUntilFinished / 1000 is integer division; for example 59999 ms shows as "（59）"
          // followed by the countdown string.
          code_btn
            .setText("（" + millisUntilFinished / 1000 + "）" + getResources().getString(ResId.getResId("string", "rensarix_login_count_code")));
        }

        @Override
        public void onFinish()
        {
          code_btn.setText(getResources().getString(ResId.getResId("string", "rensarix_login_get_code")));
          // Restores the label and then unlocks the button; calling onGetPhoneCode with false does
          // not start a new timer.
          onGetPhoneCode(false);
        }
      }.start();
  }

  /** 计时器销毁 */
  public void cancelTimer()
  {
    // The field is set to null after cancelling, so a second call does nothing; both codeCountdown
    // and onDestroy depend on this.
    if (count_timer != null)
    {
      count_timer.cancel();
      count_timer = null;
    }
  }

  @Override
  public boolean onReturn()
  {
    // Returns true to signal the return was handled, where the base class returns false.
    replaceFragment(ResId.getResId("id", "rensarix_activity"), new LoginViewFragment());
    return true;
  }

  /** 注册 判断注册方式 */
  public void onRegister()
  {
    String userName = m_editUser.getText().toString();
    String password = m_editPassword.getText().toString();
    String code = m_editCode.getText().toString();

    // 手机注册
    if ((register_type != 0 || YYUtil.checkPhoneNameAndPassword(getActivity(), userName, password) && YYUtil.checkCode(getActivity(), code))
     
      // 用户注册  
      && (register_type != 1 || YYUtil.checkNameAndPassword(getActivity(), userName, password)))
    {
      // The code field is read in both modes, including mode 1 where its row is hidden.
      String url = YYUtil.getRegisterUrl(getActivity(), userName, password, code);
      if (RensaRixManager.isSdkDebug()) Log.i("RensaRixSdk", "register:" + url);

      httpRequest(3, url);

      // btnText is null, so the dialog has no cancel button; the base class closes it when the
      // response arrives because m_isAutoCloseWait defaults to true.
      createWaitDialog("注册中...", null);
    }
  }
  
  @Override
  public void httpCallback(int requestType, int resultCode, String resultStr)
  {
    // 输出日志
    if (RensaRixManager.isSdkDebug() || RensaRixManager.isDebug())
    {
      // Only type 3 gets a name in the log; any other type is logged as its number, for example
      // "6".
      String requestStr = "" + requestType;
      if (requestType == 3) requestStr = "register";

      String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s",
            requestStr, resultCode, resultStr);
      Log.i("RensaRixSdk", strLog);
    }

    if (requestType == 3)
    {
      // The response body is parsed only when resultCode is 0; any other code shows the raw
      // resultStr.
      if (resultCode != 0)
        Toast.makeText(getActivity(), "注册失败 " + resultStr, Toast.LENGTH_SHORT)
          .show();
      else
      {
        try
        {
          JSONObject jsonArg = new JSONObject(resultStr);
          // If "ret" is missing or not a number, a JSONException goes to the catch, which shows
          // the raw response.
          int ret = jsonArg.getInt("ret");
          if (ret == 0)
          {
            // The credentials are read again from the fields at response time rather than kept
            // from onRegister.
            String userName = m_editUser.getText().toString();
            String password = m_editPassword.getText().toString();

            YYUserData.s_curUserName = userName;
            YYUserData.s_curPassword = password;

            YYUtil.getInstance().saveUserData(getActivity(), userName, password);

            Toast.makeText(getActivity(), "注册成功!", Toast.LENGTH_SHORT).show();
            // The flag is set before the switch back to the login screen.
            YYUserData.s_isRegister = true;

            // 跳转到登录页面
            replaceFragment(ResId.getResId("id", "rensarix_activity"), new LoginViewFragment());
          }
          else if (1 == ret)
          {
            Toast.makeText(getActivity(), "帐号已存在", Toast.LENGTH_SHORT).show();
          }
          else
          {
            // If "msg" is missing, getString throws and the catch shows the raw response instead.
            Toast.makeText(getActivity(), "注册失败:" + jsonArg.getString("msg"),
                Toast.LENGTH_SHORT).show();
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
          Toast.makeText(getActivity(), "注册失败 " + resultStr, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  @Override
  public void onDestroy()
  {
    // Cancelled before super.onDestroy so that no later tick touches code_btn or getResources.
    cancelTimer();
    super.onDestroy();
  }
}

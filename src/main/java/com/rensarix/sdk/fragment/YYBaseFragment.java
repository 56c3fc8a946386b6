/*
 * Serves as the base for the SDK's screens. It sends clicks from views registered with
 * regClickListener to onClick, swaps fragments in a container, and runs one HTTP request at a time
 * through YYUtil.httpGet, passing results to the overridable httpCallback. It also manages a
 * single modal wait dialog. m_httpCallback is the shared state: it holds the one pending request,
 * which a new request, the dialog's cancel button or onDestroy disconnects.
 */
package com.rensarix.sdk.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYHttpHandler;
import com.rensarix.sdk.Util.YYUtil;

public class YYBaseFragment extends Fragment implements View.OnClickListener
{
  protected Dialog m_waitDialog = null;
  protected TextView m_waitDescText = null;
  /**
   * When true, the wait dialog is closed before the subclass's httpCallback runs.
   */
  protected boolean m_isAutoCloseWait = true;

  protected YYUtil.HttpCallback m_httpCallback = null;

  @Override
  public void onDestroy()
  {
    m_waitDialog = null;
    m_waitDescText = null;

    if (m_httpCallback != null)
    {
      YYHttpHandler.disconnect(m_httpCallback);
      m_httpCallback = null;
    }

    super.onDestroy();
  }

  @SuppressWarnings("deprecation")
  public FragmentTransaction beginTransaction()
  {
    return getActivity().getFragmentManager().beginTransaction();
  }

  /** 切换页面 */
  public void replaceFragment(int layoutId, Fragment fragment)
  {
    // Every fragment uses the tag "flag", and replace removes whatever fragment the container held
    // before.
    beginTransaction().replace(layoutId, fragment, "flag").commit();
  }

  /** 注册窗体的事件 */
  public void regClickListener(View rootView, int id)
  {
    // The subclass's onClick receives every view registered here and tells them apart by id.
    rootView.findViewById(id).setOnClickListener(this);
  }

  @Override
  public void onClick(View v)
  {
  }

  /**
   * Returns false to mean not handled; subclasses that handle the return override this and return
   * true.
   */
  public boolean onReturn()
  {
    return false;
  }

  /** 创建网络请求 */
  public void httpRequest(int requestType, String strUrl)
  {
    // Disconnecting the previous callback means only the latest request's result is delivered.
    if (m_httpCallback != null)
      YYHttpHandler.disconnect(m_httpCallback);

    m_httpCallback = new YYUtil.HttpCallback()
    {
      @Override
      public void httpCallback(int requestType, int resultCode, String resultStr)
      {
        // Cleared first so the subclass handler can start a new request; any exception from the
        // handler is caught and printed.
        m_httpCallback = null;
        try
        {
          if (m_isAutoCloseWait)
            clearWaitDialog();

          YYBaseFragment.this.httpCallback(requestType, resultCode, resultStr);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    };

    YYUtil.httpGet(requestType, strUrl, m_httpCallback);
  }

  /** 这个在子页面里面实现对结果进行处理 */
  public void httpCallback(int requestType, int resultCode, String resultStr)
  {
  }

  /** 创建等待框 */
  public void createWaitDialog(String desc, String btnText)
  {
    // Only one dialog exists at a time; any earlier one is dismissed first.
    clearWaitDialog();

    // NoTitle
    m_waitDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(ResId.getResId("layout", "rensarix_wait_view"), null);
    m_waitDescText = (TextView) view.findViewById(ResId.getResId("id", "rensarix_wait_text"));

    if (desc != null && !desc.equals(""))
    {
      m_waitDescText.setText(desc);
    }
    else
    {
      // The int overload of setText treats the value as a string resource id.
      m_waitDescText.setText(ResId.getResId("string", "rensarix_wait_desc"));
    }

    Button btnCancel = (Button) view.findViewById(ResId.getResId("id", "rensarix_wait_btn_cancel"));
    // A null btnText hides the cancel button, an empty one uses the default label, and any other
    // value is used as the label.
    if (btnText == null)
    {
      btnCancel.setVisibility(View.GONE);
    }
    else
    {
      btnCancel.setVisibility(View.VISIBLE);
      if (!btnText.equals(""))
      {
        btnCancel.setText(btnText);
      }
      else
      {
        btnCancel.setText(ResId.getResId("string", "rensarix_wait_btn_text"));
      }

      btnCancel.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          clearWaitDialog();
          // If onClickWaitDialog returns false, the pending request is disconnected and its result
          // is never delivered; if it returns true, the request keeps running.
          if (!onClickWaitDialog(v))
          {
            if (m_httpCallback != null)
            {
              YYHttpHandler.disconnect(m_httpCallback);
              m_httpCallback = null;
            }
          }
        }
      });
    }

    m_waitDialog.setContentView(view);
    // The dialog is not cancelable, so only the cancel button or clearWaitDialog closes it.
    m_waitDialog.setCancelable(false);
    m_waitDialog.show();
  }

  public void clearWaitDialog()
  {
    if (m_waitDialog != null)
    {
      // Both fields are cleared only when a dialog exists, so calling this again is harmless.
      m_waitDescText = null;
      m_waitDialog.dismiss();
      m_waitDialog = null;
    }
  }

  /** 等待框中的点击事件 */
  public boolean onClickWaitDialog(View v)
  {
    return false;
  }
}

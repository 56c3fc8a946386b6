/*
 * Shows a full-screen in-app browser: a vertical layout with a return button above a WebView that
 * loads s_loadUrl. Links to the two payment-app URL schemes are handed to an outside app through
 * ACTION_VIEW, and every other link loads in the same WebView with a Referer header. The return
 * button finishes the whole hosting activity, and onDestroy detaches and destroys the WebView.
 */
package com.rensarix.sdk.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rensarix.sdk.Util.ResId;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends YYBaseFragment
{
  /**
   * A static field shared by all instances; it is read only in onStart and only when the WebView
   * has no page yet, so it must be set before the fragment starts.
   */
  public static String s_loadUrl = "http://www.baidu.com";

  protected WebView m_webView = null;
  protected LinearLayout m_webViewLayout = null;

  @SuppressLint("setJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = null;

    try {
      LinearLayout.LayoutParams layoutParamsRoot = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.MATCH_PARENT
      );
      layoutParamsRoot.gravity = Gravity.CENTER_HORIZONTAL;

      m_webViewLayout = new LinearLayout(getActivity());
      m_webViewLayout.setLayoutParams(layoutParamsRoot);
      m_webViewLayout.setOrientation(LinearLayout.VERTICAL);
      m_webViewLayout.setBackgroundColor(Color.WHITE);

      LinearLayout.LayoutParams loyoutParams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT
      );
      loyoutParams.gravity = Gravity.LEFT;
      loyoutParams.topMargin = 0;
      loyoutParams.leftMargin = 0;

      Button btnReturn = new Button(getActivity());
      btnReturn.setBackgroundResource(ResId.getResId("drawable", "rensarix_btn_return"));
      btnReturn.setLayoutParams(loyoutParams);
      btnReturn.setOnClickListener(this);

      m_webViewLayout.addView(btnReturn);

      // Cache is off, and JavaScript and DOM storage are on, before the first load in onStart.
      m_webView = new WebView(getActivity().getApplicationContext());
      m_webView.getSettings().setDomStorageEnabled(true);

      m_webViewLayout.addView(m_webView);
      m_webView.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          Log.e("rensarix", "weburl == " + url);
          // These two payment schemes go to whichever app handles the URI; if none is installed,
          // ActivityNotFoundException leads to a toast and the WebView stays on its page.
          if (url.startsWith("weixin://wap/pay?") || url.startsWith("alipays://")) {
            try {
              Intent intent = new Intent();
              intent.setAction(Intent.ACTION_VIEW);
              Uri content_url = Uri.parse(url);
              intent.setData(content_url);
              startActivity(intent);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(getActivity(), "未安装对应的支付应用", Toast.LENGTH_SHORT).show();
            }
          } else {
            // The current page becomes the Referer; when getUrl is null there is no page yet, so
            // no header is added.
            Map<String, String> extraHeaders = new HashMap<String, String>();
            if (view.getUrl() != null) {
              extraHeaders.put("Referer", view.getUrl());
            }
            view.loadUrl(url, extraHeaders);
          }
          // Always returns true because every URL is handled above, so the WebView never runs its
          // own default load as well.
          return true;
        }
      });
      WebSettings settings = m_webView.getSettings();
      settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
      settings.setJavaScriptEnabled(true);

      rootView = m_webViewLayout;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return rootView;
  }

  @Override
  public void onStart()
  {
    // 从支付应用返回时保留当前页面（如支付结果）
    if (m_webView.getUrl() == null)
      m_webView.loadUrl(s_loadUrl);
    super.onStart();
  }

  @Override
  public void onDestroy()
  {
    // The WebView is detached from its parent before it is stopped and destroyed, and both fields
    // are cleared afterwards.
    m_webViewLayout.removeAllViews();

    m_webView.stopLoading();
    m_webView.removeAllViews();
    m_webView.destroy();

    m_webViewLayout = null;
    m_webView = null;
    super.onDestroy();
  }

  @Override
  public void onClick(View v)
  {
	// Finishes the hosting activity instead of replacing the fragment.
	getActivity().finish();
  }
}

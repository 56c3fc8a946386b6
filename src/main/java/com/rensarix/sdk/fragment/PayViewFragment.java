/*
 * Shows the payment screen, lets the user pick one of three rows (ali, weixin, union) and starts
 * the chosen payment. onCreateView reveals only the rows whose pay types are open and preselects
 * the first open type into m_payType, which a tap on a row then overwrites. Submit either opens
 * the sign URL straight in RensaRixPayActivity (types 5, 11, 40) or requests a signature over
 * HTTP, retrying on failure. httpCallback then hands a good reply to the Alipay, Heepay or pay-URL
 * handler for types 1, 10, 20 and 21. m_payType, m_requestType and m_requestTimes are shared by
 * all these steps, and the wait dialog opened on submit is closed on the reply, on final failure
 * or in onStart.
 */
package com.rensarix.sdk.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.heepay.plugin.api.HeepayPlugin;
import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.RensaRixManager;
import com.rensarix.sdk.RensaRixPayActivity;
import com.rensarix.sdk.alipay.PayResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付类
 */
public class PayViewFragment extends YYBaseFragment {

    //支付类型
    protected int m_payType = 0;

    /**
     * Row containers kept so onClick can move the selection background between them; each row
     * stands for up to three pay types.
     */
    protected View m_aliView = null;
    protected View m_weiXinView = null;
    protected View m_UnionView = null;
    //请求计数
    protected int m_requestType = 100000;

    /**
     * Counts sign requests since the last submit: reset to 0 on submit, raised in pay(), and
     * checked in httpCallback to cap retries.
     */
    protected int m_requestTimes = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        m_isAutoCloseWait = false;

        View view = null;
        try {
            // Any exception here or in the lookups below is caught and logged; the method then
            // returns whatever view was built, or null if inflation itself failed.
            view = inflater.inflate(ResId.getResId("layout", "rensarix_pay_view"),
                    container, false);

            regClickListener(view, ResId.getResId("id", "rensarix_pay_btn_return"));
            regClickListener(view, ResId.getResId("id", "rensarix_pay_btn_submit"));
            regClickListener(view, ResId.getResId("id", "rensarix_pay_layout_ali"));
            regClickListener(view, ResId.getResId("id", "rensarix_pay_layout_weixin"));
            regClickListener(view, ResId.getResId("id", "rensarix_pay_layout_union"));

            m_aliView = view.findViewById(ResId.getResId("id", "rensarix_pay_layout_ali"));
            m_weiXinView = view.findViewById(ResId.getResId("id", "rensarix_pay_layout_weixin"));
            m_UnionView = view.findViewById(ResId.getResId("id", "rensarix_pay_layout_union"));

            // All rows and their divider lines start hidden; the checks below reveal a row for
            // each open type that maps to it, so a row with none of its types open stays hidden.
            view.findViewById(ResId.getResId("id", "rensarix_pay_layout_ali")).setVisibility(View.GONE);
            view.findViewById(ResId.getResId("id", "rensarix_pay_line_ali")).setVisibility(View.GONE);
            view.findViewById(ResId.getResId("id", "rensarix_pay_layout_weixin")).setVisibility(View.GONE);
            view.findViewById(ResId.getResId("id", "rensarix_pay_line_weixin")).setVisibility(View.GONE);

            view.findViewById(ResId.getResId("id", "rensarix_pay_layout_union")).setVisibility(View.GONE);
            view.findViewById(ResId.getResId("id", "rensarix_pay_line_union")).setVisibility(View.GONE);

            TextView textMoney = (TextView) view.findViewById(ResId.getResId("id", "rensarix_pay_text_money"));
            // Amount and goods name are read from static fields of YYUtil only when the view is
            // created, so later changes to them are not shown.
            textMoney.setText(YYUtil.s_payMoney + "元");

            TextView textGoods = (TextView) view.findViewById(ResId.getResId("id", "rensarix_pay_text_goods"));
            textGoods.setText(YYUtil.s_goodsName);

            // Types are checked in a fixed order (1, 5, 40, 10, 2, 11, 20, 21, 3) and each ternary
            // assigns only while m_payType is still 0, so the first open type in this order
            // becomes the default. Example: with 5 and 10 open, m_payType ends as 5 while both the
            // ali and weixin rows show.
            if (YYUtil.getInstance().isOpenPayType(1)) {
                view.findViewById(ResId.getResId("id", "rensarix_pay_layout_ali")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "rensarix_pay_line_ali")).setVisibility(View.VISIBLE);

                m_payType = (0 == m_payType) ? 1 : m_payType;
            }

            if (YYUtil.getInstance().isOpenPayType(5)) {
                view.findViewById(ResId.getResId("id", "rensarix_pay_layout_ali")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "rensarix_pay_line_ali")).setVisibility(View.VISIBLE);

                m_payType = (0 == m_payType) ? 5 : m_payType;
            }

            if (YYUtil.getInstance().isOpenPayType(40)) {
                view.findViewById(ResId.getResId("id", "rensarix_pay_layout_ali")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "rensarix_pay_line_ali")).setVisibility(View.VISIBLE);

                m_payType = (0 == m_payType) ? 40 : m_payType;
            }

            if (YYUtil.getInstance().isOpenPayType(10)) {
                view.findViewById(ResId.getResId("id", "rensarix_pay_layout_weixin")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "rensarix_pay_line_weixin")).setVisibility(View.VISIBLE);

                m_payType = (0 == m_payType) ? 10 : m_payType;
            }

            // This order checks 10 before 2, while tapping the weixin row prefers 2; with both
            // open the preselected type is 10 but a tap switches it to 2. The union row works the
            // same way with 20 here and 3 on tap.
            if (YYUtil.getInstance().isOpenPayType(2)) {
                view.findViewById(ResId.getResId("id", "rensarix_pay_layout_weixin")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "rensarix_pay_line_weixin")).setVisibility(View.VISIBLE);

                m_payType = (0 == m_payType) ? 2 : m_payType;
            }

            if (YYUtil.getInstance().isOpenPayType(11)) {
                view.findViewById(ResId.getResId("id", "rensarix_pay_layout_weixin")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "rensarix_pay_line_weixin")).setVisibility(View.VISIBLE);

                m_payType = (0 == m_payType) ? 11 : m_payType;
            }

            if (YYUtil.getInstance().isOpenPayType(20)) {
                view.findViewById(ResId.getResId("id", "rensarix_pay_layout_union")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "rensarix_pay_line_union")).setVisibility(View.VISIBLE);

                m_payType = (0 == m_payType) ? 20 : m_payType;
            }

            if (YYUtil.getInstance().isOpenPayType(21)) {
                view.findViewById(ResId.getResId("id", "rensarix_pay_layout_union")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "rensarix_pay_line_union")).setVisibility(View.VISIBLE);

                m_payType = (0 == m_payType) ? 21 : m_payType;
            }

            if (YYUtil.getInstance().isOpenPayType(3)) {
                view.findViewById(ResId.getResId("id", "rensarix_pay_layout_union")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "rensarix_pay_line_union")).setVisibility(View.VISIBLE);

                m_payType = (0 == m_payType) ? 3 : m_payType;
            }

            // With a single pay type there is nothing to choose: the rows are hidden again and the
            // submit branch runs at once with the type preselected above, so this block must stay
            // after the checks that set m_payType.
            if (YYUtil.getInstance().getPayTypeSize() == 1) {
                view.findViewById(ResId.getResId("id", "rensarix_pay_layout_ali")).setVisibility(View.GONE);
                view.findViewById(ResId.getResId("id", "rensarix_pay_line_ali")).setVisibility(View.GONE);
                view.findViewById(ResId.getResId("id", "rensarix_pay_layout_weixin")).setVisibility(View.GONE);
                view.findViewById(ResId.getResId("id", "rensarix_pay_line_weixin")).setVisibility(View.GONE);
                view.findViewById(ResId.getResId("id", "rensarix_pay_layout_union")).setVisibility(View.GONE);
                view.findViewById(ResId.getResId("id", "rensarix_pay_line_union")).setVisibility(View.GONE);

                onClick(view.findViewById(ResId.getResId("id", "rensarix_pay_btn_submit")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        try {
            // Ids are resolved by name at runtime through ResId, so they are not compile-time
            // constants and are compared with an if/else chain instead of a switch.
            int id = v.getId();
            if (id == ResId.getResId("id", "rensarix_pay_btn_return")) {
                // Back closes the whole host activity, not only this fragment.
                getActivity().finish();
            } else if (id == ResId.getResId("id", "rensarix_pay_btn_submit")) {
                createWaitDialog("发起支付中...", "");

                // Each submit starts a fresh budget of ten sign requests.
                m_requestTimes = 0;
                // Types 5, 11 and 40 make no signing request: the sign URL is opened directly in
                // RensaRixPayActivity. They never reach httpCallback, so the retry counter does not
                // apply to them.
                if (5 == m_payType ||
                        11 == m_payType ||
                        40 == m_payType) {
                    webPay();
                } else {
                    pay();
                }
            } else if (id == ResId.getResId("id", "rensarix_pay_layout_ali")) {
                // The row picks the first open type of its group in this order, replacing the
                // default chosen in onCreateView.
                if (YYUtil.getInstance().isOpenPayType(1)) {
                    m_payType = 1;
                } else if (YYUtil.getInstance().isOpenPayType(5)) {
                    m_payType = 5;
                } else if (YYUtil.getInstance().isOpenPayType(40)) {
                    m_payType = 40;
                }

                // Only one row carries the selection drawable; clearing the other two to transparent
                // keeps the highlight exclusive.
                m_aliView.setBackgroundResource(ResId.getResId("drawable", "rensarix_pay_select_bg_x"));
                m_weiXinView.setBackgroundColor(Color.TRANSPARENT);
                m_UnionView.setBackgroundColor(Color.TRANSPARENT);
            } else if (id == ResId.getResId("id", "rensarix_pay_layout_weixin")) {
                if (YYUtil.getInstance().isOpenPayType(2)) {
                    m_payType = 2;
                } else if (YYUtil.getInstance().isOpenPayType(10)) {
                    m_payType = 10;
                } else if (YYUtil.getInstance().isOpenPayType(11)) {
                    m_payType = 11;
                }

                m_aliView.setBackgroundColor(Color.TRANSPARENT);
                m_weiXinView.setBackgroundResource(ResId.getResId("drawable", "rensarix_pay_select_bg_x"));
                m_UnionView.setBackgroundColor(Color.TRANSPARENT);
            } else if (id == ResId.getResId("id", "rensarix_pay_layout_union")) {
                if (YYUtil.getInstance().isOpenPayType(3)) {
                    m_payType = 3;
                } else if (YYUtil.getInstance().isOpenPayType(20)) {
                    m_payType = 20;
                } else if (YYUtil.getInstance().isOpenPayType(21)) {
                    m_payType = 21;
                }

                m_aliView.setBackgroundColor(Color.TRANSPARENT);
                m_weiXinView.setBackgroundColor(Color.TRANSPARENT);
                m_UnionView.setBackgroundResource(ResId.getResId("drawable", "rensarix_pay_select_bg_x"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call takes a new request id so httpCallback can drop replies to earlier attempts.
     * Example: the first submit sends id 100001, a retry sends 100002, and a late reply tagged
     * 100001 is then ignored.
     */
    public void pay() {
        m_requestType++;
        m_requestTimes++;
        String url = YYUtil.getSignUrl(getActivity(), m_payType);
        if (RensaRixManager.isSdkDebug()) {
            Log.i("RensaRixSdk", "SignUrl:" + url);
        }

        httpRequest(m_requestType, url);
    }

    /**
     * Used for the types paid in a web page: the sign URL itself is loaded, with no HTTP round
     * trip, no request id taken and no retry count.
     */
    public void webPay() {
        String url = YYUtil.getSignUrl(getActivity(), m_payType);
        if (RensaRixManager.isSdkDebug()) {
            Log.i("RensaRixSdk", "SignUrl:" + url);
        }

        // The URL is passed through the static field of WebViewFragment rather than the Intent, so
        // it must be set before the activity is started.
        WebViewFragment.s_loadUrl = url;

        getActivity().startActivity(new Intent(getActivity().getBaseContext(), RensaRixPayActivity.class));
    }

    /**
     * Only the reply to the latest request is processed. A nonzero resultCode starts another pay()
     * while fewer than ten attempts were made, keeping the wait dialog up; otherwise the error is
     * shown and the dialog closed. Example: attempts 1 to 9 fail and are retried; attempt 10 fails
     * with m_requestTimes at 10, so the toast is shown.
     */
    @Override
    public void httpCallback(int requestType, int resultCode, String resultStr) {
        //请求计数判断
        if (requestType == m_requestType) {
            if (RensaRixManager.isSdkDebug() || RensaRixManager.isDebug()) {
                String strLog = String.format("payType:%d, requestType:%d, resultCode:%d, resultStr:%s",
                        m_payType, requestType, resultCode, resultStr);
                Log.i("RensaRixSdk", strLog);
            }

            if (0 != resultCode) {
                if (m_requestTimes < 10) {
                    pay();
                } else {
                    Toast.makeText(getActivity(), "获取签名失败 " + resultStr, Toast.LENGTH_SHORT).show();
                    if (RensaRixManager.isDebug()) {
                        Log.i("RensaRixSdk", "获取签名失败 " + resultStr);
                    }

                    clearWaitDialog();
                }

                return;
            }

            // The dialog closes before dispatch, so handler errors only show a toast. Only types
            // 1, 10, 20 and 21 have a handler here; any other type stops after the dialog is
            // closed.
            clearWaitDialog();

            if (1 == m_payType) {
                onAliSignCallback(resultStr);
            } else if (10 == m_payType) {
                onHeepaySignCallback(resultStr);
            } else if (20 == m_payType ||
                    21 == m_payType) {
                onYeepaySignCallback(resultStr);
            }
        }
    }

    /**
     * Expects a reply shaped as ret, msg and data.pay_info; ret 0 means the signed order string in
     * pay_info goes to Alipay, any other ret shows msg. A missing ret, or a missing msg on
     * failure, throws JSONException and the raw reply is shown instead.
     */
    public void onAliSignCallback(String resultStr) {
        try {
            JSONObject jsonArg = new JSONObject(resultStr);
            int ret = jsonArg.getInt("ret");
            if (ret == 0) {
                if (!jsonArg.has("data") || jsonArg.getJSONObject("data") == null) {
                    Log.e("RensaRixSdk", "ali sign callback data empty!");
                    return;
                }

                JSONObject jsonData = jsonArg.getJSONObject("data");
                if (!jsonData.has("pay_info") || jsonData.getString("pay_info") == null) {
                    Log.e("RensaRixSdk", "ali sign callback data arg empty!");
                    return;
                }

                final String payInfo = jsonData.getString("pay_info");

                if (RensaRixManager.isSdkDebug()) {
                    Log.i("RensaRixSdk", "AliSignInfo:" + payInfo);
                }

                // PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread and
                // its result is posted back to the main thread, where alipayCallback can show
                // toasts and finish the activity.
                Runnable payRunnable = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            PayTask alipay = new PayTask(getActivity());
                            String result = alipay.pay(payInfo, true);

                            YYUtil.runMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    alipayCallback(result);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                // 在子线程中调用支付
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            } else {
                Toast.makeText(getActivity(), "获取签名失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "获取签名失败 " + resultStr, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the result string from PayTask; only status 9000 closes the activity, while 8000,
     * 6001 and any other status leave the screen open after a toast so the user can submit again.
     */
    public void alipayCallback(String result) {
        PayResult payResult = new PayResult(result);
        String resultStatus = payResult.getResultStatus();
        if (TextUtils.equals(resultStatus, "9000")) {
            // The application context keeps the toast apart from the activity that is finished on
            // the next line.
            Toast.makeText(getActivity().getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();

            getActivity().finish();
        } else {
            if (TextUtils.equals(resultStatus, "8000")) {
                Toast.makeText(getActivity(), "支付结果确认中", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.equals(resultStatus, "6001")) {
                Toast.makeText(getActivity(), "取消支付！", Toast.LENGTH_SHORT).show();
            } else {
                // 支付失败
                Toast.makeText(getActivity(), "支付失败:" + payResult.getMemo(), Toast.LENGTH_SHORT).show();
            }

            if (RensaRixManager.isDebug()) {
                Log.i("RensaRixSdk", "支付失败: " + resultStatus + ", " + payResult.getMemo());
            }
        }
    }

    /**
     * Same reply checks as the Alipay handler, but data must carry token_id, agent_id and
     * order_id, each rejected with its own log line when absent.
     */
    public void onHeepaySignCallback(String resultStr) {
        try {
            JSONObject jsonArg = new JSONObject(resultStr);
            int ret = jsonArg.getInt("ret");
            if (ret == 0) {
                if (!jsonArg.has("data") || jsonArg.getJSONObject("data") == null) {
                    Log.e("RensaRixSdk", "heepay sign callback data empty!");
                    return;
                }

                JSONObject jsonData = jsonArg.getJSONObject("data");
                if (!jsonData.has("token_id") || jsonData.getString("token_id") == null) {
                    Log.e("RensaRixSdk", "heepay sign callback data token_id empty!");
                    return;
                }

                if (!jsonData.has("agent_id") || jsonData.getString("agent_id") == null) {
                    Log.e("RensaRixSdk", "heepay sign callback data agent_id empty!");
                    return;
                }

                if (!jsonData.has("order_id") || jsonData.getString("order_id") == null) {
                    Log.e("RensaRixSdk", "heepay sign callback data order_id empty!");
                    return;
                }

                String tokenId = jsonData.getString("token_id");
                String agentId = jsonData.getString("agent_id");
                String billNo = jsonData.getString("order_id");

                if (RensaRixManager.isSdkDebug()) {
                    Log.i("RensaRixSdk", "HeepaySignInfo tokenId:" + tokenId + " billNo:" + billNo);
                }

                // The three values and a fixed last field are joined into one comma-separated
                // argument. Example: token_id T1, agent_id 8 and order_id B9 give "T1,8,B9,30".
                HeepayPlugin.pay(getActivity(), tokenId + "," + agentId + "," + billNo + "," + "30");
            } else {
                Toast.makeText(getActivity(), "获取签名失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "获取签名失败 " + resultStr, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Here the server returns a ready pay_url, which is opened in RensaRixPayActivity through the
     * same static field that webPay uses for the sign URL.
     */
    public void onYeepaySignCallback(String resultStr) {
        try {
            JSONObject jsonArg = new JSONObject(resultStr);
            int ret = jsonArg.getInt("ret");
            if (ret == 0) {
                if (!jsonArg.has("data") || jsonArg.getJSONObject("data") == null) {
                    Log.e("RensaRixSdk", "yeepay sign callback data empty!");
                    return;
                }

                JSONObject jsonData = jsonArg.getJSONObject("data");
                if (!jsonData.has("pay_url") || jsonData.getString("pay_url") == null) {
                    Log.e("RensaRixSdk", "yeepay sign callback data pay_url empty!");
                    return;
                }

                WebViewFragment.s_loadUrl = jsonData.getString("pay_url");

                if (RensaRixManager.isSdkDebug()) {
                    Log.i("RensaRixSdk", "yeepay pay_url:" + WebViewFragment.s_loadUrl);
                }

                getActivity().startActivity(new Intent(getActivity().getBaseContext(), RensaRixPayActivity.class));
            } else {
                Toast.makeText(getActivity(), "获取签名失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "获取签名失败 " + resultStr, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        // Clears the dialog opened on submit whenever the fragment becomes visible again, such as
        // on return from the payment activity or an external payment app, unless a sign request
        // (such as the single type's auto-submit) is still waiting for its reply.
        if (m_httpCallback == null) {
            clearWaitDialog();
        }

        super.onStart();
    }
}

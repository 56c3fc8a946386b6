/*
 * Hosts a WebViewFragment under tag "flag" in its own layout container after pointing ResId at
 * this package; when recreated, it returns early so the restored fragment is not added twice.
 */
package com.rensarix.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.fragment.WebViewFragment;

public class RensaRixPayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResId.init(getPackageName());
        setContentView(ResId.getResId("layout", "rensarix_pay_activity"));
        // 重建时（如旋转）页面已由系统恢复
        if (savedInstanceState != null) {
            return;
        }
        getFragmentManager().beginTransaction().add(ResId.getResId("id", "rensarix_pay_activity"), new WebViewFragment(), "flag").commit();
    }
}

/*
 * Runs blocking HTTP GET requests on the looper it is built with. It takes the request type from
 * msg.what, the URL from the "url" bundle entry and the HttpCallback from msg.obj, then posts the
 * outcome to the main thread through YYUtil.runMainThread. A static set of pending callbacks,
 * guarded by a lock, lets disconnect cancel a request: the result is delivered only if the
 * callback is still in the set when the main-thread task runs.
 */
package com.rensarix.sdk.Util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rensarix.sdk.Util.YYUtil.HttpCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

public class YYHttpHandler extends Handler {
    private static ReentrantLock s_lock = new ReentrantLock();
    private static HashSet<HttpCallback> s_requestSet = new HashSet<HttpCallback>();

    YYHttpHandler(Looper main) {
        super(main);
    }

    /**
     * Removing a callback that is not pending does nothing, and a later httpGet with the same
     * callback adds it again.
     */
    public static void disconnect(final HttpCallback callback) {
        s_lock.lock();
        s_requestSet.remove(callback);
        s_lock.unlock();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Bundle bundle = msg.getData();
        // A message without a "url" entry passes null, so new URL throws and the callback receives
        // -1 with an empty string.
        httpGet(msg.what, bundle.getString("url"), (HttpCallback)msg.obj);
    }

    public void httpGet(final int requestType, String strUrl, final HttpCallback callback) {
        s_lock.lock();
        // The callback is registered before the network call so that a disconnect during the
        // request can cancel delivery.
        s_requestSet.add(callback);
        s_lock.unlock();

        String resultStr = "";
        // resultCode stays -1 for non-200 replies and for exceptions; only HTTP 200 sets 0. A 404
        // gives -1 with the error-code text for 404, and an exception gives -1 with empty text.
        int resultCode = -1;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                resultCode = 0;
                BufferedReader buff = new BufferedReader(in);
                String line;
                resultStr = "";
                // Lines are joined without their line breaks, so a body "a\nb" arrives as "ab".
                while ((line = buff.readLine()) != null) {
                    resultStr += line;
                }
            } else {
                Log.e("RensaRixSdk", "request net error 错误码：" + responseCode);
                resultStr = "错误码：" + responseCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("RensaRixSdk", "request connect fail " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        final int finalResultCode = resultCode;
        final String finalResultStr = resultStr;
        // deliver the result only if the request was not cancelled via disconnect()
        YYUtil.runMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    s_lock.lock();
                    // The check and removal happen under the lock so that a concurrent disconnect
                    // cannot slip between them; the lock is released before the callback runs, so
                    // it is not held during the caller's code.
                    if (s_requestSet.contains(callback)) {
                        s_requestSet.remove(callback);
                        s_lock.unlock();
                        callback.httpCallback(requestType, finalResultCode, finalResultStr);
                    } else {
                        s_lock.unlock();
                    }
                }
            }
        });
    }
}

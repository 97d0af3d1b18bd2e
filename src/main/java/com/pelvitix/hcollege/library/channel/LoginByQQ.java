/*
 * Runs a QQ sign-in through the Tencent SDK and reports each outcome to an OnLoginListener as
 * channel 2. LoginQQ stores the listener and gives the SDK a BaseUiListener. Its callbacks turn
 * errors, cancel and empty responses into failure calls, and pass a usable response to
 * initOpenidAndToken, which saves the token and openid on the shared Tencent instance.
 */
package com.pelvitix.hcollege.library.channel;

import android.app.Activity;
import android.text.TextUtils;

import com.pelvitix.hcollege.library.interfaces.OnLoginListener;
import com.pelvitix.hcollege.library.util.ManifestUtil;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class LoginByQQ {

    private final Activity activity;
    protected Tencent mTencent;
    public BaseUiListener baseUiListener;

    private OnLoginListener onLoginListener;

    public LoginByQQ(Activity activity) {
        this.activity = activity;
        // Built once per object from the app id that ManifestUtil reads, with a provider authority
        // made of the package name plus .fileprovider.
        mTencent = Tencent.createInstance(ManifestUtil.getTencentQQAppId(activity.getApplicationContext()), activity.getApplicationContext(), activity.getPackageName() + ".fileprovider");
    }

    /**
     * QQ登录
     */
    public void LoginQQ(OnLoginListener onLoginListener) {
        this.onLoginListener = onLoginListener;
        // Each call replaces the previous listener; the override sends the filtered response on to
        // initOpenidAndToken.
        baseUiListener = new BaseUiListener() {
            @Override
            protected void doComplete(JSONObject values) {
                initOpenidAndToken(values);
            }

        };
        mTencent.login(activity, "all", baseUiListener);
    }


    //qq登录成功后保存 token 和 openid，并回调登录结果
    public void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            // Success (status 1) is reported only when all three values are non-empty; a missing
            // key throws, the exception is caught, and nothing is reported.
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
                onLoginListener.onLogin(2, 1, jsonObject.toString());
            }
        } catch (Exception e) {
        }
    }

    private class BaseUiListener extends DefaultUiListener {
        @Override
        public void onCancel() {
            onLoginListener.onLogin(2, 3, "取消操作");
        }

        @Override
        public void onComplete(Object response) {
            if (null == response) {
                onLoginListener.onLogin(2, 2, "登录失败");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            // An empty JSON object also counts as failure (status 2) and never reaches doComplete.
            if (null != jsonResponse && jsonResponse.length() == 0) {
                onLoginListener.onLogin(2, 2, "登录失败");
                return;
            }
            doComplete((JSONObject) response);
        }

        protected void doComplete(JSONObject values) {
        }

        @Override
        public void onError(UiError e) {
            onLoginListener.onLogin(2, 2, e.errorMessage);
        }
    }

}

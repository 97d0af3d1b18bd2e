/*
 * Signs the user in with Weibo and then fetches the user's profile, reporting each outcome to an
 * OnLoginListener as channel 3. The constructor registers the app with the Weibo SDK, so
 * loginWeibo can start client authorization at once. When authorization succeeds, the token and
 * uid build a users/show.json query that OkHttp sends asynchronously. The profile JSON, an HTTP or
 * network failure, or the SDK's error or cancel then becomes one listener call with status 1, 2 or
 * 3.
 */
package com.pelvitix.hcollege.library.channel;

import android.app.Activity;
import android.content.Context;

import com.pelvitix.hcollege.library.interfaces.OnLoginListener;
import com.pelvitix.hcollege.library.util.ManifestUtil;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginByWeibo {

    Context context;
    Activity activity;

    private IWBAPI iwbapi;
    private WbShareCallback wbShareCallback;

    private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    private static final String SCOPE = "";

    public LoginByWeibo(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        initSDK();
    }

    private void initSDK() {
        // AuthInfo combines the app key read by ManifestUtil with the fixed redirect URL and
        // SCOPE, and is registered on the API object that loginWeibo later uses.
        AuthInfo authInfo = new AuthInfo(context, ManifestUtil.getSinaWeiboKey(context.getApplicationContext()), REDIRECT_URL, SCOPE);
        iwbapi = WBAPIFactory.createWBAPI(context);
        iwbapi.registerApp(context, authInfo);
    }

    public void loginWeibo(OnLoginListener onLoginListener) {
        iwbapi.authorizeClient(activity, new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken oauth2AccessToken) {
                Map<String, String> params = new HashMap<>();
                params.put("access_token", oauth2AccessToken.getAccessToken());
                params.put("uid", oauth2AccessToken.getUid());
                Set<Map.Entry<String, String>> entrySet = params.entrySet();
                StringBuilder builder = new StringBuilder();
                int index = 0;
                // HashMap order is not fixed, so whichever entry comes first gets the base URL and
                // '?' and the other gets '&'. For token abc and uid 42 this gives
                // users/show.json?access_token=abc&uid=42, or the same pair swapped.
                for (Map.Entry<String, String> entry : entrySet) {
                    if (index == 0) {
                        builder.append("https://api.weibo.com/2/users/show.json");
                        builder.append("?");
                        builder.append(entry.getKey());
                        builder.append("=");
                        builder.append(entry.getValue());
                        ++index;
                    } else {
                        builder.append("&");
                        builder.append(entry.getKey());
                        builder.append("=");
                        builder.append(entry.getValue());
                    }
                }
                // A new client is built per login; enqueue returns at once, and the callbacks
                // below run on an OkHttp background thread, so the listener must not update views
                // directly.
                OkHttpClient preClient = new OkHttpClient();
                Request preRequest = new Request.Builder().url(builder.toString()).build();
                Call call = preClient.newCall(preRequest);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure with no HTTP response reports status 2, with the
                        // exception message appended.
                        onLoginListener.onLogin(3, 2, "登录失败，信息请求失败 " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A successful HTTP status reaches the listener with the raw profile JSON as
                        // msg; any other status closes the response and reports a failure.
                        if (response.isSuccessful()) {
                            String s = response.body().string();
                            if (s != null) {
                                onLoginListener.onLogin(3, 1, s);
                            }
                        } else {
                            response.close();
                            onLoginListener.onLogin(3, 2, "登录失败，信息请求失败 " + response.code());
                        }
                    }
                });
            }

            @Override
            public void onError(UiError uiError) {
                // An authorization error from the SDK reports status 2 with its message, and no
                // profile request is sent.
                onLoginListener.onLogin(3, 2, uiError.errorMessage);
            }

            @Override
            public void onCancel() {
                onLoginListener.onLogin(3, 3, "cancel");
            }
        });
    }
}

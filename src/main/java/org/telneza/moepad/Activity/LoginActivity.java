/*
 * Logs a user in with two posts to the same login endpoint. A tap sends the account name,
 * TokenCallback reads a session id and token from the reply and posts again with password and
 * token, and LoginCallback then records the user in AccountManager or shows a message for the
 * returned result code. loggingIn and progressDialog are shared across the three steps: the flag
 * blocks new taps while a login runs, and each ending path clears it and dismisses the dialog.
 * loginParams is reused, so the second post still carries lgname.
 */
package org.telneza.moepad.Activity;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.telneza.moegirlview.R;
import org.telneza.moepad.BaseActivity;
import org.telneza.moepad.account.AccountManager;
import org.telneza.moepad.network.ApiClient;

public class LoginActivity extends BaseActivity {

    @Bind(R.id.account_editText)
    EditText accountEditText;
    @Bind(R.id.password_editText)
    EditText passwordEditText;
    @Bind(R.id.login_button)
    Button loginButton;
    @Bind(R.id.imageView)
    ImageView imageView;

    /**
     * Kept from the token reply so LoginCallback can hand the same session to AccountManager.
     */
    private String sessionId;
    private boolean loggingIn = false;
    private ProgressDialog progressDialog;
    RequestParams loginParams;

    @OnClick(R.id.login_button)
    void loginButtonClick() {
        // An account or password that is empty or only whitespace makes the tap a silent no-op.
        if (!loggingIn
                && accountEditText.getText().toString().trim().length() != 0
                && passwordEditText.getText().toString().trim().length() != 0) {
            loggingIn = true;
            // Stored so whichever callback ends the login can dismiss it.
            progressDialog = ProgressDialog.show(this, "", "登录中", true);
            progressDialog.show();
            loginParams = new RequestParams();
            // The account is trimmed here, but the password added later is not, so surrounding
            // spaces stay part of the password.
            loginParams.put("lgname", accountEditText.getText().toString().trim());

            // First request only fetches the login token
            ApiClient.post("api.php?action=login&format=json", loginParams, new TokenCallback());
        }
    }

    /**
     * Expects a body like {"login":{"sessionid":...,"token":...}}; a missing key throws
     * JSONException and ends the login with a parse message.
     */
    class TokenCallback extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                JSONObject jsonObject = new JSONObject(new String(responseBody));
                jsonObject = jsonObject.getJSONObject("login");
                sessionId = jsonObject.getString("sessionid");
                String token = jsonObject.getString("token");

                // Added to the same params object, so the second post sends lgname, lgpassword and
                // lgtoken together.
                loginParams.put("lgpassword", passwordEditText.getText().toString());
                loginParams.put("lgtoken", token);

                // Stored on ApiClient before the second post is made; the sessionId field keeps
                // the same value for LoginCallback.
                ApiClient.setSessionId(sessionId);
                ApiClient.post("api.php?action=login&format=json", loginParams, new LoginCallback());
            } catch (JSONException e) {
                e.printStackTrace();
                // Every failure path must clear the flag and dismiss the dialog, or further taps are
                // ignored for good.
                loggingIn = false;
                progressDialog.dismiss();
                Toast.makeText(LoginActivity.this, "解析Token失败", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Reached on a network error or a non-2xx status, before any JSON is read.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            loggingIn = false;
            progressDialog.dismiss();
            Toast.makeText(LoginActivity.this, "获取Token失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            super.onCancel();
        }
    }

    /**
     * Reads login.result from the second reply; "success" also needs lguserid and lgusername to be
     * present.
     */
    class LoginCallback extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                JSONObject object = new JSONObject(new String(responseBody));
                JSONObject login = object.getJSONObject("login");
                String result = object.getJSONObject("login").getString("result");
                // On success no message is shown; the id and name from the reply are stored with
                // the session id saved in the token step.
                if (result.equals("success")) {
                    AccountManager.getInstance().login(
                            login.getInt("lguserid"),
                            login.getString("lgusername"),
                            sessionId);
                } else {
                    String error;
                    // Known codes get their own message; any other code gets the generic one and
                    // is logged under the tag "login error".
                    switch (result) {
                        case "WrongPass":
                            error = "密码错误";
                            break;
                        case "Illegal":
                            error = "用户名错误";
                            break;
                        case "NotExists":
                            error = "用户不存在";
                            break;
                        default:
                            error = "未知错误";
                            Log.e("login error", result);
                    }
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(LoginActivity.this, "获取登录信息失败", Toast.LENGTH_SHORT).show();
            }
            // Runs after success, any result code and a parse failure alike, so the next tap can
            // start a new login.
            loggingIn = false;
            progressDialog.dismiss();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            loggingIn = false;
            progressDialog.dismiss();
            Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must follow setContentView, because the bound ids are looked up in that layout.
        ButterKnife.bind(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar set just above, which is where the up arrow is
        // enabled.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The image swaps to the eye-mask drawable while the password field has focus and back to
        // the eye drawable when focus leaves.
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.mg_eyemask));
                } else {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.mg_eye));
                }
            }
        });
    }
}

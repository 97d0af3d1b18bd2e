/*
 * Signs in through LoginActivity's form against the local ApiServer and checks the stored account,
 * the error toasts and the password-eye image.
 */
package org.telneza.moepad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telneza.moegirlview.R;
import org.telneza.moepad.Activity.LoginActivity;
import org.telneza.moepad.account.AccountManager;

/** Job 12: LoginActivity, started by the host directly, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    LoginActivity login;

    private void start() {
        // With no running MainActivity, ApiClient builds its URLs from the static serverUrl that
        // AppTestBase set.
        MainActivity.instance = null;
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private EditText edit(int id) {
        return (EditText) login.findViewById(id);
    }

    private void submit(String user, String password) {
        edit(R.id.account_editText).setText(user);
        edit(R.id.password_editText).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    private void expectToast(String user, String password, String toast) {
        submit(user, password);
        // Answers arrive asynchronously, so this waits on the latest toast. Consecutive expected
        // toasts differ; otherwise a stale toast would pass at once.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Alice signs in: the account is kept with the server's id and name and the token step's session. */
    @Test
    public void signIn() throws Exception {
        start();
        submit("Alice", "alice-pass");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        // All three keys are written in one apply(), so once the session key shows, the id and
        // name are there too.
        waitFor(() -> prefs.contains("account_session_id"));
        assertEquals(1, prefs.getInt("account_user_id", 0));
        assertEquals("Alice", prefs.getString("account_user_name", null));
        String session = prefs.getString("account_session_id", null);
        // Reads the server's private tokens map by reflection to prove the stored session is one
        // the server issued.
        Field tokens = server.getClass().getDeclaredField("tokens");
        tokens.setAccessible(true);
        assertTrue(((Map<?, ?>) tokens.get(server)).containsKey(session));
        // The shared AccountManager must hold the same values that were written to the
        // preferences.
        AccountManager account = AccountManager.getInstance();
        assertEquals(1, account.userId);
        assertEquals("Alice", account.userName);
        assertEquals(session, account.sessionId);
    }

    /** Blank fields send nothing; wrong password, unknown user and illegal name each get their toast. */
    @Test
    public void rejects() {
        start();
        // Whitespace-only fields count as blank.
        submit(" ", "alice-pass");
        submit("Alice", "  ");
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog appeared, which the test takes to mean no request was sent.
        assertNull(ShadowDialog.getLatestDialog());
        expectToast("Alice", "wrong", "密码错误");
        expectToast("Bob", "x", "用户不存在");
        expectToast("a|b", "x", "用户名错误");
    }

    /** The eye image is masked while the password field has focus. */
    @Test
    public void eyeFollowsPasswordFocus() {
        start();
        ImageView eye = (ImageView) login.findViewById(R.id.imageView);
        edit(R.id.password_editText).requestFocus();
        // getCreatedFromResId tells which drawable resource the eye image was set from.
        assertEquals(R.drawable.mg_eyemask, shadowOf(eye.getDrawable()).getCreatedFromResId());
        edit(R.id.account_editText).requestFocus();
        assertEquals(R.drawable.mg_eye, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }
}

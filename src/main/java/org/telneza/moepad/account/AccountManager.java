/*
 * Keeps the signed-in user in one lazily created shared instance and writes the same three values
 * to the default preferences whenever login is called.
 */
package org.telneza.moepad.account;

import android.preference.PreferenceManager;

import org.telneza.moepad.BaseActivity;

/** The signed-in account, also kept in the default preferences. */
public class AccountManager {
    private static AccountManager instance;

    public int userId;
    public String userName;
    public String sessionId;

    public static AccountManager getInstance() {
        if (instance == null) instance = new AccountManager();
        return instance;
    }

    public void login(int userId, String userName, String sessionId) {
        this.userId = userId;
        this.userName = userName;
        this.sessionId = sessionId;
        // The fields change before the write. apply() updates the preferences in memory at once
        // and saves them to disk later. This line needs BaseActivity.applicationContext, which is
        // set once any BaseActivity has been created.
        PreferenceManager.getDefaultSharedPreferences(BaseActivity.applicationContext).edit()
                .putInt("account_user_id", userId)
                .putString("account_user_name", userName)
                .putString("account_session_id", sessionId)
                .apply();
    }
}

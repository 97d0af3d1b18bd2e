/*
 * Exposes methods to page JavaScript through the WebView bridge. The navigation methods cast the
 * stored context to MainActivity, so it must be one. They post their work with runOnUiThread
 * because bridge calls do not arrive on the UI thread. The remaining methods return fixed numbers
 * or a mode string read from the default preferences.
 */
package org.telneza.moepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {
    /**
     * Used both as a Toast context and, by the navigation methods, as the MainActivity to drive.
     */
    Context mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void backPage() {
        ((MainActivity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) mContext).onBackPressed();
            }
        });
    }

    @JavascriptInterface
    public void searchAction() {
        final MainActivity activity = (MainActivity)mContext;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.openWikiList();
            }
        });
    }

    @JavascriptInterface
    public void retryPage() {
        ((MainActivity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) mContext).openPage(((MainActivity) mContext).failedTitle);
            }
        });
    }

    @JavascriptInterface
    public int getPaddingTop() {
        // Returns 0 below KitKat and 24 from KitKat onward, for the page to apply as top padding.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 0 : 24;
    }

    @JavascriptInterface
    public int getAppVersion() {
        return 45;
    }

    @JavascriptInterface
    public String getDisplayMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Reads the same default preferences store that SplashActivity uses. When night_mode is
        // unset, the result is "normal".
        if (prefs.getBoolean("night_mode", false)) {
            return "night-mode";
        }
        else {
            return "normal";
        }
    }
}

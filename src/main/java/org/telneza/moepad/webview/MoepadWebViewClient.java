/*
 * Splits each followed URL at its first '#' and compares the part before it with the shown page
 * and the wiki prefix. Returning false lets the WebView load the link itself; returning true means
 * this class handled it, by starting an outside app or by opening the page in MainActivity.
 */
package org.telneza.moepad.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.telneza.moepad.MainActivity;

/** Wiki links open in the app, other links outside it, anchors of the shown page stay in it. */
public class MoepadWebViewClient extends WebViewClient {
    private static final String WIKI_URL = "http://zh.telneza.org/";

    private MainActivity activity;

    public MoepadWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        int hash = url.indexOf('#');
        String page = hash < 0 ? url : url.substring(0, hash);
        // An anchor on the shown page is left to the WebView to scroll to, for example base + "#x"
        // where base equals view.getUrl().
        if (hash >= 0 && (page.equals("") || page.equals(view.getUrl()))) return false;

        if (!page.startsWith(WIKI_URL)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        try {
            String title = URLDecoder.decode(page.substring(WIKI_URL.length()), "utf-8");
            // An anchor on a page that is already open under this title also stays in the WebView.
            if (hash >= 0 && title.equals(activity.currentTitle)) return false;
            activity.openPage(title, true);
        } catch (UnsupportedEncodingException e) {
            // A decode failure is only logged. True is still returned, so nothing loads.
            e.printStackTrace();
        }
        return true;
    }
}

/*
 * Moves MainActivity between pages through VIEW intents, WebView links, drawer entries, Back and
 * the JavaScript bridge. Each step waits on currentTitle until the page served by the local server
 * has loaded.
 */
package org.telneza.moepad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.telneza.moegirlview.R;
import org.telneza.moepad.database.PageCache;

/** Jobs 4 and 13: drawer entries, sections, VIEW intents, links, Back, and the JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class NavigateTest extends AppTestBase {

    private static void at(MainActivity main, String title) {
        waitFor(() -> main.currentTitle.equals(title));
    }

    private static String lastBase(MainActivity main) {
        // The base URL of the last loadDataWithBaseURL call, which the WebView client compares
        // anchor links against.
        return shadowOf(main.webView).getLastLoadDataWithBaseURL().baseUrl;
    }

    private static void view(MainActivity main, String path) {
        // Delivers the intent as a running activity receives it. The awaited title is the path
        // after its first slash; for example, view/镜音铃 waits for 镜音铃.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("moepad://" + path)));
        at(main, path.substring(path.indexOf('/') + 1));
    }

    private static void back(MainActivity main, String title) {
        main.onBackPressed();
        at(main, title);
    }

    /** view_from_inside and wiki links enter the history, view does not; Back closes a drawer first and leaves at Mainpage. */
    @Test
    public void intentsLinksAndBack() {
        MainActivity main = startMain(new Intent());
        WebView wv = main.webView;
        WebViewClient client = shadowOf(wv).getWebViewClient();
        view(main, "view_from_inside/初音未来");
        // An anchor on the shown page stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(wv, lastBase(main) + "#歌曲"));
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://example.org/a"));
        Intent ext = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, ext.getAction());
        assertEquals("https://example.org/a", ext.getDataString());
        // A percent-encoded wiki link opens in the app and joins the history, so Back returns to
        // the page before it.
        assertTrue(client.shouldOverrideUrlLoading(wv, "http://zh.telneza.org/%E9%95%9C%E9%9F%B3%E9%93%83"));
        at(main, "镜音铃");
        back(main, "初音未来");
        view(main, "view_from_inside/镜音铃");
        back(main, "初音未来");
        // A plain view link does not join the history: Back from it skips 初音未来 and reaches
        // Mainpage.
        view(main, "view/镜音铃");
        back(main, "Mainpage");
        // Opened without animation, so the state checks need no looper run.
        main.drawerLayout.openDrawer(Gravity.LEFT, false);
        assertTrue(main.drawerLayout.isDrawerOpen(Gravity.LEFT));
        // The first Back only closes the drawer; with the drawer closed, Back at Mainpage finishes
        // the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.drawerLayout.closeDrawer(Gravity.LEFT, false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** A cold start from a view link opens the linked page while Mainpage is not cached. */
    @Test
    public void coldStartFromLink() {
        MainActivity main = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("moepad://view/镜音铃")));
        at(main, "镜音铃");
    }

    /** A title entry opens its page into the history; Moepad:Random is fetched fresh each time; a section tap scrolls to its anchor. */
    @Test
    public void drawerEntriesAndSections() {
        MainActivity main = startMain(new Intent());
        ListView sections = (ListView) main.findViewById(R.id.content_section_list);
        // Tapping the first section runs scrollAnchor with that section's anchor through a
        // javascript: URL.
        sections.performItemClick(null, 0, 0);
        assertEquals("javascript:scrollAnchor('推荐条目');", shadowOf(main.webView).getLastLoadedUrl());
        main.openPage("初音未来");
        at(main, "初音未来");
        // Drawer entry 0 opens Mainpage as a new history entry, which Back then leaves.
        main.leftDrawerList.performItemClick(null, 0, 0);
        at(main, "Mainpage");
        back(main, "初音未来");
        // Entry 1 is clicked until a load's base URL names Moepad:Random. Each round waits for the
        // notice to hide, which marks the end of that load.
        while (!lastBase(main).endsWith("Moepad%3ARandom")) {
            main.leftDrawerList.performItemClick(null, 1, 1);
            waitFor(() -> main.NoticeTextView.getVisibility() == View.GONE);
        }
        assertTrue(Arrays.asList("Mainpage", "初音未来", "镜音铃").contains(main.currentTitle));
        // The random page was not saved to the cache: even newerThan 0 finds no row.
        assertNull(new PageCache(main).load("Moepad:Random", 0));
    }

    @Test
    public void jsBridge() throws Exception {
        MainActivity main = startMain(new Intent());
        WebAppInterface js = (WebAppInterface) shadowOf(main.webView).getJavascriptInterface("Moepad");
        js.showToast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertEquals(45, js.getAppVersion());
        assertEquals(24, js.getPaddingTop());
        assertEquals("normal", js.getDisplayMode());
        // The display mode follows night_mode at the time of the call.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("night_mode", true).commit();
        assertEquals("night-mode", js.getDisplayMode());
        js.searchAction();
        assertEquals(WikiListActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        String live = MainActivity.serverUrl;
        // Loads sent to a port where nothing listens fail and set failedTitle. serverUrl is
        // restored before retryPage so that the retry succeeds.
        pointAtClosedPort();
        main.openPage("初音未来");
        waitFor(() -> main.failedTitle.equals("初音未来"));
        MainActivity.serverUrl = live;
        js.retryPage();
        at(main, "初音未来");
        js.backPage();
        at(main, "Mainpage");
    }
}

/*
 * Drives MainActivity's options menu, update check, splash-info fetch and image context menu, then
 * checks the results through Robolectric shadows: loaded WebView data, started intents, toasts,
 * dialogs, download requests and the server's feedback log. Menu items are chosen with a
 * RoboMenuItem that carries only the id. asks() tells whether a check sends a request by swapping
 * the HTTP client's thread pool for one that is already shut down.
 */
package org.telneza.moepad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.telneza.moegirlview.R;
import org.telneza.moepad.database.PageCache;

/** Page menu, update check, splash info and image menu on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PageMenuTest extends AppTestBase {

    static String data(MainActivity m) {
        // The HTML handed to the WebView by the last loadDataWithBaseURL call.
        return shadowOf(m.webView).getLastLoadDataWithBaseURL().data;
    }

    static void menu(MainActivity m, int id) {
        m.onOptionsItemSelected(new RoboMenuItem(id));
    }

    static String started(MainActivity m) {
        // Consumes the next started intent and returns its target class name.
        return nextStarted(m).getComponent().getClassName();
    }

    /** Whether the check sends a request: the app's HTTP calls go to a dead pool, where any request throws. */
    static boolean asks(MainActivity m, Runnable check) {
        // The executor is shut down before use, so any task submitted to it is rejected.
        ExecutorService pool = m.httpClient.getThreadPool(), dead = Executors.newSingleThreadExecutor();
        dead.shutdown();
        m.httpClient.setThreadPool(dead);
        try {
            // This only detects a request submitted on the calling thread, and the exception must
            // reach this point uncaught.
            check.run();
            return false;
        } catch (RejectedExecutionException e) {
            return true;
        } finally {
            // Restores the real pool so that later requests in the test still run.
            m.httpClient.setThreadPool(pool);
        }
    }

    /** Refresh (with cache), share, find, night mode, report error, settings and search from the menu. */
    @Test
    public void pageMenu() throws Exception {
        MainActivity main = startMain(new Intent());
        ShadowWebView web = shadowOf(main.webView);
        PageCache cache = new PageCache(main);
        // Rewrites the cached Mainpage with the content "stale". load with newerThan 0 accepts any
        // saved row, and put returns the same object.
        cache.save("Mainpage", 0, cache.load("Mainpage", 0).put("content", "stale"));
        main.openPage("Mainpage");
        // Reopening the page serves it from the cache.
        assertEquals("stale", data(main));
        menu(main, R.id.action_refresh);
        // A plain refresh fetches the page anew without clearing the WebView cache.
        waitFor(() -> !data(main).equals("stale"));
        assertFalse(web.wasClearCacheCalled());
        menu(main, R.id.action_refresh_cache);
        // Refresh with cache clears the WebView cache including disk files and shows the notice
        // until the reload ends.
        assertTrue(web.didClearCacheIncludeDiskFiles());
        assertEquals(View.VISIBLE, main.NoticeTextView.getVisibility());
        waitFor(() -> main.NoticeTextView.getVisibility() == View.GONE);

        main.openPage("初音未来");
        waitFor(() -> main.currentTitle.equals("初音未来"));
        menu(main, R.id.action_share);
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text holds the wiki URL with the title form-encoded by URLEncoder.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://zh.telneza.org/" + URLEncoder.encode("初音未来", "utf-8")));

        // The first toggle turns night mode on and the second turns it off. The inverted default
        // makes a missing key fail, and each toggle reloads the page's mode.
        for (boolean on : new boolean[] {true, false}) {
            menu(main, R.id.action_night_mode);
            assertEquals(on, MainActivity.sharedPrefs.getBoolean("night_mode", !on));
            assertEquals("javascript:refreshMode();", web.getLastLoadedUrl());
        }

        menu(main, R.id.action_feedback_page_error);
        assertEquals("词条 初音未来 已反馈(ﾉ>ω<)ﾉ", ShadowToast.getTextOfLatestToast());
        // The server logs feedback as tab-separated fields, and the title is one of them.
        waitFor(() -> server.feedback().toString().contains("\t初音未来\t"));
        main.openPage("无此词条");
        waitFor(() -> main.failedTitle.equals("无此词条"));
        menu(main, R.id.action_feedback_page_error);
        // For a page that failed to load, the reported title carries the suffix !Failed.
        waitFor(() -> server.feedback().toString().contains("\t无此词条 !Failed\t"));

        String[] found = {null};
        // Swaps in a WebView that records the findAllAsync query instead of searching.
        main.webView = new WebView(main) {
            @Override
            public void findAllAsync(String find) {
                found[0] = find;
            }
        };
        menu(main, R.id.action_search);
        assertEquals("链接", found[0]);

        menu(main, R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), started(main));
        menu(main, R.id.menu_search_new);
        assertEquals(WikiListActivity.class.getName(), started(main));
    }

    /** On Wi-Fi the start asks /version when due; the dialog's download opens the URL; within three days nothing is asked. */
    @Test
    public void updateCheck() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set so that the start-up update check runs.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = startMain(new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("新版本: 2.2.2-46 (170320)", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The dialog's download button opens the server's APK URL through a VIEW intent.
        assertEquals(MainActivity.serverUrl + "download/moepad.apk", view.getDataString());

        SharedPreferences last = main.getPreferences(0);
        // 259,000,000 ms is 200,000 ms short of three days (259,200,000 ms), so the due check must
        // not ask. checkUpdate(true, false) asks regardless.
        last.edit().putLong("LAST_CHECK_UPDATE_TIME", System.currentTimeMillis() - 259000000L).commit();
        assertFalse(asks(main, main::checkUpdateIfDue));
        assertTrue(asks(main, () -> main.checkUpdate(true, false)));
        // 259,300,000 ms is past three days, so the due check asks.
        last.edit().putLong("LAST_CHECK_UPDATE_TIME", System.currentTimeMillis() - 259300000L).commit();
        assertTrue(asks(main, main::checkUpdateIfDue));
    }

    /** info/splash stores URL and expiry and caches the image, which the next launch shows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void splashInfo() throws Exception {
        MainActivity main = startMain(new Intent());
        main.checkSplash(true);
        String url = MainActivity.serverUrl + "splash.png";
        // java.util.Base64's basic encoder adds no line breaks, giving the same name as Android's
        // NO_WRAP in LaunchTest.
        File file = new File(main.getCacheDir(), Base64.getEncoder().encodeToString(url.getBytes()) + ".png");
        long size = new File("stubs/api-data/splash.png").length();
        // The image is written asynchronously; a file as long as the source means the download has
        // finished.
        waitFor(() -> file.length() == size);
        assertEquals(url, MainActivity.sharedPrefs.getString("splash_url", ""));
        long expire = MainActivity.sharedPrefs.getLong("splash_expire", 0);
        // splash_expire is in seconds, hence the factor of 1000 against currentTimeMillis().
        assertTrue(expire * 1000 > System.currentTimeMillis());
        SharedPreferences last = main.getPreferences(0);
        // 86,000,000 ms is under a day (86,400,000 ms), so no check is made; 86,500,000 ms is over
        // it, so one is.
        last.edit().putLong("LAST_CHECK_SPLASH_TIME", System.currentTimeMillis() - 86000000L).commit();
        assertFalse(asks(main, main::checkSplashIfDue));
        last.edit().putLong("LAST_CHECK_SPLASH_TIME", System.currentTimeMillis() - 86500000L).commit();
        assertTrue(asks(main, main::checkSplashIfDue));
        last.edit().putLong("LAST_CHECK_SPLASH_TIME", System.currentTimeMillis()).commit();
        // A check made just now still asks again once the stored expiry, here 1 s after the epoch,
        // has passed.
        MainActivity.sharedPrefs.edit().putLong("splash_expire", 1).commit();
        assertTrue(asks(main, main::checkSplashIfDue));
        MainActivity.sharedPrefs.edit().putLong("splash_expire", expire).commit();
        // With the expiry restored, a new splash shows the cached image. NATIVE graphics decode
        // its real pixels, which gives a width of 16.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ImageView iv = (ImageView) splash.findViewById(R.id.imageView1);
        assertEquals(16, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
    }

    /** A long press on an image offers open in browser and download; a finished download shows its toast. */
    @Test
    public void imageMenu() {
        MainActivity main = startMain(new Intent());
        ShadowWebView web = shadowOf(main.webView);
        String img = MainActivity.serverUrl + "splash.png";
        // A link hit opens no menu; only an image hit does.
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, img));
        main.webView.showContextMenu();
        assertNull(ShadowDialog.getLatestDialog());
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, img));
        main.webView.showContextMenu();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Joins the item count and both labels into one string, so a failure shows them all.
        assertEquals("2 在浏览器中打开 下载图片", items.getCount() + " " + items.getItem(0) + " " + items.getItem(1));
        shadowOf(menu).clickOnItem(0);
        Intent view = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(img, view.getDataString());
        // The menu is shown again for the second choice.
        main.webView.showContextMenu();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(img, shadowOf(downloads.getRequest(0)).getUri().toString());
        assertEquals(main.getString(R.string.webview_menu_img_download_start), ShadowToast.getTextOfLatestToast());
        // The finish toast appears only after the download-complete broadcast, so the activity
        // listens for ACTION_DOWNLOAD_COMPLETE.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.webview_menu_img_download_finish), ShadowToast.getTextOfLatestToast());
    }
}

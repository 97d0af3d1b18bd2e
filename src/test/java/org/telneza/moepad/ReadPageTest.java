package org.telneza.moepad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telneza.moegirlview.R;
import org.telneza.moepad.database.PageCache;

/** Job 3: reading a page from the API server, the page cache, error pages and the R18 dialog. */
@RunWith(RobolectricTestRunner.class)
public class ReadPageTest extends AppTestBase {

    private static void open(MainActivity main, String title) {
        main.openPage(title);
        waitFor(() -> main.currentTitle.equals(title));
    }

    private static String lastBase(MainActivity main) {
        return shadowOf(main.webView).getLastLoadDataWithBaseURL().baseUrl;
    }

    @Test
    public void startShowsMainpage() {
        MainActivity main = startMain(new Intent());
        assertEquals("首页", main.getSupportActionBar().getTitle());
        ListView sections = (ListView) main.findViewById(R.id.content_section_list);
        assertEquals(3, sections.getCount());
        assertEquals("  - 虚拟歌手", sections.getItemAtPosition(1).toString());
        assertEquals("http://zh.telneza.org/Mainpage", lastBase(main));
        assertTrue(shadowOf(main.webView).getLastLoadDataWithBaseURL().data.contains("欢迎来到本百科"));
    }

    /** Without the server: fresh cache first on Wi-Fi, stale cache as fallback with a toast, any cache first on mobile, else error.html. */
    @Test
    public void cacheAndErrorPages() throws Exception {
        MainActivity main = startMain(new Intent());
        open(main, "初音未来");
        open(main, "镜音铃");
        String live = MainActivity.serverUrl;
        pointAtClosedPort();
        try {
            MainActivity.networkType = 1;
            main.openPage("初音未来");
            assertEquals("初音未来", main.currentTitle);
            new PageCache(main).getWritableDatabase().execSQL("UPDATE pages SET time = time - 1000");
            main.openPage("镜音铃");
            assertEquals("初音未来", main.currentTitle);
            waitFor(() -> main.currentTitle.equals("镜音铃"));
            assertEquals(main.getString(R.string.connect_error_hint), ShadowToast.getTextOfLatestToast());
            MainActivity.networkType = 0;
            main.openPage("初音未来");
            assertEquals("初音未来", main.currentTitle);
            main.openPage("无此页");
            waitFor(() -> main.failedTitle.equals("无此页"));
            assertEquals("file:///android_asset/error.html", shadowOf(main.webView).getLastLoadedUrl());
        } finally {
            MainActivity.serverUrl = live;
        }
        main.openPage("无此页");
        waitFor(() -> "file:///android_asset/miss_title.html".equals(shadowOf(main.webView).getLastLoadedUrl()));
    }

    @Test
    public void r18PageShowsDialogOnly() {
        MainActivity main = startMain(new Intent());
        main.openPage("深夜剧场");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.alert_dialog_r18), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Mainpage", main.currentTitle);
        assertEquals("http://zh.telneza.org/Mainpage", lastBase(main));
    }
}

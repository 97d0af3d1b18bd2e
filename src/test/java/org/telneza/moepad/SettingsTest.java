package org.telneza.moepad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telneza.moegirlview.R;
import org.telneza.moepad.database.PageCache;
import org.telneza.stub.ApiServer;

/** The drawer's easter egg and the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    static SettingsActivity settings(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    static PreferenceFragment fragment(SettingsActivity s) {
        return (PreferenceFragment) s.getFragmentManager().findFragmentById(R.id.container);
    }

    static Preference pref(SettingsActivity s, String key) {
        return fragment(s).findPreference(key);
    }

    static void click(SettingsActivity s, String key) {
        Preference p = pref(s, key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    static String about() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Toasts by tap count; the 60th tap opens Settings in bad mode, whose actions only answer with toasts. */
    @Test
    public void easterEgg() {
        MainActivity main = startMain(new Intent());
        StringBuilder seen = new StringBuilder();
        for (int i = 1; i <= 60; i++) {
            main.menuTelnezaView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (Arrays.asList(4, 5, 10, 15, 25, 40, 50).contains(i)) seen.append(toast()).append(' ');
        }
        assertEquals("null 噗 萌 萌娘百科~ 萌娘百科~万物皆可萌~~ 嗯 好寂寞... ", seen.toString());
        Intent bad = nextStarted(main);
        assertEquals("bad", bad.getType());
        assertEquals(SettingsActivity.class.getName(), bad.getComponent().getClassName());

        SettingsActivity s = settings(bad);
        click(s, "pref_about");
        assertEquals(s.getString(R.string.about_text_bad), about());
        click(s, "pref_clear_cache");
        assertEquals("不要！", toast());
        assertNotNull(new PageCache(main).load("Mainpage", 0));
        click(s, "pref_feedback");
        assertEquals("不许提意见！", toast());
        click(s, "pref_check_update");
        assertEquals("更新以后再说！", toast());
    }

    /** Settings: splash rule, about, clear cache, feedback, update, R18, developer mode, version, language. */
    @Test
    public void settings() throws Exception {
        MainActivity main = startMain(new Intent());
        MainActivity.instance = null;
        SettingsActivity cold = settings(new Intent());
        assertEquals(SplashActivity.class.getName(), nextStarted(cold).getComponent().getClassName());
        assertTrue(cold.isFinishing());
        MainActivity.instance = main;

        SettingsActivity s = settings(new Intent());
        click(s, "pref_about");
        assertEquals(s.getString(R.string.about_text), about());

        main.getPreferences(0).edit().putLong("LAST_CHECK_UPDATE_TIME", 1).putLong("LAST_CHECK_SPLASH_TIME", 1).commit();
        assertNotNull(new PageCache(main).load("Mainpage", 0));
        click(s, "pref_clear_cache");
        assertEquals("清理完成", toast());
        assertNull(new PageCache(main).load("Mainpage", 0));
        assertTrue(main.getPreferences(0).getAll().isEmpty());
        assertTrue(shadowOf(main.webView).didClearCacheIncludeDiskFiles());

        click(s, "pref_feedback");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = nextStarted(s);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        click(s, "pref_check_update");
        waitFor(() -> s.getString(R.string.has_update_hint).equals(toast()));
        assertEquals("新版本: 2.2.2-46 (170320)",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        Path data = Files.createTempDirectory("api");
        Files.write(data.resolve("version.properties"), "version_code=45\nversion=v\ndesc=d".getBytes());
        ApiServer same = ApiServer.start(0, data.toFile(), data.resolve("f.log").toFile());
        String url = MainActivity.serverUrl;
        MainActivity.serverUrl = "http://127.0.0.1:" + same.port() + "/";
        int dialogs = ShadowDialog.getShownDialogs().size();
        try {
            click(s, "pref_check_update");
            waitFor(() -> s.getString(R.string.no_update_hint).equals(toast()));
        } finally {
            MainActivity.serverUrl = url;
            same.stop();
        }
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        assertTrue(pref(s, "pref_allow_r18").isEnabled());

        assertNull(pref(s, "use_local_remote"));
        assertEquals(MainActivity.serverUrl, main.getServerUrl());
        pref(s, "pref_dev_mode").performClick(fragment(s).getPreferenceScreen());
        assertEquals(MainActivity.devServerUrl, main.getServerUrl());
        SettingsActivity dev = settings(new Intent());
        pref(dev, "use_local_remote").performClick(fragment(dev).getPreferenceScreen());
        assertEquals(MainActivity.localServerUrl, main.getServerUrl());
        pref(dev, "pref_dev_mode").performClick(fragment(dev).getPreferenceScreen());
        assertNull(pref(dev, "use_local_remote"));
        assertEquals(MainActivity.serverUrl, main.getServerUrl());

        assertEquals("当前版本：2.2.1-45 (170218)", fragment(s).getPreferenceScreen().getPreference(6).getSummary());
        assertEquals("[zh_CN, zh_TW, zh_HK]", Arrays.toString(((ListPreference) pref(s, "pref_lang")).getEntryValues()));
    }
}

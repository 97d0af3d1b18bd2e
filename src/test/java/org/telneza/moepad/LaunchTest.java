/*
 * Drives SplashActivity and SplashAdActivity through their lifecycles and checks that each ends by
 * starting MainActivity exactly once and then finishing. The language and splash-image cases seed
 * the default preferences and cache directory as the splash reads them. The ad cases set
 * SplashAdLoader's static fill and play the ad's events through the listener it captured.
 */
package org.telneza.moepad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import com.weltadex.cqadsdk.SplashAdLoader;
import org.telneza.moegirlview.R;
import org.telneza.moegirlview.ad.SplashAdActivity;
import splash.SplashAd;
import splash.SplashAdListener;

/** Jobs 1 and 2: the launcher's splash and the splash-ad screen hand over to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static ActivityController<SplashActivity> launch() {
        // Brings the splash only to the resumed state; delayed work it posts runs once the test
        // advances the main looper.
        return Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().start().resume();
    }

    private static void assertOpensMain(Activity a) {
        // The first started intent must target MainActivity and no second one may follow, so a
        // double hand-over fails the check.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    private static boolean showsCachedImage(Activity a) {
        // The test counts a BitmapDrawable in imageView1 as the cached splash image being shown.
        return ((ImageView) a.findViewById(R.id.imageView1)).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void splashShowsHintThenOpensMainAfterZoom() {
        ActivityController<SplashActivity> c = launch();
        SplashActivity splash = c.get();
        String hint = ((TextView) splash.findViewById(R.id.splash_hint_text_view)).getText().toString();
        // Any of the splash_hints strings passes.
        assertTrue(Arrays.asList(splash.getResources().getStringArray(R.array.splash_hints)).contains(hint));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertOpensMain(splash);
    }

    /** Device locale stored on first run, a saved zh_HK is Traditional; cached image only while not expired; a tap opens Main. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void languageSplashImageAndTap() throws Exception {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With no stored pref_lang, the first launch records the device locale, here en_US, yet
        // switches the default locale to Simplified Chinese.
        Locale.setDefault(Locale.US);
        launch();
        assertEquals("en_US", pref.getString("pref_lang", ""));
        assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault());

        String url = "http://127.0.0.1/splash.png";
        // The cached file is named by the URL in Base64 without line breaks plus .png, inside the
        // cache directory; this is the name the splash looks up.
        File img = new File(RuntimeEnvironment.getApplication().getCacheDir(),
                Base64.encodeToString(url.getBytes(), Base64.NO_WRAP) + ".png");
        Files.copy(new File("stubs/api-data/splash.png").toPath(), img.toPath());
        pref.edit().putString("pref_lang", "zh_HK").putString("splash_url", url)
                .putLong("splash_expire", System.currentTimeMillis() / 1000 + 60).commit();
        SplashActivity splash = launch().get();
        assertEquals(Locale.TRADITIONAL_CHINESE, Locale.getDefault());
        assertTrue(showsCachedImage(splash));
        splash.findViewById(R.id.imageView1).performClick();
        assertOpensMain(splash);

        // An expiry 60 s in the past makes the next launch skip the cached image.
        pref.edit().putLong("splash_expire", System.currentTimeMillis() / 1000 - 60).commit();
        assertFalse(showsCachedImage(launch().get()));
    }

    @Test
    public void splashAdWithoutAdOpensMainOnce() {
        SplashAdActivity ad = Robolectric.buildActivity(SplashAdActivity.class).setup().get();
        // With no fill set, running the queued main-looper work is enough for the screen to hand
        // over.
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensMain(ad);
    }

    /** A shown ad: a click whose extra info lacks extraJson is harmless; a timeout while in the background opens Main on return. */
    @Test
    public void splashAdEndedInBackgroundOpensMainOnReturn() {
        // The ad's extra info is an empty map, so the click below finds no extraJson entry.
        SplashAdLoader.fill = new SplashAd() {
            public void show(android.view.ViewGroup container) {}
            public String sdkName() { return "test"; }
            public Map<String, Object> getExtraInfo() { return new HashMap<>(); }
            public void destroy() {}
        };
        try {
            ActivityController<SplashAdActivity> c = Robolectric.buildActivity(SplashAdActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // The loader kept the listener that the activity registered, and the test calls it to
            // act as the ad.
            SplashAdListener ad = SplashAdLoader.lastListener;
            ad.onAdClicked();
            c.pause();
            ad.onTimeReached();
            // A time-out while the activity is paused must not start anything yet.
            assertNull(shadowOf(c.get()).getNextStartedActivity());
            c.resume();
            assertOpensMain(c.get());
        } finally {
            // Reset so that other tests see no ad.
            SplashAdLoader.fill = null;
        }
    }
}

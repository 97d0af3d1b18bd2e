/*
 * Runs one launch through SplashActivity into MainActivity against the local API server and prints
 * what the first screen shows, without asserting any of it.
 */
package org.telneza.moepad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telneza.moegirlview.R;

/** The start (README): the launcher opens SplashActivity, which hands over to MainActivity; prints Mainpage. */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        System.out.println("splash hint: " + ((TextView) splash.findViewById(R.id.splash_hint_text_view)).getText());
        // Advances the main looper's clock by 2100 ms; by then the splash has started
        // MainActivity, as LaunchTest asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Builds MainActivity from the intent the splash started, then waits until its first page
        // has loaded or failed.
        MainActivity main = startMain(nextStarted(splash));
        System.out.println("server: " + MainActivity.serverUrl);
        System.out.println("title: " + main.getSupportActionBar().getTitle());
        ListView sections = (ListView) main.findViewById(R.id.content_section_list);
        for (int i = 0; i < sections.getCount(); i++) System.out.println("section: " + sections.getItemAtPosition(i));
        TextView notice = (TextView) main.findViewById(R.id.main_notice_text);
        // A hidden notice prints as (hidden) rather than its text.
        System.out.println("notice: " + (notice.getVisibility() == android.view.View.VISIBLE ? notice.getText() : "(hidden)"));
    }
}

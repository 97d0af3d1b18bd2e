/*
 * Shows a splash screen and then passes control to MainActivity. onCreate makes the system bars
 * transparent on Lollipop and later, and resolves the saved language, storing the device locale on
 * first run. It then forces simplified or traditional Chinese into the application configuration,
 * shows a random hint, and loads a cached splash image if its URL is set and not expired. A
 * two-second zoom on the image, or a tap on it, calls startMainActivity, which starts
 * MainActivity, finishes this activity and applies a fade.
 */
package org.telneza.moepad;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.telneza.moegirlview.R;

public class SplashActivity extends Activity {

	/**
	 * overridePendingTransition is called right after startActivity and finish, where it replaces
	 * the default transition with the fade resources.
	 */
	private void startMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
		overridePendingTransition(R.xml.fade_in, R.xml.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow(); // in Activity's onCreate() for instance
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// The layout extends under the status and navigation bars. Both bars are then painted
			// transparent, so the splash image shows through them.
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(Color.TRANSPARENT);
			w.setNavigationBarColor(Color.TRANSPARENT);
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// 语言
		String lang = pref.getString("pref_lang", "");
		// On first run the device locale string, such as zh_TW, is saved. Later starts use the
		// saved value even if the system locale changes.
		if (lang.equals("")) {
			lang = Locale.getDefault().toString();
			pref.edit().putString("pref_lang", lang).apply();
		}
		Configuration config = getApplicationContext().getResources().getConfiguration();
		// Any value other than the Hong Kong or Taiwan tags falls to default, which shares the
		// zh_CN branch, so a stored en_US ends up as simplified Chinese. Setting Locale.setDefault
		// as well makes later Locale.getDefault() calls report the forced locale, including the
		// lang parameter that WikiListActivity sends.
		switch (lang) {
			default:
			case "zh_CN":
				config.locale = Locale.SIMPLIFIED_CHINESE;
				Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
				break;
			case "zh_HK":
			case "zh_TW":
				config.locale = Locale.TRADITIONAL_CHINESE;
				Locale.setDefault(Locale.TRADITIONAL_CHINESE);
				break;
		}
		getApplicationContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());

		setContentView(R.layout.activity_splash);
		TextView tv = findViewById(R.id.splash_hint_text_view);

		String[] hints = getResources().getStringArray(R.array.splash_hints);
		// nextInt(length) returns an index from 0 to length-1, so every hint can be picked. An
		// empty array would make nextInt throw.
		tv.setText(hints[(new Random()).nextInt(hints.length)]);

		final ImageView iv = findViewById(R.id.imageView1);
		String splashUrl = pref.getString("splash_url", "");
		long expire = pref.getLong("splash_expire", 0);
		// The expiry is stored in seconds and compared in milliseconds, hence the factor of 1000.
		// For example, expire 100 means valid until 100000 ms. Zero or a negative value means the
		// image never expires.
		if (!splashUrl.equals("") && (expire <= 0 || new Date().getTime() < expire * 1000)) {
			String ext = MimeTypeMap.getFileExtensionFromUrl(splashUrl);
			// The cache file name is the Base64 of the URL bytes plus the extension taken from the
			// URL. NO_WRAP keeps the encoding on a single line.
			String hash = Base64.encodeToString(splashUrl.getBytes(), Base64.NO_WRAP);
			File cached = new File(getCacheDir(), hash + "." + ext);
			if (cached.exists()) {
				iv.setImageURI(Uri.fromFile(cached));
			}
		}

		// Scales from 1 to 1.1 on both axes around the image's centre. fillAfter keeps the
		// enlarged frame until the activity changes.
		ScaleAnimation anim = new ScaleAnimation(1, 1.1f, 1, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(2000);
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				startMainActivity();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMainActivity();
			}
		});

		iv.startAnimation(anim);
	}

}

/*
 * Hosts the app's preference screen. onCreate sets the static badMode flag from the launching
 * intent's type, sets up the toolbar with an up arrow, publishes the activity through static
 * fields, and swaps in SettingsFragment. The fragment loads the preference XML and attaches click
 * handlers for about, cache clearing, feedback and update checks. Each of these handlers reads
 * badMode and activeContext, so the activity's onCreate has to run before any click. The dev-mode
 * checkbox adds or removes a second option in its category as it changes.
 */
package org.telneza.moepad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.telneza.moegirlview.R;
import org.telneza.moepad.UI.AlertDialogs;
import org.telneza.moepad.database.PageCache;

public class SettingsActivity extends BaseActivity {

	public static Context activeContext;
	public static SettingsActivity instance;
	/**
	 * Set on each onCreate from the intent type and read by every click handler in the fragment,
	 * so the most recent launch decides how all of them behave.
	 */
	public static boolean badMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only an intent type exactly equal to "bad" turns the mode on. A null type gives false
		// because equals is called on the literal.
		badMode = "bad".equals(getIntent().getType());

		setContentView(R.layout.activity_setting);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment's handlers reach the activity through these statics rather than
		// getActivity(), so they are assigned before the fragment transaction is committed.
		activeContext = this;
		instance = this;

		// Display the fragment as the main content.
		getFragmentManager().beginTransaction()
				.replace(R.id.container, new SettingsFragment())
				.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// The home id belongs to the toolbar's up arrow enabled above. It behaves like the back
		// key and is consumed, while any other item goes to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);

			findPreference("pref_about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The layout is inflated without a parent because it becomes the dialog's
					// content. The movement method makes links in the text clickable.
					View view = ((SettingsActivity)activeContext).getLayoutInflater().inflate(R.layout.about, null);
					TextView tv = view.findViewById(R.id.textView1);
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					// In restricted mode the layout's own text is replaced by a different string
					// resource. Otherwise the text is left as inflated.
					if (badMode) {
						tv.setText(R.string.about_text_bad);
					}

					AlertDialogs.newBuilder(activeContext)
							.setTitle("关于")
							.setView(view)
							.setPositiveButton("确定", null)
							.show();
					return true;
				}
			});

			findPreference("pref_clear_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (badMode) {
						Toast.makeText(activeContext, "不要！", Toast.LENGTH_SHORT).show();
					}
					else {
						// Clears three stores in order. First the page cache database, then the
						// WebView cache, where true also drops its disk files, then two stored
						// check times in MainActivity's private preferences. The success toast
						// appears only after all three steps.
						new PageCache(MainActivity.appContext).clearAll();
						((MainActivity) MainActivity.appContext).webView.clearCache(true);
						MainActivity.instance.getPreferences(Context.MODE_PRIVATE).edit()
							.remove("LAST_CHECK_UPDATE_TIME")
							.remove("LAST_CHECK_SPLASH_TIME")
							.apply();
						Toast.makeText(activeContext, "清理完成", Toast.LENGTH_SHORT).show();
					}
					return true;
				}
			});

			findPreference("pref_feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// ret stays false when the dialog is shown, so the click is reported as not
					// handled. Only the restricted-mode path returns true.
					boolean ret = false;
					if (badMode) {
						Toast.makeText(activeContext, "不许提意见！", Toast.LENGTH_SHORT).show();
						ret = true;
					}
					else {
						AlertDialogs.newBuilder(activeContext)
								.setTitle("反馈")
								.setMessage(R.string.pref_feedback_alert)
								.setNegativeButton(R.string.pref_cancel, null)
								.setPositiveButton(R.string.pref_feedback_alert_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// A send intent with the mail MIME type makes the chooser
										// offer email clients. The recipient and subject are
										// prefilled through extras.
										Intent intent = new Intent(Intent.ACTION_SEND);
										intent.setType("message/rfc822");
										intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
										intent.putExtra(Intent.EXTRA_SUBJECT, "萌百App反馈意见 (2.2.1-45 (170218))");
										try {
											startActivity(Intent.createChooser(intent, "请选择邮件客户端"));
										} catch (ActivityNotFoundException e) {
											Toast.makeText(activeContext, "发送失败，没有Email客户端", Toast.LENGTH_SHORT).show();
										}
									}
								})
								.show();
					}
					return ret;
				}
			});

			findPreference("pref_check_update").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (badMode) {
						Toast.makeText(activeContext, "更新以后再说！", Toast.LENGTH_SHORT).show();
					}
					else if (MainActivity.appContext != null) {
						((MainActivity) MainActivity.appContext).checkUpdate(activeContext, true, true);
					}
					return true;
				}
			});

			// 是否允许 R18
			if (Integer.valueOf(getResources().getString(R.string.global_allow_R18)) == 0) {
				findPreference("pref_allow_r18").setEnabled(false);
			}

			// The checkbox reference is kept even after it is removed from the category, so the
			// change listener can add the same object back later.
			final PreferenceCategory devCategory = (PreferenceCategory) findPreference("pref_dev_mode_category");
			final CheckBoxPreference localRemotePref = (CheckBoxPreference) devCategory.findPreference("use_local_remote");
			MainActivity.startSplash(activeContext);
			// Initial visibility follows the stored dev-mode flag. When no flag is stored yet, the
			// boolean resource supplies the default.
			if (!MainActivity.sharedPrefs.getBoolean("pref_dev_mode", getResources().getBoolean(R.bool.pref_default_test))) {
				devCategory.removePreference(localRemotePref);
			}
			findPreference("pref_dev_mode").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The category is changed at once, so the option appears or disappears without
					// reopening the screen. Returning true lets the new value be saved.
					if ((Boolean)newValue) {
						devCategory.addPreference(localRemotePref);
					}
					else {
						devCategory.removePreference(localRemotePref);
					}
					return true;
				}
			});
		}
	}
}

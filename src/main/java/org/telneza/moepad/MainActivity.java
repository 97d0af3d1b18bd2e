/*
 * Hosts the wiki reader: a WebView shows pages fetched as JSON from a remote server, a left drawer
 * holds fixed links and a right drawer lists the current page's sections. A page request goes from
 * openPage to loadPage. loadPage either shows a cached JSON copy through showPage, or sends an
 * HTTP request whose PageResponseHandler caches the result and then shows it, falling back to the
 * cache on failure. currentTitle, the history stack and the loading flag are shared by these paths
 * and by back navigation, reload and sharing. onCreate must run first, because it fills the static
 * context, the preferences and the network type that later calls read.
 */
package org.telneza.moepad;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.ShareActionProvider;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telneza.moegirlview.R;
import org.telneza.moepad.Activity.LoginActivity;
import org.telneza.moepad.UI.AlertDialogs;
import org.telneza.moepad.database.PageCache;
import org.telneza.moepad.webview.MoepadWebViewClient;

@SuppressWarnings({"StringEquality", "ResultOfMethodCallIgnored", "deprecation"})
public class MainActivity extends BaseActivity {

    // These static handles are filled in onCreate; startSplash treats any of them being null as a
    // sign that the activity state was lost.
    public static Context appContext;
    public static SharedPreferences sharedPrefs;
    public static MainActivity instance;

    // currentTitle is the canonical title from the last shown response, or empty after an error.
    // failedTitle keeps the last title that failed so reloadPage can retry it.
    public String currentTitle = "";
    public String currentDisplayTitle = "";
    public String failedTitle = "";



    public static void startSplash(Context context) {
        startSplash(context, false);
    }

    // Restarts at SplashActivity when forced or when any static handle is missing, then finishes
    // the caller. context must be an Activity because of the cast.
    public static void startSplash(Context context, boolean force) {
        if (force || appContext == null || sharedPrefs == null || instance == null) {
            Intent intent = new Intent(context, SplashActivity.class);
            Activity activity = (Activity) context;
            activity.startActivity(intent);
            activity.finish();
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    DrawerLayout drawerLayout;
    private RelativeLayout leftDrawer;
    ListView leftDrawerList;
    private ActionBarDrawerToggle drawerToggle;

    private ListView sectionList;
    private SectionAdapter sectionAdapter;
    private TextView sectionListTitle;

    private DrawerAdapter drawerAdapter;
    private SwipeRefreshLayout swipeRefresh;

    private String androidId;
    // True while a network page request is in flight; loadPage ignores new requests until the
    // response handler clears it.
    private boolean loading = false;
    // Scroll offset, in density-independent units, to restore once the next page finishes loading;
    // zero means none.
    private float scrollRestoreY = 0;
    // Back stack of pages left through internal navigation, each stored with its scroll offset.
    private Stack<HistoryEntry> history = new Stack<>();
    // Records the page being left. The top entry is popped and put back only if its title differs,
    // so leaving the same page again replaces its entry: with [A, B] on the stack, pushing B
    // leaves [A, B] holding B's new scroll. An empty title, which marks an error state, is never
    // recorded.
    private void pushHistory(String title, float scrollY) {
        if (title.equals("")) return;
        
        HistoryEntry lastEntry = popHistory();
        if (lastEntry != null && !lastEntry.title.equals(title)) history.push(lastEntry);
        history.push(new HistoryEntry(title, scrollY));
    }
    // Returns null instead of throwing when the stack is empty.
    private HistoryEntry popHistory() {
        return history.empty() ? null : history.pop();
    }
    class HistoryEntry {
        public String title;
        public float scrollY;

        public HistoryEntry(String title, float scrollY) {
            this.title = title;
            this.scrollY = scrollY;
        }
    }

    // Listener base with an empty body; the left drawer list subclasses it and overrides
    // onItemClick.
    class EmptyItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
    }

    @Bind(R.id.main_notice_text) TextView NoticeTextView;

    private long telnezaClickCount;
    private long lastTelnezaClickTime;
    private Toast easterEggToast;
    @OnClick(R.id.menu_telneza)
    void telnezaClick() {
        long currentTime = new Date().getTime();
        if (currentTime - lastTelnezaClickTime > 3000) {
            telnezaClickCount = 1;
        } else {
            telnezaClickCount++;
        }
        lastTelnezaClickTime = currentTime;
        
        // One toast is created lazily and reused, so each tap replaces its text instead of
        // stacking new toasts.
        if (easterEggToast == null) {
            easterEggToast = Toast.makeText(appContext, "test", Toast.LENGTH_SHORT);
        }
        if (telnezaClickCount >= 5) {
            
            if (telnezaClickCount >= 5) {
                easterEggToast.setText("噗");
            }
            if (telnezaClickCount >= 10) {
                easterEggToast.setText("萌");
            }
            if (telnezaClickCount >= 15) {
                easterEggToast.setText("萌娘百科~");
            }
            if (telnezaClickCount >= 25) {
                easterEggToast.setText("萌娘百科~万物皆可萌~~");
            }
            if (telnezaClickCount >= 40) {
                easterEggToast.setText("嗯");
            }
            if (telnezaClickCount >= 50) {
                easterEggToast.setText("好寂寞...");
            }
            if (telnezaClickCount >= 60) {
                Intent intent = new Intent(appContext, SettingsActivity.class);
                intent.setType("bad");
                startActivity(intent);
                telnezaClickCount = 5;
            }
            easterEggToast.show();
        }
    }
    @Bind(R.id.menu_telneza) ImageView menuTelnezaView;

    public WebView webView;
    // One client serves page, feedback, update, splash and image requests; onCreate configures it.
    AsyncHttpClient httpClient = new AsyncHttpClient();
    ShareActionProvider shareProvider;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);
        // Binding must come before any use of NoticeTextView or menuTelnezaView below.
        ButterKnife.bind(this);

        disablePermanentMenuKey();
        
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The static handles and the network type are set before any page is opened, since
        // loadPage, getServerUrl and the cache read them.
        appContext = this;
        instance = this;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        networkType = getNetworkType();
        
        // Identifies the device to the server through a request header; Build.SERIAL is used when
        // the secure id is missing or empty.
        androidId = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );
        if (androidId == null || androidId.equals("")) androidId = Build.SERIAL;
        
        swipeRefresh = findViewById(R.id.swipeContainer);
        swipeRefresh.setColorSchemeResources(R.color.moepad_green_dark);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() { reloadPage(); }
        });
        // Offsets the refresh spinner and the notice text so they sit below the visible action
        // bar.
        swipeRefresh.setProgressViewOffset(false,
                getResources().getDimensionPixelSize(R.dimen.swipe_progress_start_with_actionbar),
                getResources().getDimensionPixelSize(R.dimen.swipe_progress_end_with_actionbar));
        NoticeTextView.setPadding(0,
                getResources().getDimensionPixelSize(R.dimen.loading_text_padding_with_actionbar),
                0, 0);


        webView = findViewById(R.id.webView);
        final ActionBar actionBar = getSupportActionBar();
        ObservableWebView observableWebView = ((ObservableWebView) webView);
        assert observableWebView != null;
        // Hides the action bar when a gesture ends scrolling up and shows it on scrolling down.
        // The notice text's top padding moves with it so the text stays visible.
        observableWebView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) { }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                if (scrollState == ScrollState.UP) {
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                        NoticeTextView.setPadding(0, 0, 0, 0);
                    }
                } else if (scrollState == ScrollState.DOWN) {
                    if (!actionBar.isShowing()) {
                        actionBar.show();
                        NoticeTextView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.loading_text_padding_with_actionbar), 0, 0);
                    }
                }
            }

            @Override
            public void onDownMotionEvent() { }
        });


        // Up to 10 connections, a 15 s socket timeout, a 1 s connect timeout and 3 retries 500 ms
        // apart. The user agent is copied from the WebView, so webView must be found first.
        httpClient.setMaxConnections(10);
        httpClient.setTimeout(15000);
        httpClient.setConnectTimeout(1000);
        httpClient.setMaxRetriesAndTimeout(3, 500);
        httpClient.setUserAgent(webView.getSettings().getUserAgentString());
        httpClient.addHeader("Android-ID", androidId);
        httpClient.addHeader("Android-DEVICE", Build.MODEL);
        httpClient.addHeader("Android-VERSION", Build.VERSION.RELEASE);
        httpClient.addHeader("Android-SDK", String.valueOf(Build.VERSION.SDK_INT));


        // setup drawerLayout
        drawerLayout = findViewById(R.id.drawer_layout);

        leftDrawer = findViewById(R.id.left_drawer);
        leftDrawerList = findViewById(R.id.left_drawer_list);
        sectionList = findViewById(R.id.content_section_list);
        sectionListTitle = findViewById(R.id.section_list_title);

        // Fixed left-drawer entries. The type field decides how a tap is handled below; value is a
        // page title, a URL or an action name.
        ArrayList<DrawerItem> drawerItems = new ArrayList<>();
        drawerAdapter = new DrawerAdapter(this, R.layout.drawer_list_item, drawerItems);
        leftDrawerList.setAdapter(drawerAdapter);

        drawerAdapter.clear();
        drawerAdapter.add(new DrawerItem(getString(R.string.drawer_menu_mainpage), "title", "Mainpage"));
        drawerAdapter.add(new DrawerItem(getString(R.string.drawer_menu_random), "moepad_title", "Moepad:Random"));
        drawerAdapter.add(new DrawerItem("萌百娘", "title", "萌百娘"));
        drawerAdapter.add(new DrawerItem("＞ω＜ 更新姬", "title", "更新姬"));
        drawerAdapter.add(new DrawerItem("舰队Collection~", "title", "舰队Collection"));
        drawerAdapter.add(new DrawerItem("nico~nico~ni~", "title", "LoveLive!"));
        drawerAdapter.add(new DrawerItem("战舰少女", "title", "战舰少女"));
        drawerAdapter.add(new DrawerItem("α 开发计划", "moepad_title", "Moepad:Version"));

        leftDrawerList.setOnItemClickListener(new EmptyItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DrawerItem item = (DrawerItem)leftDrawerList.getItemAtPosition(position);
                
                // title opens a wiki page and records history. moepad_title also records history
                // but uses useCache 2, so it always fetches and never stores the result. url loads
                // straight into the WebView. action handles login and otherwise only closes the
                // drawers.
                switch (item.type) {
                    case "title":
                        openPage(item.value, true);
                        break;
                    case "moepad_title":
                        openPage(item.value, true, 0, 2);
                        break;
                    case "url":
                        webView.loadUrl(item.value);
                        break;
                    case "action":
                        switch (item.value) {
                            case "login":
                                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                drawerLayout.closeDrawers();
                                return;
                            default:
                                drawerLayout.closeDrawers();
                                return;
                        }
                    default:
                        break;
                }
                drawerLayout.closeDrawers();
            }
        });

        //noinspection ConstantConditions
        findViewById(R.id.menu_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                startActivity(new Intent(appContext, SettingsActivity.class));
            }
        });
        //noinspection ConstantConditions
        findViewById(R.id.menu_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Consumes clicks on the drawer background so they do not reach the content behind it.
        leftDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });

        // Tapping the section list heading scrolls the page back to its top.
        sectionListTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.scrollTo(0, 0);
                drawerLayout.closeDrawers();
            }
        });
        
        sectionAdapter = new SectionAdapter(this, R.layout.drawer_small_list_item, new ArrayList<SectionItem>());
        sectionList.setAdapter(sectionAdapter);
        sectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SectionItem item = (SectionItem)sectionList.getItemAtPosition(position);
                // Scrolling to a section is left to the page's own scrollAnchor script, so the
                // anchor must match an id in the loaded content.
                webView.loadUrl("javascript:scrollAnchor('" + item.anchor + "');");
                drawerLayout.closeDrawers();
            }
        });

        // Opening a drawer forces the action bar visible and shows a drawer-specific title: the
        // right drawer is the section list, the left the options. Closing a drawer restores the
        // page's display title.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);

                if (!actionBar.isShowing()) actionBar.show();

                if (view.getId() == R.id.right_drawer) {
                    MainActivity.this.getSupportActionBar().setTitle("目录");
                } else {
                    MainActivity.this.getSupportActionBar().setTitle("选项");
                }
                invalidateOptionsMenu();
            }
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                
                MainActivity.this.getSupportActionBar().setTitle(currentDisplayTitle);
                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Exposes WebAppInterface to page scripts under the name Moepad.
        webView.addJavascriptInterface(new WebAppInterface(this), "Moepad");
        setupWebView();
        webView.getSettings().setJavaScriptEnabled(true);
        
        @SuppressWarnings("ConstantConditions")
        int allowR18 = Integer.valueOf(getResources().getString(R.string.global_allow_R18));
        if (allowR18 == 0) sharedPrefs.edit().putBoolean("pref_allow_r18", false).apply();

        // The main page loads at start only when the activity was not launched to view a specific
        // page. useCache -1 reads the cache without the Wi-Fi freshness limit, because the lookup
        // timestamp stays 0.
        if (!Intent.ACTION_VIEW.equals(getIntent().getAction())) openPage("Mainpage", false, 0, -1);

        // check intent after everything
        onNewIntent(getIntent());
        // check update if due
        if (networkType > 0) {
            // Update and splash checks run only when networkType is above 0, that is Wi-Fi or
            // another non-mobile connection. Mobile data (0) and no network (-1) skip them.
            checkUpdateIfDue();
            checkSplashIfDue();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        // Syncs the drawer toggle icon with the drawer state once activity setup is complete.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        
        MenuItem menuItem = menu.findItem(R.id.action_share);

        // Keeps the share provider so updateShareIntent can refresh it whenever a new page is
        // shown; until this menu exists that method does nothing.
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);
        updateShareIntent();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        drawerLayout.isDrawerOpen(leftDrawer);

        return super.onPrepareOptionsMenu(menu);
    }
    
    @SuppressWarnings("StringEquality")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance, so the home button opens and closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) return true;
        
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(appContext, SettingsActivity.class));
                return true;
            case R.id.menu_search_new:
                startActivity(new Intent(appContext, WikiListActivity.class));
                return true;
            case R.id.action_refresh_cache:
                // Clears the WebView cache, then falls through to a normal reload.
                webView.clearCache(true);
            case R.id.action_refresh:
                reloadPage();
                return true;
            case R.id.action_share:
                try {
                    // The share text is built from the display title and a link path. The path is
                    // the canonical title with spaces replaced by underscores, then URL-encoded.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "萌娘百科 - " + currentDisplayTitle);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, currentDisplayTitle + " http://zh.telneza.org/"
                            + URLEncoder.encode(currentTitle.replace(' ', '_'), "utf-8") + " #萌娘百科#");
                    startActivity(Intent.createChooser(sendIntent, "分享 - " + getTitle()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.action_search:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Highlights every occurrence of a fixed string in the page: findAllAsync from
                    // API 16 on, findAll before that.
                    webView.findAllAsync("链接");
                } else {
                    webView.findAll("链接");
                }
                return true;
            case R.id.action_night_mode:
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Flips the stored night_mode flag and asks the page's refreshMode script to apply
                // its styling again.
                editor.putBoolean("night_mode", !sharedPrefs.getBoolean("night_mode", false)).apply();
                webView.loadUrl("javascript:refreshMode();");
                return super.onOptionsItemSelected(item);
            case R.id.action_feedback_page_error:
                final int width = getResources().getDisplayMetrics().widthPixels;
                final int height = getResources().getDisplayMetrics().heightPixels;
                final float density = getResources().getDisplayMetrics().density;

                final RequestParams params = new RequestParams();
                // Reports the current title, or the last failed title with a !Failed marker when
                // an error page is showing, together with the screen size and density. The
                // response is ignored, and the confirmation toast is shown at once.
                if (currentTitle != null && !currentTitle.equals("")) {
                    params.put("title", currentTitle);
                } else {
                    params.put("title", failedTitle + " !Failed");
                }
                params.put("screen_width", width);
                params.put("screen_height", height);
                params.put("screen_density", density);
                // The fixed app version code and name, also sent with every page request.
                params.put("v", 45);
                params.put("vn", "2.2.1-45 (170218)");
                httpClient.post(getServerUrl() + "feedback/title", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { }
                });
                Toast.makeText(appContext, "词条 " + currentTitle + " 已反馈(ﾉ>ω<)ﾉ", Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    // Rebuilds the share action's intent from the current titles. If URL encoding fails, the link
    // is sent without a page path.
    public void updateShareIntent() {
        if (shareProvider != null) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "萌娘百科 - " + currentDisplayTitle);
            try {
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentDisplayTitle + " http://zh.telneza.org/"
                        + URLEncoder.encode(currentTitle.replace(' ', '_'), "utf-8") + " #萌娘百科#");
            } catch (UnsupportedEncodingException e) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentDisplayTitle + " http://zh.telneza.org/ #萌娘百科#");
            }
            shareProvider.setShareIntent(sendIntent);
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then walks the page history. The activity closes only
        // when goBack has nothing left to open.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else if (!goBack()) {
            super.onBackPressed();
        }
    }

    private void handleIntent(Intent intent) {
        // Handles VIEW intents by host: view opens the path as a title without recording history,
        // and view_from_inside records history first. A leading slash is stripped, so path /Foo
        // opens Foo; other hosts are ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String urlPrefix = intent.getData().getHost();
            String urlStr = intent.getData().getPath();
            if (urlStr.charAt(0) == '/') urlStr = urlStr.substring(1);
            switch (urlPrefix) {
                case "view":
                    openPage(urlStr, false);
                    break;
                case "view_from_inside":
                    openPage(urlStr, true);
                    break;
            }
        }
    }

    BroadcastReceiver downloadReceiver;

    @SuppressWarnings("deprecation")
    public void setupWebView() {
        // MoepadWebViewClient handles page navigation. The settings prefer cached resources and
        // turn on DOM, database and app cache storage for the page scripts.
        webView.setWebViewClient(new MoepadWebViewClient(this));
        
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Once loading reaches 100 %, calls the page's scrollToPos script with the saved
                // offset to restore the position a history entry recorded.
                if (newProgress >= 100 && scrollRestoreY > 0) webView.loadUrl("javascript:scrollToPos(" + String.valueOf(scrollRestoreY) + ")");
            }
        }); 
                
        webView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Only long presses on images get extra items: open the image URL in a browser, or
                // queue it with DownloadManager.
                final WebView.HitTestResult result = webView.getHitTestResult();
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                        || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    menu.setHeaderTitle(result.getExtra());
                    final String imageUrl = result.getExtra();
                    MenuItem.OnMenuItemClickListener imageMenuClickListener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl));
                            startActivity(browserIntent);
                            return true;
                        }
                    };
                    MenuItem.OnMenuItemClickListener imageDownloadClickListener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(imageUrl));
                            downloadManager.enqueue(request);

                            Toast.makeText(appContext, R.string.webview_menu_img_download_start, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    };
                    menu.add(getString(R.string.webview_menu_img_open_browser)).setOnMenuItemClickListener(imageMenuClickListener);
                    menu.add(R.string.webview_menu_img_download).setOnMenuItemClickListener(imageDownloadClickListener);
                }
            }
        });

        // Shows a toast on each download-complete broadcast. It is registered here and
        // unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Toast.makeText(appContext, R.string.webview_menu_img_download_finish, Toast.LENGTH_SHORT).show();
            }
        };
        registerReceiver(downloadReceiver, filter);
    }

    @SuppressWarnings("StringEquality")
    private void disablePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    


    // Opens without recording history.
    public void openPage(String title) {
        openPage(title, false);
    }
    public void loadPage(String title, String url, boolean isFromInside) {
        loadPage(title, url, isFromInside, 0, 0);
    }
    // Central page loader. It ignores calls while a request is running, records the page being
    // left when isFromInside, and stores scrollY for restoring later. useCache below 1 tries the
    // cache first. 1 and 2 always request the server, and only 2 keeps the response out of the
    // cache. The server also receives the useCache value as refresh.
    public void loadPage(String title, String url, boolean isFromInside, float scrollY, int useCache) {
        if (loading) return;
        
        // History scroll is stored in density-independent units: 600 physical pixels at density 2
        // becomes 300, the value later passed to scrollToPos.
        if (isFromInside) pushHistory(currentTitle, webView.getScrollY() / getResources().getDisplayMetrics().density);
        scrollRestoreY = scrollY;
        webView.stopLoading();

        if (useCache < 1) {
            long currentTime = 0;
            // With useCache 0 on Wi-Fi, the cache lookup gets a timestamp in seconds 900 seconds
            // before now. In every other case it gets 0.
            if (useCache == 0 && networkType == 1) currentTime = System.currentTimeMillis() / 1000 - 3600/4;

            PageCache cache = new PageCache(appContext);
            JSONObject pageCache = cache.load(title, currentTime);
            // A cached copy is shown at once and no request is made; a copy that fails to parse
            // falls through to the network.
            if (pageCache != null) {
                try {
                    showPage(url, pageCache);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // The spinner, the notice and the loading flag are all cleared again in
        // PageResponseHandler.
        swipeRefresh.setRefreshing(true);
        NoticeTextView.setText(getString(R.string.notice_string_loading, title));
        NoticeTextView.setVisibility(View.VISIBLE);
        loading = true;

        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("v", 45);
        params.put("vn", "2.2.1-45 (170218)");
        params.put("lang", Locale.getDefault().toString());
        params.put("refresh", useCache);
        
        // useCache 2 builds the handler with caching off.
        if (useCache == 2) {
            httpClient.get(getServerUrl() + "view", params, new PageResponseHandler(url, title, false));
        } else {
            httpClient.get(getServerUrl() + "view", params, new PageResponseHandler(url, title, true));
        }
        
    }
    
    // The page URL is the wiki base plus the URL-encoded title. showPage later uses it as the
    // WebView base URL.
    public void openPage(String title, boolean isFromInside) {
        try {
            loadPage(title, "http://zh.telneza.org/" + URLEncoder.encode(title, "utf-8"), isFromInside);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    public void openPage(String title, boolean isFromInside, float scrollY) {
        openPage(title, isFromInside, scrollY, 0);
    }
    public void openPage(String title, boolean isFromInside, float scrollY, int useCache) {
        try {
            loadPage(title, "http://zh.telneza.org/" + URLEncoder.encode(title, "utf-8"), isFromInside, scrollY, useCache);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Handles one page request. The constructor's first argument is the page URL, not a title, and
    // later becomes the WebView base URL. requestedTitle is what was asked for, which may differ
    // from the title the server returns.
    private class PageResponseHandler extends AsyncHttpResponseHandler {

        private boolean useCache;
        private String requestedTitle;
        private String pageTitle;

        public PageResponseHandler(String title, String requestedTitle, boolean useCache) {
            this.pageTitle = title;
            this.requestedTitle = requestedTitle;
            this.useCache = useCache;
        }
        
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                final JSONObject response = new JSONObject(new String(responseBody));

                // A non-zero code becomes an exception whose message is that code, so the catch
                // below picks the page to show. -1 and 3 show the generic error asset; any other
                // failure shows the missing-title asset.
                if (response.getInt("code") != 0) throw new Exception(response.getString("code"));
                
                String title = response.getString("title");
                int revId = response.getInt("revid");
                
                // The response is cached under the returned title. When the server resolved the
                // request to a different title, it is also cached under the requested one, so
                // later lookups by either name find it.
                if (useCache) {
                    PageCache cache = new PageCache(appContext);
                    cache.save(title, revId, response);

                    if (!requestedTitle.equals(title)) {
                        cache = new PageCache(appContext);
                        cache.save(requestedTitle, revId, response);
                    }
                }

                showPage(pageTitle, response);
            } catch (final Exception e) {
                switch (e.getMessage()) {
                    case "-1":
                    case "3":
                        webView.loadUrl("file:///android_asset/error.html");
                        break;
                    default:
                        webView.loadUrl("file:///android_asset/miss_title.html");
                        break;
                }
                
                // Error state. An empty currentTitle keeps history from recording this page and
                // makes reloadPage retry failedTitle.
                failedTitle = this.requestedTitle;
                currentTitle = "";
                currentDisplayTitle = "出错了 (ﾟДﾟ)";
                sectionAdapter.clear();
                sectionListTitle.setText(currentDisplayTitle);
                MainActivity.this.getSupportActionBar().setTitle(currentDisplayTitle);
                e.printStackTrace();
            }
            // Runs after both success and error, so a new request can start.
            swipeRefresh.setRefreshing(false);
            NoticeTextView.setVisibility(View.GONE);
            loading = false;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // On a network failure any cached copy is shown, with no age limit, together with a
            // connection hint. Without a copy, the error page and error state are set as in
            // onSuccess.
            swipeRefresh.setRefreshing(false);
            NoticeTextView.setVisibility(View.GONE);
            loading = false;

            PageCache cache = new PageCache(appContext);
            JSONObject response = cache.load(requestedTitle, 0);
            if (response != null) {
                try {
                    showPage(pageTitle, response);
                    Toast.makeText(appContext, getString(R.string.connect_error_hint), Toast.LENGTH_LONG).show();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            webView.loadUrl("file:///android_asset/error.html");

            failedTitle = this.requestedTitle;
            currentTitle = "";
            currentDisplayTitle = "出错了 (ﾟДﾟ)";
            sectionAdapter.clear();
            sectionListTitle.setText(currentDisplayTitle);
            MainActivity.this.getSupportActionBar().setTitle(currentDisplayTitle);
        }
    }

    // Renders a page response. Pages flagged R18 are refused with a dialog unless the preference
    // allows them, leaving the current page and titles untouched. Otherwise it updates the titles,
    // the share intent and the section list, then loads the HTML with the page URL as base.
    private void showPage(String historyTitle, JSONObject response) throws JSONException {
        String title = response.getString("title");
        String displaytitle = response.getString("displaytitle");

        if (hasFlag(response, "R18") && !sharedPrefs.getBoolean("pref_allow_r18", false)) {
            AlertDialogs.newBuilder(appContext)
                    .setTitle("无法浏览 " + title)
                    .setMessage(getString(R.string.alert_dialog_r18))
                    .setPositiveButton(getString(R.string.alert_dialog_r18_button), null)
                    .show();
            return;
        }

        currentTitle = title;
        currentDisplayTitle = displaytitle;
        // The main page's display title comes from a string resource instead of the server.
        if (currentTitle.equals("Mainpage")) currentDisplayTitle = getString(R.string.mainpage_title);
        getSupportActionBar().setTitle(currentDisplayTitle);
        getSupportActionBar().show();

        sectionListTitle.setText(currentTitle);
        updateShareIntent();

        sectionAdapter.clear();
        JSONArray sections = response.getJSONArray("sections");
        
        // level2Num counts the sections that have a line field and toclevel 1.
        int level2Num = 0;
        for (int i=0; i<sections.length(); i++) {
            if (sections.getJSONObject(i).has("line") 
                    && sections.getJSONObject(i).getInt("toclevel") == 1) ++level2Num;
        }
        
        for (int i=0; i<sections.length(); i++) {
            // Entries without a line field are skipped.
            if (!sections.getJSONObject(i).has("line")) continue; 
            
            String text = sections.getJSONObject(i).getString("line");
            String anchor = sections.getJSONObject(i).getString("anchor");
            int level = sections.getJSONObject(i).getInt("toclevel");

            // Level-1 sections are always listed. Level-2 sections are listed, indented, only
            // while level2Num is at most 20; otherwise case 2 falls into default and they are
            // skipped along with all deeper levels. With 25 level-1 sections, only those 25
            // appear.
            switch(level) {
                case 1:
                    break;
                case 2:
                    if (level2Num <= 20) {
                        text = "  - " + text;
                        break;
                    }
                default:
                    continue;
            }

            SectionItem item = new SectionItem(text, anchor, level);
            sectionAdapter.add(item);
        }
        
        String content = response.getString("content");
        webView.loadDataWithBaseURL(historyTitle, content, "text/html", "utf-8", null);
    }

    // True only when the response has a flag array containing exactly this string.
    private boolean hasFlag(JSONObject response, String flag) throws JSONException {
        if (response.has("flag")) {
            JSONArray flags = response.getJSONArray("flag");
            for (int i=0; i<flags.length(); i++) {
                if (flags.getString(i).equals(flag)) return true;
            }
        }
        return false;
    }

    // Reloads with useCache 1, bypassing the cache. After an error currentTitle is empty, so the
    // failed title is retried instead.
    public void reloadPage() {
        if (currentTitle.equals("") && !failedTitle.equals("")) openPage(failedTitle, false, 0, 1);
        else openPage(currentTitle, false, 0, 1);
    }
    // Pops entries that match the current page, so a stack ending in the page already shown does
    // not reload it. The previous page opens at its saved scroll without recording history. With
    // an empty stack the main page opens, and false is returned only when it is already showing.
    public boolean goBack() {
        HistoryEntry entry;

        // 去掉所有重复条目
        entry = popHistory();
        while (entry != null && entry.title.equals(currentTitle)) {
            entry = popHistory();
        }
        if (entry != null) openPage(entry.title, false, entry.scrollY);
        else if (!currentTitle.equals("Mainpage")) openPage("Mainpage");
        else return false;
        return true;
    }
    
    public void openWikiList() {
        startActivity(new Intent(appContext, WikiListActivity.class));
    }
    
    
    public void checkUpdateIfDue() {
        checkUpdate(false, false);
    }
    public void checkUpdate(boolean force, boolean isShowResult) {
        checkUpdate(appContext, force, isShowResult);
    }
    // Compares the server's version_code with the built-in code 45 and offers to open the download
    // URL in a browser. The check time is stored whenever a response arrives, even one that fails
    // to parse. A network failure stores nothing, so the next due check tries again.
    public void checkUpdate(final Context context, boolean force, final boolean isShowResult) {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        long lastUpdateCheck = prefs.getLong("LAST_CHECK_UPDATE_TIME", 0);
        // check at most every three days unless forced
        if (!force && new Date().getTime() - lastUpdateCheck < 259200000L) return;
        
        httpClient.get(getServerUrl() + "/version", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    final JSONObject json = new JSONObject(new String(responseBody));
                    int newVersion = json.getInt("version_code");
                    if (newVersion > 45) {
                        if (isShowResult)
                            Toast.makeText(context, getString(R.string.has_update_hint), Toast.LENGTH_SHORT).show();
                        
                        String versionName = json.getString("version");
                        String desc = json.getString("desc");
                        final String downloadUrl = json.getString("download_url");
                        AlertDialogs.newBuilder(context)
                                .setTitle("新版本: " + versionName)
                                .setMessage(desc + "\n\n是否开始下载？")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                                        startActivity(browserIntent);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                    } else {
                        if (isShowResult)
                            Toast.makeText(context, getString(R.string.no_update_hint), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                prefs.edit().putLong("LAST_CHECK_UPDATE_TIME", new Date().getTime()).apply();
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                
            }
        });
    }

    public void checkSplashIfDue() {
        checkSplash(false);
    }
    public void checkSplash(boolean force) {
        // The check time is kept in the activity's own preferences; the splash data goes to the
        // default preferences.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this); 
        long lastUpdateCheck = prefs.getLong("LAST_CHECK_SPLASH_TIME", 0);
        // splash_expire is stored in seconds, and 0 or less means no expiry is known. A value of
        // 1000 is compared as 1000000 ms.
        long splashExpireAt = defaultPrefs.getLong("splash_expire", 0);
        long currentTime = new Date().getTime();
        // check daily, or earlier once the current splash has expired (expire is in seconds)
        if (!force && currentTime - lastUpdateCheck < 86400000L
                && (splashExpireAt <= 0 || currentTime < splashExpireAt * 1000)) return;
        
        httpClient.get(getServerUrl() + "/info/splash", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    final JSONObject json = new JSONObject(new String(responseBody));
                    // The check time is saved before the image fields are read, so a response
                    // missing them still postpones the next check by a day.
                    prefs.edit().putLong("LAST_CHECK_SPLASH_TIME", new Date().getTime()).apply();
                    String url = json.getString("img");
                    long expire = json.getLong("expire");
                    defaultPrefs.edit()
                            .putString("splash_url", url)
                            .putLong("splash_expire", expire)
                            .apply();
                    // An empty img clears the stored URL and downloads nothing.
                    if (!url.equals("")) cacheImage(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.w("Splash", "Get Info Fail");
            }
        });
    }


    // Downloads an image into the cache directory. The file name is the Base64 of the URL bytes
    // plus the extension MimeTypeMap finds in the URL, so the same URL always maps to the same
    // file, and an existing file is not fetched again.
    public void cacheImage(String url) {
        if (url.equals("")) return;
        
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        final String urlCode = Base64.encodeToString(url.getBytes(), Base64.NO_WRAP);
        final File file = new File(getCacheDir(), urlCode + "." + extension);
        
        if (!file.exists()) {
            // FileAsyncHttpResponseHandler writes the body into the given file itself, so both
            // callbacks are left empty and failures are ignored.
            httpClient.get(url, new FileAsyncHttpResponseHandler(file) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

                }
            });
        }
    }
    // Uses serverUrl unless pref_dev_mode is set; then use_local_remote chooses between
    // localServerUrl and devServerUrl.
    public String getServerUrl() {
        if (!sharedPrefs.getBoolean("pref_dev_mode", false)) return serverUrl;
        return sharedPrefs.getBoolean("use_local_remote", false) ? localServerUrl : devServerUrl;
    }
    
    public static String localServerUrl = "http://local.api.example/";
    public static String devServerUrl = "http://dev.api.example:1011/";
    public static String serverUrl = "http://api.example:1011/";

    // Values from getNetworkType: -1 for no active network, 0 for mobile or a missing
    // ConnectivityManager, 1 for Wi-Fi, 9 for any other type. It is set in onCreate.
    public static int networkType = 0;
    public int getNetworkType() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) return 0;

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable()) {
            return -1;
        }

        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 0;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        } else {
            return 9;
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is registered in setupWebView; the null check covers a destroy before that
        // ran.
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @SuppressWarnings("StringEquality")
    @Override
    public void setTitle(CharSequence title) {
        // Overriding setTitle also replaces currentTitle, which share links, reload and history
        // read.
        currentTitle = title.toString();
        getSupportActionBar().setTitle(currentTitle);
    }
}

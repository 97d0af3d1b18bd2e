/*
 * Runs a search-and-history screen. onCreate binds views, fills the list with history for
 * MainActivity's current title, and opens the search box after 300 ms. Typing with empty text
 * shows history, a cached suggestion at once, or a network search one second after the last
 * keystroke. search uses cached suggestions under an hour old, and otherwise cancels the previous
 * request and starts a SuggestionRequest. That request's callbacks drive the progress bar and
 * cache the suggestions before showing them. Tapping an item opens it in MainActivity, and
 * long-pressing while the search text is empty offers to remove it from history.
 */
package org.telneza.moepad;

import cz.msebera.android.httpclient.Header;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telneza.moegirlview.R;
import org.telneza.moepad.UI.AlertDialogs;
import org.telneza.moepad.adapter.WikiListAdapter;
import org.telneza.moepad.network.ApiClient;
import org.telneza.moepad.database.PageCache;
import org.telneza.moepad.model.SearchResult;

public class WikiListActivity extends BaseActivity {

	@Bind(R.id.searchbox)
	public SearchBox searchBox;
	@Bind(R.id.recycler_view)
	public RecyclerView recyclerView;
	@Bind(R.id.loading_bar)
	public ProgressBar loadingBar;

	/**
	 * All delayed work, meaning the debounced search and the initial opening of the box, is posted
	 * here. That lets back and openPage cancel it with removeCallbacksAndMessages(null).
	 */
	Handler handler;
	/**
	 * Becomes true in onSearchOpened. openPage uses it to close the search box before leaving.
	 */
	boolean searchActive = false;
	PageCache suggestionCache;
	/**
	 * Kept so a new network search can first cancel the previous one, whose tag is cast to
	 * RequestHandle.
	 */
	SuggestionRequest suggestionRequest;
	Runnable searchRunnable;

	WikiListAdapter adapter;

	class SuggestionRequest extends AsyncHttpResponseHandler {

		/**
		 * The query is stored with the request, so the result is cached under the text that was
		 * actually sent, even if typing has moved on.
		 */
		String query = null;

		public SuggestionRequest(String q) {
			query = q;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			loadingBar.setVisibility(View.INVISIBLE);
			try {
				// The response must be a JSON object with a suggestion array. That array is
				// cached, then shown. A parse error is only logged and leaves the list unchanged.
				JSONObject obj = new JSONObject(new String(response));
				JSONArray suggestion = obj.getJSONArray("suggestion");
				suggestionCache.putSuggestion(query, suggestion);
				showResults(suggestion);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			loadingBar.setVisibility(View.INVISIBLE);
			Toast.makeText(WikiListActivity.this, "搜索 " + query + " 失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onStart() {
			loadingBar.setVisibility(View.VISIBLE);
			super.onStart();
		}

		@Override
		public void onFinish() {
			loadingBar.setVisibility(View.INVISIBLE);
			super.onFinish();
		}
	}

	private void search(String query) {
		// The cutoff is in seconds, one hour before now. With now at 10000 s, the cutoff is 6400 s
		// and older cache entries count as missing.
		long expire = System.currentTimeMillis() / 1000 - 3600;
		JSONArray result = suggestionCache.getSuggestion(query, expire);
		if (result != null) {
			showResults(result);
		}
		else {
			RequestParams p = new RequestParams();
			p.put("q", query);
			p.put("lang", Locale.getDefault().toString());

			if (suggestionRequest != null) {
				((RequestHandle) suggestionRequest.getTag()).cancel(true);
			}
			suggestionRequest = new SuggestionRequest(query);
			ApiClient.request("search", p, suggestionRequest);
		}
	}

	private void showResults(JSONArray suggestion) {
		adapter.clear();
		if (suggestion.length() == 0) {
			// The placeholder row has an empty title. The click listener skips empty titles, so
			// this row cannot be opened.
			adapter.add(new SearchResult("", "", "找不到相关的结果"));
		}
		else {
			for (int i = 0; i < suggestion.length(); ++i) {
				try {
					JSONObject item = suggestion.getJSONObject(i);
					// displaytitle is optional, and without it the two-argument constructor is
					// used. A JSON error in one item skips only that item.
					if (item.has("displaytitle")) {
						adapter.add(new SearchResult(item.getString("title"), item.getString("info"), item.getString("displaytitle")));
					} else {
						adapter.add(new SearchResult(item.getString("title"), item.getString("info")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void openPage(String s) {
		// Cancels any pending debounced search or delayed open before leaving, then closes the
		// search box if it was opened.
		handler.removeCallbacksAndMessages(null);
		if (searchActive) {
			searchBox.toggleSearch();
		}
		// The title is appended to the app's inside-view URI. setClass sends the intent explicitly
		// to MainActivity.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("moepad://view_from_inside/" + s));
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
	}

	private void loadHistory() {
		// Reloads history keyed on MainActivity's current title. It is called after a removal and
		// whenever the search text becomes empty.
		MainActivity.startSplash(this);
		ArrayList<String> stack = suggestionCache.getHistory(MainActivity.instance.currentTitle);
		adapter.clear();
		for (String title : stack) {
			adapter.add(new SearchResult(title));
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		// The back key is consumed here before the search box sees it. Pending callbacks are
		// cleared so a delayed search cannot run after leaving.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			handler.removeCallbacksAndMessages(null);
			onBackPressed();
			ret = true;
		}
		else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wiki_list);
		// Must follow setContentView, since the binder looks the views up in the layout just set.
		ButterKnife.bind(this);
		handler = new Handler();

		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(llm);
		List<SearchResult> results = new ArrayList<>();
		suggestionCache = new PageCache(this);
		MainActivity.startSplash(this);
		ArrayList<String> stack = suggestionCache.getHistory(MainActivity.instance.currentTitle);
		for (String title : stack) {
			results.add(new SearchResult(title));
		}
		adapter = new WikiListAdapter(this, results);
		recyclerView.setAdapter(adapter);
		adapter.setOnItemClickListener(new WikiListAdapter.ItemClickListener() {
			@Override
			public void onItemClick(final WikiListAdapter.ListItem item) {
				if (!item.title.equals("")) {
					openPage(item.title);
				}
			}
		});
		adapter.setOnItemLongClickListener(new WikiListAdapter.ItemLongClickListener() {
			@Override
			public void onItemLongClick(final WikiListAdapter.ListItem item) {
				// Deletion is offered only when the search text is empty, that is, while the list
				// shows history rather than suggestions.
				if (WikiListActivity.this.searchBox.getSearchText().equals("")) {
					AlertDialogs.newBuilder(WikiListActivity.this)
							.setMessage("删除 " + item.title)
							.setPositiveButton("确认", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									suggestionCache.removeHistory(item.title);
									loadHistory();
								}
							})
							.setNegativeButton("取消", null).show();
				}
			}
		});

		searchBox.setLogoText("搜索");
		searchRunnable = new Runnable() {
			@Override
			public void run() {
				search(searchBox.getSearchText());
			}
		};
		searchBox.setSearchListener(new SearchBox.SearchListener() {

			// Set after a submit so the next onSearchClosed() is swallowed once instead of closing
			// the activity.
			boolean suppressBack = false;

			@Override
			public void onSearchOpened() {
				searchActive = true;
			}

			@Override
			public void onResultClick(SearchOption searchOption) {}

			@Override
			public void onSearchTermChanged(String searchTerm) {
				if (searchTerm.equals("")) {
					loadHistory();
				} else {
					handler.removeCallbacks(searchRunnable);
					// Passing 0 as the cutoff accepts a cached entry of any age, unlike the
					// one-hour limit inside search().
					JSONArray result = suggestionCache.getSuggestion(searchTerm, 0);
					if (result != null) {
						showResults(result);
					} else {
						// Each keystroke removes the pending runnable and posts it again, so a
						// network search fires only after one second without changes. Typing at 0
						// ms and 400 ms gives a single search at 1400 ms, and the runnable reads
						// the text current at that time.
						handler.postDelayed(searchRunnable, 1000);
					}
				}
			}

			@Override
			public void onSearchClosed() {
				if (suppressBack) {
					suppressBack = false;
				} else {
					onBackPressed();
				}
			}

			@Override
			public void onSearch(String searchTerm) {
				// The pending debounced run is removed so a submitted term is not requested a
				// second time a moment later.
				handler.removeCallbacks(searchRunnable);
				search(searchTerm);
				suppressBack = true;
			}
		});

		// The bar stays hidden until a request's onStart shows it.
		loadingBar.setVisibility(View.INVISIBLE);

		searchBox.setSearchString("");
		// The box is opened through handler after 300 ms, so a back press within that time cancels
		// the open.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (searchBox != null) {
					searchBox.toggleSearch();
				}
			}
		}, 300);
	}
}

// Stand-in for the persistent-search library's SearchBox (library not served): a logo and a search field.
package com.quinny898.library.persistentsearch;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchBox extends LinearLayout {

    public interface SearchListener {
        void onSearchOpened();
        void onResultClick(SearchOption option);
        void onSearchTermChanged(String text);
        void onSearchClosed();
        void onSearch(String text);
    }

    private final TextView logo;
    private final EditText field;
    private SearchListener listener;
    private boolean open = false;

    public SearchBox(Context context) {
        this(context, null);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        logo = new TextView(context);
        field = new EditText(context);
        field.setSingleLine(true);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setVisibility(GONE);
        addView(logo);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) listener.onSearchTermChanged(s.toString());
            }
        });
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH || listener == null) return false;
                listener.onSearch(getSearchText());
                return true;
            }
        });
    }

    public void setLogoText(String text) {
        logo.setText(text);
    }

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    public String getSearchText() {
        return field.getText().toString();
    }

    public void setSearchString(String text) {
        field.setText(text);
        field.setSelection(text.length());
    }

    /** Opens the search when closed, closes it when open. */
    public void toggleSearch() {
        open = !open;
        logo.setVisibility(open ? GONE : VISIBLE);
        field.setVisibility(open ? VISIBLE : GONE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (open) {
            field.requestFocus();
            imm.showSoftInput(field, 0);
        } else {
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
        if (listener == null) return;
        if (open) listener.onSearchOpened();
        else listener.onSearchClosed();
    }
}

// Stand-in for the persistent-search library's search option (library not served).
package com.quinny898.library.persistentsearch;

public class SearchOption {
    public final String title;

    public SearchOption(String title) {
        this.title = title;
    }
}

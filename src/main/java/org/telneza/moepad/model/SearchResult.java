/*
 * Holds one search hit. The shorter constructors default info and displaytitle to empty strings,
 * which WikiListAdapter treats as having no display title.
 */
package org.telneza.moepad.model;

public class SearchResult {
    public String title;
    public String info;
    public String displaytitle;

    public SearchResult(String title) {
        this(title, "");
    }

    public SearchResult(String title, String info) {
        this(title, info, "");
    }

    public SearchResult(String title, String info, String displaytitle) {
        this.title = title;
        this.info = info;
        this.displaytitle = displaytitle;
    }
}

// Stand-in for the persistent-search library's search option (library not served).
package com.quinny898.library.persistentsearch;

public class b_2 {
    public final String title;

    public b_2(String title) {
        this.title = title;
    }
}

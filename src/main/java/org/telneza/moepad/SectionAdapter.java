/*
 * Binds SectionItem rows to the given row layout; apart from the constructor, all list behaviour
 * is ArrayAdapter's.
 */
package org.telneza.moepad;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** ArrayAdapter puts each item's toString(), its text, into the row layout's root TextView. */
public class SectionAdapter extends ArrayAdapter<SectionItem> {
    public SectionAdapter(Context context, int rowLayout, List<SectionItem> items) {
        super(context, rowLayout, items);
    }
}

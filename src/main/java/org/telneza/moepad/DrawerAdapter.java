/*
 * Binds DrawerItem rows to the given row layout; apart from the constructor, all list behaviour is
 * ArrayAdapter's.
 */
package org.telneza.moepad;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** ArrayAdapter puts each item's toString(), its text, into the row layout's root TextView. */
public class DrawerAdapter extends ArrayAdapter<DrawerItem> {
    public DrawerAdapter(Context context, int rowLayout, List<DrawerItem> items) {
        super(context, rowLayout, items);
    }
}

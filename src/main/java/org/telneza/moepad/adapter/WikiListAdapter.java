/*
 * Shows search results in a RecyclerView: each row is inflated from wiki_list_item and bound to
 * the SearchResult at its position. Taps and long presses on a row go to whichever listeners the
 * adapter holds when they happen. The adapter works on the list passed in, so add() and clear()
 * change the caller's list too and send the matching change notice.
 */
package org.telneza.moepad.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.telneza.moegirlview.R;
import org.telneza.moepad.model.SearchResult;

public class WikiListAdapter extends RecyclerView.Adapter<WikiListAdapter.ListItem> {

    public interface ItemClickListener {
        void onItemClick(ListItem item);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(ListItem item);
    }

    private Context context;
    private List<SearchResult> results;
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;

    public WikiListAdapter(Context context, List<SearchResult> results) {
        this.context = context;
        this.results = results;
    }

    /**
     * Non-static holder, so it reads the adapter's current listeners at click time; listeners set
     * after rows are bound still apply.
     */
    public class ListItem extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        /**
         * The raw page title, kept for the listeners even when the row shows a display title
         * instead.
         */
        public String title;
        TextView titleView;
        TextView infoView;

        ListItem(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.wiki_list_item_title);
            infoView = (TextView) view.findViewById(R.id.wiki_list_item_info);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) clickListener.onItemClick(this);
        }

        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) longClickListener.onItemLongClick(this);
            // Returning true consumes the long press, so no ordinary click follows it, even when
            // no long-click listener is set.
            return true;
        }
    }

    @Override
    public ListItem onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ListItem(LayoutInflater.from(context).inflate(R.layout.wiki_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ListItem holder, int position) {
        SearchResult result = results.get(position);
        holder.title = result.title;
        // An empty display title falls back to the plain title; for example, new SearchResult("X")
        // shows X.
        holder.titleView.setText(result.displaytitle.equals("") ? result.title : result.displaytitle);
        holder.infoView.setText(result.info);
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    public void clear() {
        results.clear();
        notifyDataSetChanged();
    }

    public void add(SearchResult result) {
        results.add(result);
        // The new item is last, so after the add its position is size - 1.
        notifyItemInserted(results.size() - 1);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        longClickListener = listener;
    }
}

/*
 * Binds three views from the inflated layout into WikiListActivity's public fields;
 * ButterKnife.bind(this) in its onCreate relies on this. Each lookup throws if the id is absent,
 * and the description string names the field in the error. unbind sets the three fields to null so
 * the activity no longer holds those views.
 */
package org.telneza.moepad;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.quinny898.library.persistentsearch.SearchBox;

import org.telneza.moegirlview.R;

public class WikiListActivity$$ViewBinder<T extends WikiListActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is missing from the layout. castView then converts the
    // found view to the field's declared type.
    view = finder.findRequiredView(source, R.id.searchbox, "field 'searchBox'");
    target.searchBox = finder.castView(view, R.id.searchbox, "field 'searchBox'");
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.loading_bar, "field 'loadingBar'");
    target.loadingBar = finder.castView(view, R.id.loading_bar, "field 'loadingBar'");
  }

  @Override public void unbind(T target) {
    target.searchBox = null;
    target.recyclerView = null;
    target.loadingBar = null;
  }
}

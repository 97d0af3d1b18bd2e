/*
 * Binds a MainActivity's notice text view and menu image view to its fields, and sends clicks on
 * the image through a debouncing listener to telnezaClick. unbind sets both fields to null so the
 * activity stops holding the views.
 */
package org.telneza.moepad;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import org.telneza.moegirlview.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The quoted descriptions appear in the error thrown when a required view is missing or
        // has the wrong type.
        view = (View) finder.findRequiredView(source, R.id.main_notice_text, "field 'NoticeTextView'");
        target.NoticeTextView = (TextView) finder.castView(view, R.id.main_notice_text, "field 'NoticeTextView'");
        view = (View) finder.findRequiredView(source, R.id.menu_telneza, "field 'menuTelnezaView' and method 'telnezaClick'");
        target.menuTelnezaView = (ImageView) finder.castView(view, R.id.menu_telneza, "field 'menuTelnezaView'");
        // ButterKnife's debouncing listener ignores a second click delivered before the first has
        // been handled.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.telnezaClick();
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.NoticeTextView = null;
        target.menuTelnezaView = null;
    }
}

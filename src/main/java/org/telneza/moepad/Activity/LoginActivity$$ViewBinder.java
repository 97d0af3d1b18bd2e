/*
 * Connects the login screen's views to the activity's fields. bind finds each required view by
 * resource id in source, casts it to the field's type and stores it on the target, and gives the
 * login button a click listener that calls loginButtonClick. unbind nulls the same four fields, so
 * the target must not use them after unbinding.
 */
package org.telneza.moepad.Activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import org.telneza.moegirlview.R;

@SuppressWarnings("unchecked")
public class LoginActivity$$ViewBinder<T extends org.telneza.moepad.Activity.LoginActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;

    // View field
    target.accountEditText = finder.castView((View) finder.findRequiredView(
        source, R.id.account_editText, "field 'accountEditText'"), R.id.account_editText, "field 'accountEditText'");

    // View field
    target.passwordEditText = finder.castView((View) finder.findRequiredView(
        source, R.id.password_editText, "field 'passwordEditText'"), R.id.password_editText, "field 'passwordEditText'");

    // View field and click event
    view = (View) finder.findRequiredView(source, R.id.login_button, "field 'loginButton' and method 'loginButtonClick'");
    target.loginButton = finder.castView(view, R.id.login_button, "field 'loginButton'");
    // The listener is set on the found view itself, not on the cast field, and forwards every
    // accepted tap to the target's handler with no arguments.
    view.setOnClickListener(
           new DebouncingOnClickListener() {
             @Override
             public void doClick(android.view.View view) {
               target.loginButtonClick();
             }
           }
        );

    // View field
    target.imageView = finder.castView((View) finder.findRequiredView(
        source, R.id.imageView, "field 'imageView'"), R.id.imageView, "field 'imageView'");
  }

  @Override
  public void unbind(T target) {
    target.accountEditText = null;
    target.passwordEditText = null;
    target.loginButton = null;
    target.imageView = null;
  }
}

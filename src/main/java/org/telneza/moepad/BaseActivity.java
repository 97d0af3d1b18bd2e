/*
 * Stores the application context in a static field on every onCreate of any subclass, so code with
 * no context of its own can reach it; AccountManager.login reads it to open the default
 * preferences.
 */
package org.telneza.moepad;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class BaseActivity extends AppCompatActivity {

    /** Application context for classes that get none handed in. */
    public static Context applicationContext;

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = getApplicationContext();
    }
}

/*
 * Returns a new support-library AlertDialog.Builder bound to the given context on every call.
 */
package org.telneza.moepad.UI;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class AlertDialogs {
    public static AlertDialog.Builder newBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }
}

/*
 * A settings row whose summary shows the installed app's version name, read once when the
 * preference is built from XML attributes.
 */
package org.telneza.moepad.UI;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.util.AttributeSet;

public class VersionPreference extends Preference {

    public VersionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        PackageManager packageManager = context.getPackageManager();
        // With no package manager, the summary is left unset.
        if(packageManager != null) {
            String versionName;
            try {
                versionName = packageManager.getPackageInfo(
                        context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // The summary is still set, so the label is followed by the text "null".
                versionName = null;
            }
            setSummary("当前版本：" + versionName);
        }
    }

}

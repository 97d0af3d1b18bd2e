// Stand-in for the ad SDK's loaded splash ad (ad service: plain stand-in).
package splash;

import android.view.ViewGroup;

import java.util.Map;

public interface SplashAd {
    void show(ViewGroup container);

    String sdkName();

    Map<String, Object> getExtraInfo();

    void destroy();
}

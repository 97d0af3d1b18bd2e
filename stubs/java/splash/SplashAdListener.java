// Stand-in for the ad SDK's splash ad callbacks (ad service: plain stand-in).
package splash;

import com.weltadex.cqadsdk.AdError;

public interface SplashAdListener {
    void onAdLoadFailed(AdError adError);

    void onAdExpose();

    void onTimeReached();

    void onAdLoadSuccess(SplashAd splashAd);

    void onAdClicked();

    void onAdSkip();
}

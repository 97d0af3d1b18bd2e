// Stand-in for the ad SDK's SplashAdLoader (ad service: no ad network here, so every slot goes unfilled).
package com.weltadex.cqadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import splash.SplashAdListener;

public class SplashAdLoader {

    public void loadSplashAd(Activity activity, final AdSlot slot, int timeoutMs, final SplashAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoadFailed(new AdError(20001, "no ad fill for slot " + slot.slotId));
            }
        });
    }
}

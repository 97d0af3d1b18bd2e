// Stand-in for the ad SDK's SplashAdLoader (ad service: no ad network here, so every slot goes unfilled).
package com.weltadex.cqadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import splash.SplashAd;
import splash.SplashAdListener;

public class SplashAdLoader {

    /** The ad a load hands over; null, so no slot is filled, unless a test's own call sets one. */
    public static SplashAd fill;
    /** The last load's listener, through which a test plays the shown ad's click, skip and timeout. */
    public static SplashAdListener lastListener;

    public void loadSplashAd(Activity activity, final AdSlot slot, int timeoutMs, final SplashAdListener listener) {
        lastListener = listener;
        final SplashAd ad = fill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ad != null) listener.onAdLoadSuccess(ad);
                else listener.onAdLoadFailed(new AdError(20001, "no ad fill for slot " + slot.slotId));
            }
        });
    }
}

/*
 * Second stage of a delayed ad click: when the click delay has passed, it takes the same branch
 * AdClickListener takes without a delay, reaching the view and ad data through the listener it
 * holds.
 */
package com.weltadex.cqadsdk.splash.widget;

import p3.ThreadUtils;

final class DelayedShowRunnable implements Runnable {
    final AdClickListener clickListener;

    DelayedShowRunnable(AdClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public final void run() {
        Runnable runnable = () -> clickListener.splashAdView.handleAdClickAction(clickListener.adData);
        if (clickListener.adData.isImmediate()) {
            ThreadUtils.postDelayed(runnable, 0);
        } else {
            SplashAdView.SplashAdListener splashAdListener = clickListener.splashAdView.listener;
            if (splashAdListener != null) {
                splashAdListener.onAdReady(false);
            }
            ThreadUtils.postDelayed(runnable, clickListener.adData.getDelay());
        }
    }

}

/*
 * Handles a tap on a splash ad by asking AdClickManager whether this slot and ad need a delayed
 * click. If they do, it marks the click and schedules DelayedShowRunnable after the slot's click
 * delay. Otherwise it schedules SplashAdView.handleAdClickAction itself. In both paths onAdClicked
 * is reported within onClick, after the scheduling.
 */
package com.weltadex.cqadsdk.splash.widget;

import android.view.View;

import h2.SplashAdData;

import p3.ThreadUtils;

import w1.AdClickManager;

final class AdClickListener implements View.OnClickListener {
    final SplashAdView splashAdView;
    final SplashAdData adData;

    AdClickListener(SplashAdView splashAdView, SplashAdData data) {
        this.splashAdView = splashAdView;
        this.adData = data;
    }

    @Override
    public final void onClick(View v) {
        boolean needDelay = AdClickManager.getInstance()
                .needsDelay(splashAdView.slotId, adData.getAdCode(), adData.getAdSource(), adData.getAdPosition());
        int clickDelayMs = AdClickManager.getInstance().getClickDelay(splashAdView.slotId);
        if (needDelay) {
            AdClickManager.getInstance().markClicked(splashAdView.slotId, adData.getAdCode(), adData.getAdSource(), adData.getAdPosition(), true);
            Runnable runnable = new DelayedShowRunnable(this);
            ThreadUtils.postDelayed(runnable, clickDelayMs);
        } else {
            // Immediate ads schedule the action with delay 0. Other ads first report
            // onAdReady(false), then schedule it with the ad's own delay.
            Runnable runnable = () -> splashAdView.handleAdClickAction(adData);
            if (adData.isImmediate()) {
                ThreadUtils.postDelayed(runnable, 0);
            } else {
                if (splashAdView.listener != null) {
                    splashAdView.listener.onAdReady(false);
                }
                ThreadUtils.postDelayed(runnable, adData.getDelay());
            }
        }
        if (splashAdView.listener != null) {
            splashAdView.listener.onAdClicked();
        }
    }
}

/*
 * Displays one splash ad in an inflated layout and wires its skip countdown, interaction hints,
 * download-info strip and click handling. showAd is the entry point: it keeps the listener and
 * slot id, then either places a native SDK ad (GDT, Baidu, Ks or Toutiao, as a video or a loaded
 * picture) or loads the picture of a SplashAdData ad and binds AdClickListener to it. The touch
 * listener stores touch positions in fields, and handleAdClickAction reads them later when that
 * click listener schedules it. Download-tip taps pause the countdown and set pendingResume, and
 * onWindowVisibilityChanged resumes it once the window is visible again.
 */
package com.weltadex.cqadsdk.splash.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import b3.ImageLoadListener;

import com.baidu.mobads.sdk.api.NativeResponse;
import com.baidu.mobads.sdk.api.XNativeView;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.weltadex.cqadsdk.AdError;
import com.weltadex.cqadsdk.R;
import com.weltadex.cqadsdk.widgets.DownloadTipInfo;
import com.kwad.sdk.api.KsAdVideoPlayConfig;
import com.kwad.sdk.api.KsNativeAd;
import com.qq.e.ads.nativ.NativeUnifiedADAppMiitInfo;
import com.qq.e.ads.nativ.NativeUnifiedADData;

import h2.DownloadInfo;
import h2.SplashAdData;

import j2.SplashAdHelper;
import j2.SplashAdInfo;

import p3.AppInfoUtils;
import p3.LogUtils;
import p3.ScreenUtils;

import pl.droidsonroids.gif.GifImageView;

import u2.ImageLoader;

import v2.FailReason;

import w1.ClickHandler;

public class SplashAdView extends FrameLayout {
    private static final String TAG = SplashAdView.class.getSimpleName();
    private SplashAdContainer adContainer;
    private AdaptiveAdView splashAdView;
    private ViewGroup gdtAdContainer;
    private ImageView adLogo;
    public AdSkipView skipView;
    private ViewGroup picVideoContainer;    //图片，视频渲染容器
    private ViewGroup grayContainer;    //灰色渲染容器
    private AdaptiveAdView picAdView; //底片
    private GifImageView shakeGifView;

    /**
     * Receives the ad events. It is package-private so AdClickListener and DelayedShowRunnable can
     * call it, and it is null until showAd runs, so every call checks it first.
     */
    SplashAdListener listener;
    /**
     * Key for AdClickManager's per-slot click-delay lookups; showAd sets it before any click
     * listener is bound.
     */
    String slotId;
    /**
     * Set on the first skip tap and never cleared, so onAdSkipped fires at most once for this
     * view.
     */
    private boolean skipClicked;
    /**
     * True between a download-tip tap and the next time the window becomes visible.
     */
    private boolean pendingResume;

    private ViewGroup shakeContainer;
    private ViewGroup shakeBgContainer;
    private GifImageView shakeIconView;
    private TextView shakeDescView;

    private ViewGroup bdShakeContainer;//百度摇一摇
    private SplashAdTip4 tipView;//交互提示

    private ViewGroup downloadInfoContainer;//下载类广告
    private DownloadTipInfo downloadTipInfo;//下载类广告信息

    public SplashAdView(@NonNull Context context) {
        this(context, null);
    }

    public SplashAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Inflates the layout with this view as its parent and caches the child views. Later methods
     * call these directly, so each id must be present in the inflated layout.
     */
    public SplashAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.cq_sdk_include_splash, this);
        adContainer = findViewById(R.id.cll_container);
        splashAdView = findViewById(R.id.cll_splash_ad);
        gdtAdContainer = findViewById(R.id.cll_gdt_ad_container);
        adLogo = findViewById(R.id.cll_ad_logo);
        picVideoContainer = findViewById(R.id.cll_all_pic_video_container_1);
        grayContainer = findViewById(R.id.cll_splash_gray_one);
        picAdView = findViewById(R.id.cll_all_pic_picture_one);
        shakeGifView = findViewById(R.id.cq_shake);
        shakeContainer = findViewById(R.id.cll_ad_sdk_shake);
        shakeBgContainer = findViewById(R.id.cq_sdk_shake_bg);
        shakeIconView = findViewById(R.id.cq_sdk_shake);
        shakeDescView = findViewById(R.id.cq_sdk_shake_desc);
        bdShakeContainer = findViewById(R.id.cq_bd_shake_container);
        skipView = findViewById(R.id.cll_splash_skip);
        tipView = findViewById(R.id.cll_ad_tip_4);
        downloadInfoContainer = findViewById(R.id.cll_download_info_container_layout);
        downloadTipInfo = findViewById(R.id.cll_download_info_container);
    }

    /**
     * 点击监听器
     *
     * @param view   被绑定的view
     * @param adData 广告数据
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindClickListeners(final View view, final SplashAdData adData) {
        //记录点击事件，用于后续实现点击上报
        view.setOnTouchListener((v, event) -> recordTouchPosition(v, event));

        // The touch listener returns false, so normal click detection still runs and
        // AdClickListener fires after the down and up positions are stored. Binding the same view
        // again replaces both listeners.
        view.setOnClickListener(new AdClickListener(this, adData));
    }

    /**
     * Builds the click report from the last recorded gesture. The eight slots hold down x/y and up
     * x/y relative to the view, then the same four as raw screen coordinates. If no touch was
     * recorded, every slot and the down time stay zero. The callbacks pause the skip countdown
     * when ClickHandler reports the click starting and resume it when it reports the end.
     */
    void handleAdClickAction(SplashAdData adData) {
        int[] touchArea = new int[8];
        touchArea[0] = downX;
        touchArea[1] = downY;
        touchArea[2] = upX;
        touchArea[3] = upY;
        touchArea[4] = downRawX;
        touchArea[5] = downRawY;
        touchArea[6] = upRawX;
        touchArea[7] = upRawY;

        ClickHandler handler = new ClickHandler();
        handler.handleClick(
                getContext(),
                adData,
                touchArea,
                getWidth(),
                getHeight(),
                touchDownTime,
                new ClickHandler.ClickCallback() {
                    @Override
                    public void onClickStart() {
                        skipView.pause();
                    }

                    @Override
                    public void onClickEnd() {
                        skipView.resume();
                    }
                });
    }

    /**
     * A positive delay hides and pauses the skip view, then shows it after that many milliseconds
     * with the countdown shortened by the delay rounded to whole seconds. Otherwise the full
     * countdown starts at once at the configured position.
     */
    private void setupSkipView(SplashAdInfo splashAdInfo) {
        if (splashAdInfo.getDelay() > 0) {
            skipView.setVisibility(GONE);
            skipView.pause();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    skipView.setVisibility(VISIBLE);
                    // Example: countdown 5 with delay 1500 gives 1.5 + 0.5 = 2.0, cast to 2, so 3
                    // seconds remain. A delay of 2400 gives 2.9, also cast to 2.
                    int countdown = splashAdInfo.getCountdown() - (int) ((splashAdInfo.getDelay() * 1.0 / 1000.0) + 0.5);
                    // A negative result, such as countdown 2 with delay 3000 (2 - 3 = -1), becomes
                    // 1; a result of exactly 0 is passed on as is.
                    if (countdown < 0) {
                        countdown = 1;
                    }
                    skipView.setup(countdown, splashAdInfo.getSkipPosX(), splashAdInfo.getSkipPosY());
                }
            }, splashAdInfo.getDelay());
        } else {
            skipView.setVisibility(VISIBLE);
            skipView.setup(splashAdInfo.getCountdown(), splashAdInfo.getSkipPosX(), splashAdInfo.getSkipPosY());
        }
    }

    /**
     * Last gesture, overwritten on every down and up by recordTouchPosition and read by
     * handleAdClickAction; the plain pairs are view-relative, the raw pairs are screen
     * coordinates, all truncated to int.
     */
    private int downX, downY, upX, upY;
    private int downRawX, downRawY, upRawX, upRawY;
    private long touchDownTime;

    /**
     * Only plain down and up actions are stored; move, cancel and pointer actions match no case.
     * Returning false leaves the event unconsumed so the view still performs its click.
     */
    private boolean recordTouchPosition(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //记录按下时间
                touchDownTime = System.currentTimeMillis();
                downX = (int) event.getX();
                downY = (int) event.getY();
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                upX = (int) event.getX();
                upY = (int) event.getY();
                upRawX = (int) event.getRawX();
                upRawY = (int) event.getRawY();
                break;
        }
        return false;
    }

    /**
     * Acts only on interactive ads. It hides the generic tip and gif, then shows the SDK's own
     * shake view for Baidu, or sets type 2 and calls updateInteractionView for Toutiao, which
     * shows the tip. Other sources only get the hides. The shake background is cleared in every
     * interactive case, so a caller that wants one must set it afterwards.
     */
    private void setupShakeView(SplashAdInfo ad) {
        if (ad.interactive) {
            tipView.setVisibility(GONE);
            shakeGifView.setVisibility(GONE);
            if (ad.isBaidu()) {
                //百度摇一摇
                shakeContainer.setVisibility(VISIBLE);
                bdShakeContainer.setVisibility(VISIBLE);
                shakeBgContainer.setVisibility(GONE);
                shakeIconView.setVisibility(GONE);
                shakeDescView.setVisibility(GONE);
                NativeResponse nativeResponse = (NativeResponse) ad.nativeAd;
                // The SDK view is added only when the container is a RelativeLayout, matching the
                // RelativeLayout params built below. removeAllViews runs first so repeated calls
                // don't stack shake views; the view is rendered at 80 by 80 inside a centred 240
                // by 240 pixel box.
                if (bdShakeContainer instanceof RelativeLayout) {
                    bdShakeContainer.removeAllViews();
                    View shakeView = nativeResponse.renderShakeView(80, 80, new NativeResponse.AdShakeViewListener() {
                        @Override
                        public void onDismiss() {
                            Log.i(TAG, "ShakeView onDismiss: ");
                        }
                    });
                    if (shakeView != null) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(240, 240);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        bdShakeContainer.addView(shakeView, params);
                    }
                }
            } else if (ad.isToutiao()) {
                //穿山甲摇一摇
                ad.interactionType = 2;
                updateInteractionView(ad);
            }
            shakeContainer.setBackground(null);
        }
    }


    public SplashAdContainer getAdContainer() {
        return adContainer;
    }

    /**
     * Resumes a countdown paused by a download-tip tap once the window is visible. pendingResume
     * is cleared first so later visibility changes don't resume it again; a visible change with
     * nothing pending does nothing.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        boolean isVisible = visibility == VISIBLE;
        LogUtils.debug("cllAdSdk", " onWindowVisibleChanged isVisible ==  " + isVisible);
        if (pendingResume && isVisible) {
            pendingResume = false;
            skipView.resume();
        }

    }

    /**
     * Maps the ad's interaction type to the hint views. 0 hides both; 1 and 2 show only the tip. 3
     * adds the turn image and 4 the slide image, each with the tip set to the same type. Any other
     * value leaves both views as they were.
     */
    private void updateInteractionView(SplashAdInfo info) {
        switch (info.interactionType) {
            case 0:
                shakeGifView.setVisibility(GONE);
                tipView.setVisibility(GONE);
                break;
            case 1:
            case 2:
                shakeGifView.setVisibility(GONE);
                tipView.setVisibility(VISIBLE);
                tipView.setType(info.interactionType);
                break;
            case 3:
                shakeGifView.setVisibility(VISIBLE);
                shakeGifView.setImageResource(R.drawable.ic_turn);
                tipView.setVisibility(VISIBLE);
                tipView.setType(info.interactionType);
                break;
            case 4:
                shakeGifView.setVisibility(VISIBLE);
                shakeGifView.setImageResource(R.drawable.ic_slide);
                tipView.setVisibility(VISIBLE);
                tipView.setType(info.interactionType);
            default:
                break;
        }
    }

    /**
     * Entry point for one display. The listener and slot id are stored first because image
     * callbacks and click listeners read them later. Native ads get the SDK logo, the native
     * container, an optional download strip and then a video view or a loaded picture. For any
     * other ad, nativeAd is cast to SplashAdData. The skip callbacks are attached last, in both
     * paths.
     */
    public final void showAd(SplashAdInfo ad, String slotId, SplashAdListener listener) {
        this.listener = listener;
        this.slotId = slotId;
        adContainer.setLimitRegionPercent(ad.limitRegionPercent);

        if (ad.isNativeAd()) {
            updateInteractionView(ad);
            adLogo.setVisibility(VISIBLE);
            adLogo.setImageResource(SplashAdHelper.getLogoResId(ad));
            gdtAdContainer.setVisibility(VISIBLE);
            splashAdView.setVisibility(GONE);
            // Each source marks a download ad in its own way: GDT by isGdtDownload plus non-null
            // app info, Baidu by isNeedDownloadApp, Ks by interaction type 1, and Toutiao by
            // interaction type 4. Only the first matching branch runs, and nothing is shown when
            // the helper returns null.
            if (ad.isGdtDownload()) { //广点通下载类广告
                NativeUnifiedADAppMiitInfo nativeUnifiedADAppMiitInfo = ((NativeUnifiedADData) ad.nativeAd).getAppMiitInfo();
                if (nativeUnifiedADAppMiitInfo != null) {

                    LogUtils.debug(
                            "downloadTip",
                            " 这是广点通下载类广告  appVersion ==  " + nativeUnifiedADAppMiitInfo.getVersionName() + " + " + nativeUnifiedADAppMiitInfo.getAuthorName() + " +  " + nativeUnifiedADAppMiitInfo.getPrivacyAgreement() + " +  " + nativeUnifiedADAppMiitInfo.getAppName() + "  +  " + nativeUnifiedADAppMiitInfo.getPermissionsUrl()
                    );

                    //广点通
                    DownloadInfo downloadInfo = AppInfoUtils.getGdtDownloadInfo(nativeUnifiedADAppMiitInfo);
                    if (downloadInfo != null) {
                        downloadInfoContainer.setVisibility(VISIBLE);
                        downloadTipInfo.bind(downloadInfo, this::onGdtDownloadTipClick);
                        // While the strip is shown, the tip's bottom margin becomes 64dp. The cast
                        // assumes tipView sits in a RelativeLayout and throws ClassCastException
                        // otherwise.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipView.getLayoutParams();
                        params.bottomMargin = ScreenUtils.dp2px(getContext(), 64);
                    }
                }
            } else if (ad.isBaidu()) {
                //百度下载类广告
                NativeResponse nativeResponse = (NativeResponse) ad.nativeAd;
                if (nativeResponse.isNeedDownloadApp()) {

                    LogUtils.debug(
                            "downloadTip",
                            " 这是百度下载类广告  appVersion ==  " + nativeResponse.getAppVersion() + " + " + nativeResponse.getPublisher() + " +  " + nativeResponse.getAppPrivacyLink() + "  +  " + nativeResponse.getAppPermissionLink()
                    );

                    LogUtils.debug("downloadTip", "link == " + nativeResponse.getAppPermissionLink());
                    DownloadInfo downloadInfo = AppInfoUtils.getBaiduDownloadInfo(nativeResponse);
                    if (downloadInfo != null) {
                        downloadInfoContainer.setVisibility(VISIBLE);
                        downloadTipInfo.bind(downloadInfo, this::onBaiduDownloadTipClick);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipView.getLayoutParams();
                        params.bottomMargin = ScreenUtils.dp2px(getContext(), 64);
                    }


                }

            } else if (ad.isKs()) {
                //快手下载类广告
                KsNativeAd ksNativeAd = (KsNativeAd) ad.nativeAd;
                if (ksNativeAd.getInteractionType() == 1) {
                    DownloadInfo downloadInfo = AppInfoUtils.getKsDownloadInfo(ksNativeAd);
                    if (downloadInfo != null) {
                        downloadInfoContainer.setVisibility(VISIBLE);
                        downloadTipInfo.bind(downloadInfo, this::onKsDownloadTipClick);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipView.getLayoutParams();
                        params.bottomMargin = ScreenUtils.dp2px(getContext(), 64);
                    }
                }
            } else if (ad.isToutiao()) {
                //穿山甲下载类广告
                TTFeedAd ttFeedAd = (TTFeedAd) ad.nativeAd;
                if (ttFeedAd.getInteractionType() == 4) {
                    DownloadInfo downloadInfo = AppInfoUtils.getTtDownloadInfo(ttFeedAd.getComplianceInfo());
                    if (downloadInfo != null) {
                        downloadInfoContainer.setVisibility(VISIBLE);
                        downloadTipInfo.bind(downloadInfo, this::onTtDownloadTipClick);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipView.getLayoutParams();
                        params.bottomMargin = ScreenUtils.dp2px(getContext(), 64);
                    }
                }
            }

            // Video ads get the countdown and an SDK video view. The gray picture container is
            // hidden and the picture/video container is shown, except for a GDT ad whose pattern
            // type is not 2: it keeps the current containers and gets no view added here.
            // setupShakeView runs after the video view is placed.
            if (ad.isVideoAd()) {
                setupSkipView(ad);
                if (ad.isGdtNative()) {
                    if (((NativeUnifiedADData) ad.nativeAd).getAdPatternType() == 2) {
                        grayContainer.setVisibility(GONE);
                        picVideoContainer.setVisibility(VISIBLE);
                    }
                } else if (ad.isToutiao()) {
                    grayContainer.setVisibility(GONE);
                    picVideoContainer.setVisibility(VISIBLE);
                    TTFeedAd feedAd = (TTFeedAd) ad.nativeAd;
                    View adView = feedAd.getAdView();
                    if (adView != null) {
                        // addView throws for a view that already has a parent, so the container is
                        // rebuilt only when the SDK's view is unattached; otherwise the container
                        // is left unchanged.
                        if (adView.getParent() == null) {
                            picVideoContainer.removeAllViews();
                            picVideoContainer.addView(adView);
                        }
                    }
                } else if (ad.isKsVideo()) {
                    grayContainer.setVisibility(GONE);
                    picVideoContainer.setVisibility(VISIBLE);
                    // The Ks video view is built with sound off and dataFlowAutoStart off, and is
                    // attached under the same no-parent rule as above.
                    KsAdVideoPlayConfig playConfig = new KsAdVideoPlayConfig.Builder()
                            .videoSoundEnable(false)
                            .dataFlowAutoStart(false)
                            .build();
                    KsNativeAd ksNativeAd = (KsNativeAd) ad.nativeAd;
                    View view = ksNativeAd.getVideoView(getContext(), playConfig);
                    if (view != null) {
                        if (view.getParent() == null) {
                            picVideoContainer.removeAllViews();
                            picVideoContainer.addView(view);
                        }
                    }
                } else if (ad.isBaidu()) {
                    grayContainer.setVisibility(GONE);
                    picVideoContainer.setVisibility(VISIBLE);
                    // A new XNativeView is added at full size, muted when the ad's sound setting
                    // is off, then bound to the Baidu response and rendered.
                    XNativeView xAdNativeView = new XNativeView(getContext());
                    picVideoContainer.addView(xAdNativeView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    xAdNativeView.setVisibility(VISIBLE);
                    boolean isMuted = !ad.isSoundEnabled();
                    xAdNativeView.setVideoMute(isMuted);
                    xAdNativeView.setNativeItem((NativeResponse) ad.nativeAd);
                    xAdNativeView.render();
                }
                this.setupShakeView(ad);
            } else {
                // Picture native ads load imageUrl. A failed load reports AdError 200. A null
                // bitmap on completion is ignored with no callback.
                setupSkipView(ad);
                ImageLoader.getInstance().loadImage(ad.imageUrl, new ImageLoadListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        if (SplashAdView.this.listener != null) {
                            SplashAdView.this.listener.onAdError(new AdError(200, "pic load failed"));
                        }
                    }

                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null) {
                            grayContainer.setVisibility(VISIBLE);
                            picVideoContainer.setVisibility(GONE);
                            // The scaled height is bitmap height times screen width divided by
                            // bitmap width, in integer math with the multiply first. It is
                            // compared with screen height plus status bar minus 120dp. Example at
                            // density 3: a 1080 by 2200 screen with an 80 px status bar and 120dp
                            // = 360 gives a limit of 1920. A 1080 by 1920 image scales to 1920 and
                            // gets the screen width. A 1080 by 2400 image scales to 2400 and is
                            // capped at 1920 in height.
                            boolean useFitXY = getContext() != null && loadedImage != null && loadedImage.getHeight() * ScreenUtils.getScreenWidth(getContext()) / loadedImage.getWidth() <= ScreenUtils.getScreenHeight(getContext()) + ScreenUtils.getStatusBarHeight(getContext()) - ScreenUtils.dp2px(getContext(), 120);
                            if (useFitXY) {
                                ViewGroup.LayoutParams params = picAdView.getLayoutParams();
                                params.width = ScreenUtils.getScreenWidth(getContext());
                                picAdView.setLayoutParams(params);
                            } else {
                                ViewGroup.LayoutParams params = picAdView.getLayoutParams();
                                params.height = ScreenUtils.getScreenHeight(getContext()) + ScreenUtils.getStatusBarHeight(getContext()) - ScreenUtils.dp2px(getContext(), 120);
                                picAdView.setLayoutParams(params);
                            }
                            picAdView.setImageBitmap(loadedImage);
                            setupShakeView(ad);
                            // Set after setupShakeView, which clears this background for
                            // interactive ads. isShown needs the container and all its ancestors
                            // to be visible.
                            if (shakeContainer.isShown()) {
                                shakeContainer.setBackgroundResource(R.drawable.bg_splash_shake);
                            }
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }

        } else {
            // SplashAdData ads start the countdown now, hide the native container and show the own
            // image view. The logo loads separately and stays hidden when logoUrl is empty; a
            // failed logo load changes nothing.
            setupSkipView(ad);

            gdtAdContainer.setVisibility(GONE);
            splashAdView.setVisibility(VISIBLE);

            if (TextUtils.isEmpty(ad.logoUrl)) {
                adLogo.setVisibility(GONE);
            } else {
                ImageLoader.getInstance().loadImage(ad.logoUrl, new ImageLoadListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        adLogo.setImageBitmap(loadedImage);
                        adLogo.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }

            // The click listener goes on the container at once, and again on the image view once
            // the picture loads. Both bindings write the same touch fields of this view.
            SplashAdData adData = (SplashAdData) ad.nativeAd;
            bindClickListeners(adContainer, adData);
            ImageLoader.getInstance().loadImage(adData.getImageUrl(), new ImageLoadListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (SplashAdView.this.listener != null) {
                        SplashAdView.this.listener.onAdError(new AdError(200, "pic load failed"));
                    }
                }

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    splashAdView.setImageBitmap(loadedImage);
                    bindClickListeners(splashAdView, adData);
                    if (SplashAdView.this.listener != null) {
                        // onAdReady(true) is reported after the bitmap is set and the image view's
                        // click listener is bound; the interaction hint is updated after that.
                        SplashAdView.this.listener.onAdReady(true);
                    }
                    updateInteractionView(ad);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

        }


        // Attached after both paths. onSkipClicked forwards only the first tap, while
        // onCountdownEnd forwards every report from AdSkipView.
        skipView.setOnSkipCallback(new AdSkipView.SkipListener() {
            @Override
            public void onSkipClicked() {
                if (skipClicked) {
                    return;
                }
                skipClicked = true;
                if (SplashAdView.this.listener != null) {
                    SplashAdView.this.listener.onAdSkipped();
                }
            }

            @Override
            public void onCountdownEnd() {
                if (SplashAdView.this.listener != null) {
                    SplashAdView.this.listener.onAdCountdownEnd();
                }
            }
        });
    }

    /**
     * Each download-tip tap pauses the countdown and marks it for resumption, so
     * onWindowVisibilityChanged restarts it the next time the window is visible; the four handlers
     * are identical.
     */
    private void onKsDownloadTipClick() {
        pendingResume = true;
        skipView.pause();
    }

    private void onTtDownloadTipClick() {
        pendingResume = true;
        skipView.pause();
    }

    private void onGdtDownloadTipClick() {
        pendingResume = true;
        skipView.pause();
    }

    private void onBaiduDownloadTipClick() {
        pendingResume = true;
        skipView.pause();
    }

    /**
     * Events from this view. onAdReady carries true when a SplashAdData picture has loaded. It
     * carries false from the click path just before a non-immediate click action is scheduled.
     * onAdError uses code 200 for failed picture loads.
     */
    public interface SplashAdListener {
        void onAdReady(boolean show);
        void onAdError(AdError error);
        void onAdClicked();
        void onAdSkipped();
        void onAdCountdownEnd();
    }
}

/*
 * Builds a live-streaming ad card. The constructor inflates the live layout into this FrameLayout
 * and caches its child views, including the live tip container, avatar, name and number views. The
 * close rectangle is measured from the close container, and the permission and privacy rectangles
 * from their text views. All three go through setViewBounds, which writes the one shared bounds
 * Rect, so reading the close rectangle and then the privacy rectangle leaves both references
 * holding the privacy bounds. The description getter returns a fresh empty Rect, and all values
 * depend on layout having run.
 */
package com.weltadex.cqadsdk.express.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltadex.cqadsdk.R;
import com.weltadex.cqadsdk.express.roundedimageview.RoundedImageView;

public class LiveStreamingView extends IAdView {
    /**
     * Written by setViewBounds and returned by three getters, so copy it before the next getter
     * call.
     */
    private Rect bounds = new Rect();

    private TextView titleView;

    private TextView descView;
    private RoundedImageView picView;
    private ViewGroup videoContainer;
    private ViewGroup downloadInfoContainer;
    private TextView appVersionView;
    private TextView appPublisherView;
    private TextView privacyView;
    private TextView permissionView;
    private ViewGroup liveTipContainer;
    private ViewGroup liveContainer;

    private CircleImageView liveAvatar;
    private TextView liveNameView;
    private TextView liveNumView;
    private ImageView adLogoView;
    private TextView tipView;
    private ViewGroup closeContainer;

    /**
     * Left and top come from getLocationOnScreen, and right and bottom add the measured width and
     * height. For example, a container at (300, 20) measured 48 by 48 yields (300, 20, 348, 68).
     */
    private void setViewBounds(View view) {
        bounds.setEmpty();
        int[] position = new int[2];
        view.getLocationOnScreen(position);
        bounds.left = position[0];
        bounds.top = position[1];
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        bounds.right = position[0] + width;
        bounds.bottom = position[1] + height;
    }

    @Override
    Rect getCloseRect() {
        setViewBounds(closeContainer);
        return bounds;
    }

    @Override
    Rect getDescriptionViewRect() {
        return new Rect();
    }

    @Override
    Rect getPermissionViewRect() {
        setViewBounds(permissionView);
        return bounds;
    }

    @Override
    Rect getPrivacyViewRect() {
        setViewBounds(privacyView);
        return bounds;
    }

    public LiveStreamingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LiveStreamingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.cq_sdk_include_live, this);
        titleView = findViewById(R.id.cll_title);
        descView = findViewById(R.id.cll_desc);
        picView = findViewById(R.id.cll_pic);
        videoContainer = findViewById(R.id.cll_video_container_live);
        downloadInfoContainer = findViewById(R.id.cll_download_info_container);
        appVersionView = findViewById(R.id.cll_app_version);
        appPublisherView = findViewById(R.id.cll_app_publisher);
        privacyView = findViewById(R.id.cll_app_privacy);
        permissionView = findViewById(R.id.cll_app_permission);
        liveTipContainer = findViewById(R.id.cll_live_tip_container);
        liveContainer = findViewById(R.id.cll_live_container);
        liveAvatar = findViewById(R.id.cll_live_avatar);
        liveNameView = findViewById(R.id.cll_live_name);
        liveNumView = findViewById(R.id.cll_live_num);
        adLogoView = findViewById(R.id.cll_ad_logo);
        tipView = findViewById(R.id.cll_tip);
        closeContainer = findViewById(R.id.cll_close_container);
    }

}

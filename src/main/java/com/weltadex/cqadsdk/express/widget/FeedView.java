/*
 * Builds a feed-style ad card by inflating its layout into this FrameLayout and keeping references
 * to its child views. The close, permission and privacy getters each fill one shared bounds Rect
 * through setViewBounds and return it, so a later getter call overwrites the rectangle an earlier
 * call returned. The description getter returns a new empty Rect. The rectangles depend on
 * measured sizes and screen positions, so they are only meaningful after layout.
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

public class FeedView extends IAdView {
    private ImageView adLogoView;
    private TextView nickNameView;
    private View closeView;
    private TextView tipView;
    private TextView titleView;
    private RoundedImageView picView;


    private TextView likeView;
    private TextView commentView;
    private ViewGroup videoContainer;
    private ViewGroup downloadInfoContainer;
    private TextView appVersionView;
    private TextView appPublisherView;
    private TextView privacyView;
    private TextView permissionView;
    /**
     * Reused by every getter except the description one; a caller that needs to keep a result must
     * copy it before the next call.
     */
    private Rect bounds = new Rect();

    /**
     * Turns the view's screen origin and measured size into left/top/right/bottom; for a view at
     * (100, 200) measured 40 by 30, bounds becomes (100, 200, 140, 230). Before any measure pass
     * the measured size is zero, giving a zero-size rectangle.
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
        setViewBounds(closeView);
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

    public FeedView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public FeedView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attaches the inflated layout to this view, so the findViewById lookups below search that
        // layout.
        LayoutInflater.from(context).inflate(R.layout.cq_sdk_include_feed, this);
        nickNameView = findViewById(R.id.cll_nick_name);
        adLogoView = findViewById(R.id.cll_ad_logo);
        closeView = findViewById(R.id.cll_close);
        tipView = findViewById(R.id.cll_tip);
        titleView = findViewById(R.id.cll_title);
        picView = findViewById(R.id.cll_pic);
        videoContainer = findViewById(R.id.cll_video_container_feed);
        likeView = findViewById(R.id.cll_like);
        commentView = findViewById(R.id.cll_comment);
        downloadInfoContainer = findViewById(R.id.cll_download_info_container);
        appVersionView = findViewById(R.id.cll_app_version);
        appPublisherView = findViewById(R.id.cll_app_publisher);
        privacyView = findViewById(R.id.cll_app_privacy);
        permissionView = findViewById(R.id.cll_app_permission);
    }
}

/*
 * Inflates the text-link ad layout, with its icon, button, content, logo and close views, into
 * this FrameLayout. Only the close area is measured: getCloseRect reports the screen bounds of the
 * close layout in the shared bounds Rect. The description, permission and privacy getters each
 * return a new empty Rect, since this class holds no views for them.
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

import androidx.annotation.Nullable;

import com.weltadex.cqadsdk.R;

public class TextLinkAdView extends IAdView {
    private ImageView iconView;
    private TextView buttonView;
    private TextView contentView;
    private ViewGroup contentLayout;
    private ImageView logoView;
    private ViewGroup closeLayout;

    private Rect bounds = new Rect();

    public TextLinkAdView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Position comes from getLocationOnScreen and size from the last measure pass, so before any
     * measure pass the rectangle has zero size. For example, origin (680, 12) and size 36 by 36
     * give (680, 12, 716, 48).
     */
    @Override
    public Rect getCloseRect() {
        View view = closeLayout;
        bounds.setEmpty();
        int[] position = new int[2];
        view.getLocationOnScreen(position);
        bounds.left = position[0];
        bounds.top = position[1];
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        bounds.right = position[0] + width;
        bounds.bottom = position[1] + height;
        return bounds;
    }

    @Override
    Rect getDescriptionViewRect() {
        return new Rect();
    }

    @Override
    Rect getPermissionViewRect() {
        return new Rect();
    }

    @Override
    Rect getPrivacyViewRect() {
        return new Rect();
    }

    public TextLinkAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.cq_sdk_include_text_link, this);
        iconView = findViewById(R.id.icon_ad_text_link);
        buttonView = findViewById(R.id.btn_ad_text_link);
        contentView = findViewById(R.id.content_ad_text_link);
        contentLayout = findViewById(R.id.content_ad_text_link_layout);
        logoView = findViewById(R.id.logo_ad_text_link);
        closeLayout = findViewById(R.id.close_ad_text_link_layout);
    }
}

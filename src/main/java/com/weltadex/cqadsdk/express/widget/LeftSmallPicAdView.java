/*
 * Inflates the left-small-picture layout and exposes only one measured rectangle: getCloseRect
 * reports the screen bounds of the picture view, while the description, permission and privacy
 * getters each return a new empty Rect.
 */
package com.weltadex.cqadsdk.express.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.weltadex.cqadsdk.R;

public class LeftSmallPicAdView extends IAdView {
    private ImageView imageView;
    private Rect bounds = new Rect();

    public LeftSmallPicAdView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Fills the shared bounds field from the picture's screen position plus measured size; for
     * example, position (10, 50) and size 80 by 60 give (10, 50, 90, 110). The same Rect instance
     * is returned on every call.
     */
    @Override
    public Rect getCloseRect() {
        View view = imageView;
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

    public LeftSmallPicAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.cq_sdk_include_left_small_picture, this);
        imageView = findViewById(R.id.cq_pic);
    }
}

/*
 * Inflates a left-small-picture variant with picture, title and description views, and reports no
 * measured rectangles, because every getter yields an empty Rect.
 */
package com.weltadex.cqadsdk.express.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.weltadex.cqadsdk.R;

public class LeftSmallPicAdView1 extends IAdView {
    private Rect bounds = new Rect();

    private ImageView picView;
    private TextView titleView;
    private TextView descView;

    /**
     * Forwards -1 as defStyleAttr, so layout inflation happens only in the three-argument
     * constructor.
     */
    public LeftSmallPicAdView1(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Returns the bounds field, which nothing in this class writes, so it stays at (0, 0, 0, 0)
     * unless a caller changes the returned instance.
     */
    @Override
    public Rect getCloseRect() {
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

    public LeftSmallPicAdView1(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.cq_sdk_include_left_small_picture_1, this);
        picView = findViewById(R.id.cq_pic);
        titleView = findViewById(R.id.cq_title);
        descView = findViewById(R.id.cq_desc);
    }
}

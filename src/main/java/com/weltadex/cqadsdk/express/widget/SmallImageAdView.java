/*
 * Inflates the left-picture layout and takes the download-information rectangles from the
 * DownloadTipInfo container, which supplies the description, permission-link and privacy-link
 * views. Those three getters measure through measureViewRect and return a new Rect each time.
 * getCloseRect instead measures the picture view into the reused bounds field.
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
import com.weltadex.cqadsdk.widgets.DownloadTipInfo;

public class SmallImageAdView extends IAdView {
    private ImageView picView;
    private DownloadTipInfo downloadTipInfo;
    private Rect bounds = new Rect();

    public SmallImageAdView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Allocates a fresh Rect per call, so results from the description, permission and privacy
     * getters can be held together without overwriting one another. For example, a view at (0,
     * 400) measured 200 by 24 gives (0, 400, 200, 424).
     */
    private static Rect measureViewRect(View view) {
        Rect rect = new Rect();
        rect.setEmpty();
        int[] position = new int[2];
        view.getLocationOnScreen(position);
        rect.left = position[0];
        rect.top = position[1];
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        rect.right = position[0] + width;
        rect.bottom = position[1] + height;
        return rect;
    }

    /**
     * Unlike measureViewRect, this overwrites and returns the shared bounds field, so earlier
     * results from this method change too.
     */
    @Override
    public Rect getCloseRect() {
        View view = picView;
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
        return measureViewRect(downloadTipInfo.getAppDescriptionView());
    }

    @Override
    Rect getPermissionViewRect() {
        return measureViewRect(downloadTipInfo.getAppPermissionLinkView());
    }

    @Override
    Rect getPrivacyViewRect() {
        return measureViewRect(downloadTipInfo.getAppPrivacyLinkView());
    }

    public SmallImageAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.cq_sdk_include_left_pic, this);
        picView = findViewById(R.id.cq_pic);
        downloadTipInfo = findViewById(R.id.cll_download_info_container);
    }
}

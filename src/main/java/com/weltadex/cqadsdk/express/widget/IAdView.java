/*
 * Abstract FrameLayout base for the express ad layouts; each subclass inflates its own content and
 * reports on-screen rectangles for its close, description, permission and privacy areas.
 */
package com.weltadex.cqadsdk.express.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class IAdView extends FrameLayout {
    public IAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public IAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The result is in screen coordinates; several subclasses return one reused Rect instance
     * here.
     */
    abstract Rect getCloseRect();

    /**
     * 获取应用描述视图矩形
     */
    abstract Rect getDescriptionViewRect();

    /**
     * 获取应用权限视图矩形
     */
    abstract Rect getPermissionViewRect();

    /**
     * 获取应用隐私权限链接矩形
     */
    abstract Rect getPrivacyViewRect();
}

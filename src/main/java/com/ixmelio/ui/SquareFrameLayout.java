/*
 * Frame layout whose height is forced to follow its width. onMeasure hands the width spec to the
 * parent measure as both dimensions, so children and the layout's own size are computed as if the
 * height constraint equalled the width constraint.
 */
package com.ixmelio.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout
{
    public SquareFrameLayout(Context context)
    {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Passing widthMeasureSpec twice discards the real height constraint; for example, a
        // 300px-wide slot yields a 300x300 layout whatever the parent allows vertically.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

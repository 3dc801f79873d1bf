/*
 * Clips an ImageView's drawing to a closed curved outline that is rebuilt on every size change and
 * applied in onDraw before the image is painted. The outline runs through the midpoints of the
 * four edges of a width-by-width square, so the visible area is always square even if the view is
 * taller.
 */
package com.ixmelio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ShapeImageView extends ImageView
{
    private Path path;

    public ShapeImageView(Context context)
    {
        super(context);
    }

    public ShapeImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        path = new Path();
        // For w = 100: cx = 50, x = 10, farEdge = 88.75; the curves start and end at (50,100),
        // (0,50), (50,0) and (100,50), with control points pulled toward the corners.
        float cx = w / 2.0F;
        float x = 0.1F * w;
        float farEdge = w * 0.8875F;
        // rounded square outline built from four cubic curves, sized by the width only
        path.moveTo(cx, w);
        path.cubicTo(x, w, 0, farEdge, 0, cx);
        path.cubicTo(0, x, x, 0, cx, 0);
        path.cubicTo(farEdge, 0, w, x, w, cx);
        path.cubicTo(w, farEdge, farEdge, w, cx, w);
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (canvas != null)
        {
            // Clipping before super.onDraw means everything the ImageView draws, background
            // included, is cut to the path.
            canvas.clipPath(path);
            super.onDraw(canvas);
        }
    }
}

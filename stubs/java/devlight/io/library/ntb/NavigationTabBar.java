/*
 * Stand-in for NavigationTabBar (devlight.io.library.ntb, not served): a row of tabs, each model
 * drawn as its icon and title with an optional badge; the selected tab follows a ViewPager and a
 * tapped tab selects that page.
 */
package devlight.io.library.ntb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NavigationTabBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private List<Model> models = new ArrayList<>();
    private ViewPager pager;
    private int index;

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * dp);
    }

    public static class Model {
        private final Drawable icon;
        private final String title;
        private String badgeTitle;
        private View bar;

        public Model(Drawable icon, String title) {
            this.icon = icon;
            this.title = title;
        }

        /** Shows the text as this tab's badge; null hides the badge. */
        public void setBadgeTitle(String badgeTitle) {
            this.badgeTitle = badgeTitle;
            if (bar != null) bar.invalidate();
        }
    }

    public void setModels(List<Model> models) {
        this.models = models;
        for (Model model : models) model.bar = this;
        invalidate();
    }

    public List<Model> getModels() {
        return models;
    }

    public void setViewPager(ViewPager viewPager) {
        setViewPager(viewPager, viewPager.getCurrentItem());
    }

    public void setViewPager(ViewPager viewPager, int index) {
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                NavigationTabBar.this.index = position;
                invalidate();
            }
        });
        setModelIndex(index);
    }

    public void setModelIndex(int index) {
        this.index = index;
        if (pager != null) pager.setCurrentItem(index);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize((int) (56 * dp), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !models.isEmpty()) {
            setModelIndex(Math.min(models.size() - 1, (int) (event.getX() * models.size() / getWidth())));
        }
        return true;
    }

    /**
     * Only icons, titles and red badges are drawn, with the selected tab opaque and the rest
     * faded; the library also draws a coloured background and an animated pointer under the
     * selected tab.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (models.isEmpty()) return;
        float width = (float) getWidth() / models.size();
        int size = (int) (24 * dp);
        for (int i = 0; i < models.size(); i++) {
            Model model = models.get(i);
            int center = (int) (width * i + width / 2);
            int alpha = i == index ? 255 : 120;
            if (model.icon != null) {
                model.icon.setBounds(center - size / 2, (int) (6 * dp), center + size / 2, (int) (6 * dp) + size);
                model.icon.setAlpha(alpha);
                model.icon.draw(canvas);
            }
            paint.setColor(Color.DKGRAY);
            paint.setAlpha(alpha);
            if (model.title != null) canvas.drawText(model.title, center, getHeight() - 8 * dp, paint);
            if (model.badgeTitle != null) {
                paint.setColor(Color.RED);
                canvas.drawCircle(center + size / 2, 8 * dp, 8 * dp, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(model.badgeTitle, center + size / 2, 12 * dp, paint);
            }
        }
    }
}

/*
 * Moves a FloatingActionButton inside a CoordinatorLayout so it stays clear of the view with id
 * playback_controls_container, and hides or shows it as content scrolls vertically. Because
 * layoutDependsOn names that container, the coordinator calls onDependentViewChanged each time the
 * container changes. The button is animated upward while the container has height and back to zero
 * when the height becomes 0. The visible flag stops the upward animation from restarting on every
 * change. When the container is removed, a Handler shows the button again one second later.
 */
package com.ixmelio.behaviors;

import android.content.Context;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;

import com.ixmelio.R;
import com.ixmelio.util.LogTags;

public class ScrollingFABBehavior extends FloatingActionButton.Behavior {
    private static final String TAG = LogTags.tag("ScrollingFABBehavior");
    /**
     * True while the button sits at its resting translation. It is set false as soon as the raise
     * animation starts, so further layout changes of a tall container do not restart it, and set
     * true again when the container's height drops to 0.
     */
    private boolean visible = true;
    /**
     * Created on the first removal of the container and reused afterwards; the no-argument Handler
     * constructor binds it to the calling thread's Looper.
     */
    private Handler handler;

    /**
     * This is the constructor signature CoordinatorLayout uses when the behavior is named in a
     * layout attribute; neither argument is used.
     */
    public ScrollingFABBehavior(Context context, AttributeSet attributeSet) {
        super();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return dependency.getId() == R.id.playback_controls_container || super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, final FloatingActionButton child, View dependency) {
        if (dependency.getId() == R.id.playback_controls_container) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();

            if (visible && dependency.getHeight() > 0) {
                visible = false;
                int fabBottomMargin = layoutParams.bottomMargin;

                ViewPropertyAnimator animator = child.animate();

                int height = dependency.getHeight();
                int childHeight = child.getHeight();
                // Example: a container 200 px high, a 56 px button and a 16 px bottom margin give
                // -200 + 14 = -186, then -170 after the margin, so the button moves up 170 px.
                int targetY = -height + childHeight/4;
                targetY += fabBottomMargin; // add the FAB's bottom margin

                animator.translationY(targetY)
                        .setInterpolator(new LinearInterpolator())
                        .start();

            } else if (dependency.getHeight() == 0) {
                // Only an exact height of 0 resets the button; a container that still has height
                // while the button is already raised changes nothing.
                visible = true;
                child.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
            }
            // Reports the child as changed for this dependency even when neither branch above ran.
            return true;
        }
        return super.onDependentViewChanged(parent, child, dependency);
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, final FloatingActionButton child, final View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        if (handler == null) {
            handler = new Handler();
        }
        // The Runnable captures child and runs on the handler's thread after 1000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                child.show();
            }
        }, 1000);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // A positive consumed scroll hides the FAB and a negative one shows it again. Hidden, it
        // is left invisible, not gone, as CoordinatorLayout sends no scroll to a gone child.
        if (dyConsumed > 0 && child.isShown()) {
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0 && !child.isShown()) {
            child.show();
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {

        if (handler != null) {
            handler.removeMessages(0);
        }
        // A nested scroll is accepted only when the axes value is exactly SCROLL_AXIS_VERTICAL, so
        // a scroll that reports both axes is declined and onNestedScroll is not called for it.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }
}

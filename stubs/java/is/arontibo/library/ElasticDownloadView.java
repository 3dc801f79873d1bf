/*
 * Stand-in for ElasticDownload's view (is.arontibo.library, not served): a plain progress bar with
 * a state text instead of the animation.
 */
package is.arontibo.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ElasticDownloadView extends FrameLayout {
    private final ProgressBar bar;
    private final TextView state;

    public ElasticDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        state = new TextView(context);
        state.setGravity(Gravity.CENTER);
        column.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        column.addView(state);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Starts a run (the library's intro animation). */
    public void startIntro() {
        bar.setProgress(0);
        state.setText("Loading…");
    }

    /** Shows the run as finished. */
    public void success() {
        bar.setProgress(100);
        state.setText("Done");
    }

    /** Shows the run as failed. */
    public void fail() {
        state.setText("Failed");
    }

    public void setProgress(float progress) {
        bar.setProgress((int) progress);
    }
}

/*
 * Stand-in for SweetAlert's dialog (cn.pedant.SweetAlert, not served): a plain dialog built in
 * code with the alert type as a coloured header word, a title, a content text and cancel/confirm
 * buttons.
 */
package cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SweetAlertDialog extends Dialog {
    private static final String[] TYPE_WORDS = {"", "Error", "Success", "Warning", "", "Please wait"};
    private static final int[] TYPE_COLORS = {0, Color.RED, 0xff2e7d32, 0xffef6c00, 0, Color.GRAY};

    private final TextView title;
    private final TextView content;
    private final Button cancel;
    private final Button confirm;
    private OnSweetClickListener cancelListener;
    private OnSweetClickListener confirmListener;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);
        TextView header = new TextView(context);
        header.setText(TYPE_WORDS[alertType]);
        header.setTextColor(TYPE_COLORS[alertType]);
        header.setVisibility(TYPE_WORDS[alertType].isEmpty() ? View.GONE : View.VISIBLE);
        title = new TextView(context);
        title.setTextSize(20);
        content = new TextView(context);
        content.setVisibility(View.GONE);
        cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setVisibility(View.GONE);
        cancel.setOnClickListener(v -> click(cancelListener));
        confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(v -> click(confirmListener));
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(cancel);
        buttons.addView(confirm);
        root.addView(header);
        root.addView(title);
        root.addView(content);
        root.addView(buttons);
        setContentView(root);
    }

    private void click(OnSweetClickListener listener) {
        if (listener != null) listener.onClick(this);
        else dismiss();
    }

    /** Sets the title. */
    public SweetAlertDialog setTitleText(String text) {
        title.setText(text);
        return this;
    }

    /** Sets the content text; none hides it. */
    public SweetAlertDialog setContentText(String text) {
        content.setText(text);
        content.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    /** Shows or hides the cancel button. */
    public SweetAlertDialog showCancelButton(boolean showCancel) {
        cancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        return this;
    }

    /** Sets the cancel button's text; a text also shows the button. */
    public SweetAlertDialog setCancelText(String text) {
        if (text != null) {
            cancel.setText(text);
            showCancelButton(true);
        }
        return this;
    }

    /** Sets the cancel listener; without one the button dismisses the dialog. */
    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelListener = listener;
        return this;
    }

    /** Sets the confirm button's text. */
    public SweetAlertDialog setConfirmText(String text) {
        if (text != null) confirm.setText(text);
        return this;
    }

    /** Sets the confirm listener; without one the button dismisses the dialog. */
    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }

    /** Dismisses the dialog (the library animates this). */
    public void dismissWithAnimation() {
        dismiss();
    }
}

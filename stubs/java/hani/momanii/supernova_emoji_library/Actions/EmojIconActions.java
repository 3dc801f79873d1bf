/*
 * Stand-in for SuperNova-Emoji's EmojIconActions (not served): there is no emoji popup, so the
 * emoji button brings up the soft keyboard (which has emoji) on the input; opening and closing of
 * the keyboard is reported to the KeyboardListener, read off the root view's visible frame.
 */
package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions {
    private final View rootView;
    private final EmojiconEditText input;
    private final ImageView emojiButton;
    private final InputMethodManager imm;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::checkKeyboard;
    private KeyboardListener keyboardListener;
    private boolean keyboardOpen;

    public interface KeyboardListener {
        void onKeyboardOpen();

        void onKeyboardClose();
    }

    public EmojIconActions(Context context, View rootView, EmojiconEditText input, ImageView emojiButton) {
        this.rootView = rootView;
        this.input = input;
        this.emojiButton = emojiButton;
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** Wires the emoji button to the keyboard and starts watching the keyboard. */
    public void ShowEmojIcon() {
        emojiButton.setOnClickListener(v -> {
            input.requestFocus();
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /** Closes the keyboard and stops watching it. */
    public void closeEmojIcon() {
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    public void setKeyboardListener(KeyboardListener listener) {
        keyboardListener = listener;
    }

    private void checkKeyboard() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int screen = rootView.getRootView().getHeight();
        boolean open = screen - visible.bottom > screen / 4;
        if (open == keyboardOpen) return;
        keyboardOpen = open;
        if (keyboardListener == null) return;
        if (open) keyboardListener.onKeyboardOpen();
        else keyboardListener.onKeyboardClose();
    }
}

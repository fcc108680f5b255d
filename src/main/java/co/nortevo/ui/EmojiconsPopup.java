/*
 * The content is a backspace button over the grid, full width and 250 dp high until a keyboard
 * height is measured. Once setSizeForSoftKeyboard is installed, each layout pass measures the gap
 * under rootView's visible frame. Above 100 dp the keyboard counts as open: the popup takes that
 * height, and any show requested while the keyboard was closed happens now. Otherwise the keyboard
 * counts as closed. Without that listener, showAtBottomPending with the keyboard closed never
 * shows anything.
 */
package co.nortevo.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * The emoji grid with a backspace key, shown over the soft keyboard at the bottom of rootView.
 * setSizeForSoftKeyboard() watches rootView's layout to learn whether the keyboard is open and
 * how high it is.
 */
public class EmojiconsPopup extends PopupWindow {

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);
        void onKeyboardClose();
    }

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    private final View rootView;
    private final EmojiconGridView grid;
    /**
     * Only the layout listener changes this; it stays false until setSizeForSoftKeyboard has seen
     * an open keyboard.
     */
    private boolean keyBoardOpen;
    /**
     * Set when a show is requested with the keyboard closed, and cleared the first time the
     * keyboard is then seen open.
     */
    private boolean pendingOpen;
    private OnSoftKeyboardOpenCloseListener keyboardListener;
    private OnEmojiconBackspaceClickedListener backspaceListener;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        float density = context.getResources().getDisplayMetrics().density;

        Button backspace = new Button(context);
        backspace.setText("\u232B");
        backspace.setOnClickListener(v -> {
            if (backspaceListener != null)
                backspaceListener.onEmojiconBackspaceClicked(v);
        });
        grid = new EmojiconGridView(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams backspaceParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        backspaceParams.gravity = Gravity.END;
        layout.addView(backspace, backspaceParams);
        // A height of 0 with weight 1 lets the grid take all the height left under the backspace
        // button.
        layout.addView(grid, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(layout);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(Math.round(250 * density));
    }

    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            rootView.getWindowVisibleDisplayFrame(visible);
            // The gap between the window bottom and the visible frame: a 2000 px root whose frame
            // ends at 1200 gives 800 px, above the 300 px that 100 dp makes at density 3.0, so the
            // keyboard counts as open.
            int height = rootView.getRootView().getHeight() - visible.bottom;
            if (height > 100 * rootView.getResources().getDisplayMetrics().density) {
                setHeight(height);
                // The open and close callbacks fire only when the state changes, not on every
                // layout pass.
                if (!keyBoardOpen && keyboardListener != null)
                    keyboardListener.onKeyboardOpen(height);
                keyBoardOpen = true;
                if (pendingOpen) {
                    pendingOpen = false;
                    showAtBottom();
                }
            } else {
                if (keyBoardOpen && keyboardListener != null)
                    keyboardListener.onKeyboardClose();
                keyBoardOpen = false;
            }
        });
    }

    public boolean isKeyBoardOpen() {
        return keyBoardOpen;
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /** Shows the popup once the soft keyboard has opened. */
    public void showAtBottomPending() {
        if (keyBoardOpen)
            showAtBottom();
        else
            pendingOpen = true;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        keyboardListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        grid.listener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        backspaceListener = listener;
    }
}

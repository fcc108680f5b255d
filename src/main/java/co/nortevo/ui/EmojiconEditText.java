/*
 * A plain EditText subclass; emoji reach it as ordinary text, with no special rendering of its
 * own.
 */
package co.nortevo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The chat input; emoji are plain Unicode text, drawn by the system font. */
public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

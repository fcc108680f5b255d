/*
 * A plain TextView subclass with one constructor for code and one for inflated layouts; emoji are
 * drawn as ordinary text.
 */
package co.nortevo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A message text; emoji are plain Unicode text, drawn by the system font. */
public class EmojiconTextView extends TextView {

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

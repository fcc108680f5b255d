/*
 * A ListView subclass that adds nothing beyond the constructor layouts inflate through.
 */
package co.nortevo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list of chat messages; a plain ListView. */
public class ChatListView extends ListView {

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

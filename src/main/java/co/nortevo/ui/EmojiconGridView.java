/*
 * Builds one Emojicon per code point and shows each as a centred 28 sp text cell in auto-fit
 * columns 48 dp wide. A tap hands the tapped Emojicon to the package-visible listener field, which
 * EmojiconsPopup sets.
 */
package co.nortevo.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import co.nortevo.ui.emoji.Emojicon;

/** The grid of the emoji popup: the Unicode emoticons U+1F600 to U+1F64F. */
public class EmojiconGridView extends GridView {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    OnEmojiconClickedListener listener;

    public EmojiconGridView(Context context) {
        super(context);
        final List<Emojicon> emojicons = new ArrayList<>();
        // The bound is inclusive, so the grid holds 0x1F64F - 0x1F600 + 1 = 80 items.
        for (int cp = 0x1F600; cp <= 0x1F64F; cp++)
            emojicons.add(new Emojicon(cp));

        setNumColumns(AUTO_FIT);
        setColumnWidth(Math.round(48 * getResources().getDisplayMetrics().density));
        setAdapter(new ArrayAdapter<Emojicon>(context, 0, emojicons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused as a TextView; the layout id 0 given to the adapter is
                // never inflated, because getView builds every cell itself.
                TextView view = convertView != null ? (TextView) convertView : new TextView(getContext());
                view.setTextSize(28);
                view.setGravity(Gravity.CENTER);
                view.setText(getItem(position).getEmoji());
                return view;
            }
        });
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null)
                listener.onEmojiconClicked(emojicons.get(position));
        });
    }
}

/*
 * Only group 0 has children: one per sticker read from the typed array at construction. Each child
 * is a 120 dp high image, and a tap on it calls ChatFragment.sendSticker with that Sticker. Group
 * and child ids are their positions; they stay stable because neither list changes after
 * construction.
 */
package co.nortevo.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import co.nortevo.ChatFragment;

/**
 * The sticker drawer: one group per header; the first holds the stickers of the array, whose
 * items are drawables named sticker_<group>_<number>. A tap on a sticker sends it in the chat.
 */
public class StickerAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String> headers;
    private final ChatFragment chatFragment;
    private final List<Sticker> stickers = new ArrayList<>();

    public StickerAdapter(Context context, int arrayResId, List<String> headers, ChatFragment chatFragment) {
        this.context = context;
        this.headers = headers;
        this.chatFragment = chatFragment;
        Resources res = context.getResources();
        TypedArray array = res.obtainTypedArray(arrayResId);
        for (int i = 0; i < array.length(); i++) {
            int id = array.getResourceId(i, 0);
            // Each entry name must split on "_" into at least three parts; "sticker_cats_3" gives
            // group "cats" and number "3".
            String[] parts = res.getResourceEntryName(id).split("_");
            stickers.add(new Sticker(parts[1], parts[2], id));
        }
        // The typed array is recycled once all the ids are copied out, as TypedArray requires.
        array.recycle();
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupPosition == 0 ? stickers.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Ignores groupPosition, which holds because only group 0 reports any children.
        return stickers.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = convertView != null ? (TextView) convertView : new TextView(context);
        int pad = dp(12);
        // Left padding is 36 dp, against 12 dp on the other sides.
        view.setPadding(pad * 3, pad, pad, pad);
        view.setText(headers.get(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ImageView view = convertView != null ? (ImageView) convertView : new ImageView(context);
        final Sticker sticker = stickers.get(childPosition);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp(120)));
        view.setPadding(dp(8), dp(8), dp(8), dp(8));
        view.setImageResource(sticker.drawableId);
        // The listener is replaced on every bind, so a recycled view always sends the sticker it
        // now shows.
        view.setOnClickListener(v -> chatFragment.sendSticker(sticker));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}

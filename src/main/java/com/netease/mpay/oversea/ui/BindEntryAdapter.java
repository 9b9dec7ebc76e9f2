/*
 * Turns a list of channel entries into rows of a bind-selection list. Each row shows the channel's
 * icon and name, then either a bound label with a status text or a bind prompt. The visible and
 * highlighted flags in each entry's state decide which views show and whether the row takes taps.
 * Rows that take taps report them, debounced, to the listener given at construction. The
 * constructor keeps a reference to the list it is given rather than copying it, so count and rows
 * read whatever that list holds when asked.
 */
package com.netease.mpay.oversea.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.widget.WindowUtil;

import java.util.ArrayList;

public class BindEntryAdapter extends BaseAdapter {
    protected int bindType;
    protected Context context;
    protected ArrayList<ChannelItem<ChannelItem.ChannelState>> entries;
    protected OnEntryClickListener listener;

    public interface OnEntryClickListener {
        void onEntryClick(ChannelItem<ChannelItem.ChannelState> channelItem);
    }

    public BindEntryAdapter(Context context, int i, ArrayList<ChannelItem<ChannelItem.ChannelState>> arrayList, OnEntryClickListener onEntryClickListener) {
        this.context = context;
        this.bindType = i;
        this.entries = arrayList;
        this.listener = onEntryClickListener;
    }

    @Override
    public int getCount() {
        return this.entries.size();
    }

    @Override
    public Object getItem(int i) {
        // An index at or past the end gives null instead of throwing; a negative index still
        // reaches ArrayList.get and throws.
        if (i < this.entries.size()) {
            return this.entries.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The item id is just the position, so ids are not stable when the list changes order.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        boolean z;
        // Recycled rows are reused and only a missing row is inflated, so every branch below sets
        // the visibility of each view itself and never relies on the layout's defaults.
        if (view == null) {
            view = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.netease_mpay_oversea__select_bind_entry, viewGroup, false);
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.netease_mpay_oversea__bind_channel_icon);
        TextView textView = (TextView) view.findViewById(R.id.netease_mpay_oversea__bind_channel_name);
        TextView textView2 = (TextView) view.findViewById(R.id.netease_mpay_oversea__bind_channel_username);
        View findViewById = view.findViewById(R.id.netease_mpay_oversea__bind_text);
        TextView textView3 = (TextView) view.findViewById(R.id.netease_mpay_oversea__unbind_text);
        View findViewById2 = view.findViewById(R.id.netease_mpay_oversea__enter);
        final ChannelItem<ChannelItem.ChannelState> channelItem = this.entries.get(i);
        imageView.setImageDrawable(channelItem.data.button.getIcon());
        imageView.setVisibility(0);
        textView.setText(channelItem.data.button.getText());
        textView.setVisibility(0);
        // For a visible entry, the row takes taps only when it is highlighted: a highlighted entry
        // shows the go-unbind text and the enter arrow, and an entry that is not highlighted shows
        // the bound text with no arrow.
        if (channelItem.data.visible) {
            textView2.setText(channelItem.data.label);
            textView2.setVisibility(0);
            z = channelItem.data.highlighted;
            findViewById.setVisibility(8);
            int i2 = R.string.netease_mpay_oversea__go_unbind;
            if (!channelItem.data.highlighted) {
                i2 = R.string.netease_mpay_oversea__bound;
            }
            textView3.setText(i2);
            textView3.setVisibility(0);
            findViewById2.setVisibility(channelItem.data.highlighted ? 0 : 8);
        } else {
            z = true;
            textView2.setVisibility(8);
            findViewById.setVisibility(0);
            textView3.setVisibility(8);
            findViewById2.setVisibility(0);
        }
        view.setClickable(z);
        view.setEnabled(z);
        if (z) {
            view.setOnClickListener(new WindowUtil.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View view2) {
                    // The listener may be null, in which case a tap does nothing.
                    if (BindEntryAdapter.this.listener != null) {
                        BindEntryAdapter.this.listener.onEntryClick(channelItem);
                    }
                }
            });
            return view;
        }
        // The listener is cleared so that a recycled row which took taps earlier does not keep
        // firing for an entry that should not take them.
        view.setOnClickListener(null);
        return view;
    }
}

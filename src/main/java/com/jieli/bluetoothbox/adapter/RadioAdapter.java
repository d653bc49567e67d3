/*
 * Lists FM stations in a RecyclerView, one item per map in mData, showing the station frequency as
 * "FM x.xx MHz". The item at mCurrPlayingIndex gets a running VU meter, red text and the selected
 * state; every other item gets a paused, hidden meter and black text. setPlayingIndex moves that
 * mark and rebinds all items. Clicks and long clicks go to an optional listener with the holder's
 * current layout position.
 */
package com.jieli.bluetoothbox.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * FM List Adapter
 */
public class RadioAdapter extends RecyclerView.Adapter<RadioAdapter.ListViewHolder> {

    private String tag = getClass().getSimpleName();

    private Context mContext;
    /**
     * One map per station; onBindViewHolder reads the "station_frequency" key and unboxes it to
     * int, so a map without that key throws a NullPointerException.
     */
    private List<Map<String, Integer>> mData;
    private LayoutInflater mInflater;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Index of the playing station; -1 matches no position, so no item shows the meter.
     */
    private int mCurrPlayingIndex = -1;

    public RadioAdapter(Context context, List<Map<String, Integer>> data, int playIndex) {
        this.mContext = context;
        this.mData = data;
        this.mCurrPlayingIndex = playIndex;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.fm_item, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ListViewHolder holder, final int position) {
        Map<String, Integer> radios = mData.get(position);
        // A null entry skips text, color and meter setup, so a recycled holder keeps what it
        // showed before.
        if (radios != null) {
            String shownFrequency = getShownFrequency(radios.get("station_frequency"));
            // A non-positive frequency gives an empty string, which clears the previous text.
            if (!TextUtils.isEmpty(shownFrequency)) {
                holder.mText2.setText(shownFrequency);
            } else {
                holder.mText2.setText("");
            }
            if (mCurrPlayingIndex == position) {
                holder.vuMeterView.resume(true);
                holder.vuMeterView.setVisibility(View.VISIBLE);
                holder.mText2.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_light));
                holder.itemView.setSelected(true);
            } else {
                holder.mText2.setTextColor(mContext.getResources().getColor(android.R.color.black));
                holder.itemView.setSelected(false);
                holder.vuMeterView.pause();
                holder.vuMeterView.setVisibility(View.INVISIBLE);
            }
        }

        // 如果设置了回调，则设置点击事件
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not captured at bind time, so
                    // it follows items that moved without a rebind.
                    int pos = holder.getLayoutPosition();
                    if (mOnItemClickListener != null)
                        mOnItemClickListener.onItemClick(view, pos);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int pos = holder.getLayoutPosition();
                    if (mOnItemClickListener != null)
                        mOnItemClickListener.onItemLongClick(view, pos);
                    // Returning false leaves the long press unconsumed, so the view can also
                    // deliver an ordinary click on release.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {

        // A null list gives zero items.
        return mData != null ? mData.size() : 0;
    }

    public void setPlayingIndex(int position) {
        Log.w(tag, "position=" + position + ", set position=" + mCurrPlayingIndex);
        mCurrPlayingIndex = position;
        // Rebinds every item so the old playing row loses its meter and red text and the new one
        // gains them.
        notifyDataSetChanged();
    }

    /**
     * Takes a frequency in tenths of a MHz: 875 becomes 8750, head 87 and last 50, giving "FM
     * 87.50 MHz". Locale.US keeps the dot as separator; zero or negative input gives an empty
     * string.
     */
    private static String getShownFrequency(int frequency) {
        String result = "";
        if (frequency > 0) {
            frequency *= 10;
            int head = frequency / 100;
            int last = frequency % 100;
            result = String.format(Locale.US, "FM %d.%02d MHz", head, last);
        }
        return result;
    }

    /**
     * Null removes the callback; items bound afterwards get no click listeners, and listeners
     * already set do nothing since they recheck the field.
     */
    public void setOnItemClickListener(@Nullable OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    static class ListViewHolder extends RecyclerView.ViewHolder {
        VuMeterView vuMeterView;
        TextView mText2;
        View itemRight;

        ListViewHolder(View itemView) {
            super(itemView);
            vuMeterView = itemView.findViewById(R.id.vumeter);
            mText2 = itemView.findViewById(R.id.text2);
            itemRight = itemView.findViewById(R.id.item_right);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
}

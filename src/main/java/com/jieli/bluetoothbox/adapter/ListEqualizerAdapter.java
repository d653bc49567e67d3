/*
 * Binds CommonInfo entries to a RecyclerView of equalizer rows, each laid out with a title and a
 * vertical seek bar. Binding sets the title when it is non-empty and logs the entry's value.
 * Clicks and long presses go to an optional listener with the row's current layout position.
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
import com.jieli.bluetoothbox.bean.CommonInfo;
import com.jieli.bluetoothbox.lib.VerticalSeekBar;

import java.util.List;

public class ListEqualizerAdapter extends RecyclerView.Adapter<ListEqualizerAdapter.ListViewHolder> {

    String tag = getClass().getSimpleName();

    private List<CommonInfo> mData;
    private LayoutInflater mInflater;

    public ListEqualizerAdapter(Context context, List<CommonInfo> data) {
        mData = data;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_equalizer_item, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ListViewHolder holder, int position) {
        CommonInfo commonInfo = mData.get(position);
        if (!TextUtils.isEmpty(commonInfo.getTitle())) {
            holder.mTitle.setText(commonInfo.getTitle());
        }
        if (commonInfo.getValue() != null) {
            Log.e(tag, "commonInfo.getValue =" + commonInfo.getValue() + ", position=" + position);
        }
        // Handlers are attached only when a listener exists at bind time; each handler checks it
        // again at tap time, so clearing the listener later silences them without a rebind.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition();
                    if (mOnItemClickListener != null)
                        mOnItemClickListener.onItemClick(v, pos);

                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    if (mOnItemClickListener != null)
                        mOnItemClickListener.onItemLongClick(v, pos);
                    // Returning false leaves the long press unconsumed, so the row's click handler
                    // also runs when the press ends.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The row count is fixed at two and ignores mData, so the list passed in must hold at
        // least two entries, or binding position 1 throws IndexOutOfBoundsException.
        return 2;
    }


    /**
     * Holds the row's vertical seek bar and title text.
     */
    static class ListViewHolder extends RecyclerView.ViewHolder {
        VerticalSeekBar mSeeKBar;
        TextView mTitle;

        ListViewHolder(View itemView) {
            super(itemView);
            mSeeKBar = (VerticalSeekBar) itemView.findViewById(R.id.seek_bar);

            mTitle = (TextView) itemView.findViewById(R.id.information);
        }
    }

    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
}

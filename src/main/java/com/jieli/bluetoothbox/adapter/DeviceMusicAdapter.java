/*
 * Binds FilePathItem entries from the device's storage to a RecyclerView, drawing a folder or file
 * icon beside each name. The row whose file number equals the current playing number is shown in
 * red with a visible VU meter that runs or stops with the play state. Every other row is black,
 * with its meter hidden and stopped. setPlayNumber and setPlayingAnimation change that state and
 * rebind all rows. Clicks and long presses are forwarded to an optional listener with the row's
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
import com.jieli.bluetoothcontrol.FilePathItem;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.util.List;

public class DeviceMusicAdapter extends RecyclerView.Adapter<DeviceMusicAdapter.ListViewHolder> {

    private String tag = getClass().getSimpleName();

    private Context mContext;
    private List<FilePathItem> mData;
    private LayoutInflater mInflater;

    private int mCurrPlayingNum = -1;//-1为没开始播放,为了防止name之中有相同的
    /**
     * Starts true, so the first highlighted row animates until setPlayingAnimation(false) arrives.
     */
    private boolean isPlaying = true;

    public DeviceMusicAdapter(Context context, List<FilePathItem> data) {
        mContext = context;
        mData = data;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.dev_music_item, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ListViewHolder holder, int position) {
        FilePathItem filePathItem = mData.get(position);
        // An empty name clears the title, so a recycled row does not keep its previous text.
        if (!TextUtils.isEmpty(filePathItem.mShowName)) {
            holder.mTitle.setText(filePathItem.mShowName);
        } else {
            holder.mTitle.setText("");
        }
        if (filePathItem.mIsPath) {
            holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_folder, 0, 0, 0);
        } else {
            holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_file, 0, 0, 0);
        }
        Log.i(tag, "mCurrPlayingNum:" + mCurrPlayingNum + "---filePathItem.mFileNumber:" + filePathItem.mFileNumber);
        if (mCurrPlayingNum == filePathItem.mFileNumber) { //-1为没开始播放,为了防止name之中有相同的
            // Both branches set colour, meter visibility and meter state, because a recycled
            // holder still carries the previous row's settings.
            holder.mTitle.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_light));
            holder.vuMeterView.setVisibility(View.VISIBLE);
            if (isPlaying) {
                holder.vuMeterView.resume(true);
            } else {
                holder.vuMeterView.stop(true);
            }
        } else {
            holder.mTitle.setTextColor(mContext.getResources().getColor(android.R.color.black));
            holder.vuMeterView.setVisibility(View.INVISIBLE);
            holder.vuMeterView.stop(true);
        }

        // Handlers are attached only if a listener exists at bind time; setOnItemClickListener
        // does not rebind, so a listener set later reaches only rows bound afterwards.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The layout position is read at click time rather than captured at bind time,
                    // so the reported index stays right after items move without a rebind.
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
                    // Returning false leaves the long press unconsumed, so releasing the press
                    // also performs a normal click and onItemClick follows onItemLongClick.
                    return false;
                }
            });
        }
    }

    /**
     * Rebinds all rows even when the flag is unchanged, which starts or stops the meter on the
     * playing row.
     */
    public void setPlayingAnimation(boolean playOrPause) {
        isPlaying = playOrPause;
        Log.e(tag, "play or pause=" + playOrPause);
        notifyDataSetChanged();
    }

    /**
     * Skips the rebind when the number is unchanged; passing -1 removes the highlight as long as
     * no item has file number -1.
     */
    public void setPlayNumber(int number) {
        if (mCurrPlayingNum != number) {
            mCurrPlayingNum = number;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so onBindViewHolder is never asked to read it.
        return mData != null ? mData.size() : 0;
    }


    static class ListViewHolder extends RecyclerView.ViewHolder {
        VuMeterView vuMeterView;
        TextView mTitle;

        ListViewHolder(View itemView) {
            super(itemView);
            vuMeterView = (VuMeterView) itemView.findViewById(R.id.vumeter);
            mTitle = (TextView) itemView.findViewById(R.id.text2);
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

/*
 * Binds CommonInfo entries to a grid of equalizer presets, each shown as an icon button with a
 * title. A title turns bright blue when its entry reports itself selected and the adapter-wide
 * flag set by setSelectAll is true; otherwise it is black. Taps on the icon or on the rest of the
 * row, and long presses on the row, are reported to an optional listener with the row's current
 * layout position.
 */
package com.jieli.bluetoothbox.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.MyApplication;
import com.jieli.bluetoothbox.bean.CommonInfo;

import java.util.List;

public class GridEqualizerAdapter extends RecyclerView.Adapter<GridEqualizerAdapter.ListViewHolder> {

    private String tag = getClass().getSimpleName();

    private List<CommonInfo> mData;
    private LayoutInflater mInflater;

    /**
     * Global switch over per-item selection: false turns every title black regardless of each
     * entry's own selected state.
     */
    private boolean isSelect = true;//按键是否选中

    public GridEqualizerAdapter(Context context, List<CommonInfo> data) {
        mData = data;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.grid_equalizer_item, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ListViewHolder holder, int position) {
        CommonInfo commonInfo = mData.get(position);

        // Title and icon are set only when present; an empty title or a null icon leaves that view
        // as it was last bound.
        if (!TextUtils.isEmpty(commonInfo.getTitle())) {
            holder.mTitle.setText(commonInfo.getTitle());
        }

        if (commonInfo.getIcon() != null) {

            // View.setBackground exists from API 16, so older releases fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT > 15) {
                holder.mIcon.setBackground(commonInfo.getIcon());
            } else {
                holder.mIcon.setBackgroundDrawable(commonInfo.getIcon());
            }

        }
        if (commonInfo.isSelected() && isSelect) {
            holder.mTitle.setTextColor(MyApplication.getInstance().getResources().getColor(android.R.color
                    .holo_blue_bright));
        } else {
            holder.mTitle.setTextColor(MyApplication.getInstance().getResources().getColor(android.R.color.black));
        }

        if (mOnItemClickListener != null) {
            // The icon button handles its own clicks, so a tap on it reaches this handler and not
            // the row's; both handlers report onItemClick with the same position.
            holder.mIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition();
                    if (mOnItemClickListener != null)
                        mOnItemClickListener.onItemClick(v, pos);
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition();
                    Log.i(tag, "OnItemClick " + pos);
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
                    // Returning false lets the row also run its click handler when the press ends,
                    // so a long press reports both callbacks.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mData != null ? mData.size() : 0;
    }


    static class ListViewHolder extends RecyclerView.ViewHolder {
        TextView mTitle;
        ImageButton mIcon;

        ListViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.item_title);
            mIcon = (ImageButton) itemView.findViewById(R.id.item_icon);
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

    /**
     * Rebinds every row so that the new flag reaches all visible titles.
     */
    public void setSelectAll(boolean state) {
        isSelect = state;
        notifyDataSetChanged();
    }
}

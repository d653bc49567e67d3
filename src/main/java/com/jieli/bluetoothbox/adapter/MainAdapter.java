/*
 * Fills the main menu ListView from a list of maps, each keyed by a feature name such as music,
 * radio or setting. Each row shows the title and icon of the CommonInfo stored under its key.
 * updateList swaps the list and redraws. Rows come from one layout and are recycled through a
 * ViewHolder kept as the view's tag.
 */
package com.jieli.bluetoothbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.bean.CommonInfo;

import java.util.HashMap;
import java.util.List;

public class MainAdapter extends BaseAdapter {
    String tag = getClass().getSimpleName();

    private List<HashMap<String, CommonInfo>> mData;
    private LayoutInflater mInflater;

    public MainAdapter(Context context, List<HashMap<String, CommonInfo>> data) {
        mData = data;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the passed list by reference; a null list makes getCount return zero.
     */
    public void updateList(List<HashMap<String, CommonInfo>> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        // Null when no list is set; otherwise an index outside the list throws.
        return mData != null ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Delegates to BaseAdapter, which gives every row type 0, so all rows share one recycling
        // pool.
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder is created on every call but is kept only for a newly inflated view; a recycled
        // view brings back its tagged holder instead.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.main_item, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Child views are looked up again on every call, recycled rows included.
        holder.mTitle = (TextView) convertView.findViewById(R.id.item_title);
        holder.mIcon = (ImageView) convertView.findViewById(R.id.item_icon);

        HashMap<String, CommonInfo> hashMap = mData.get(position);
        // The key checks run in this order and later matches overwrite earlier ones: a map holding
        // both music and setting shows setting. A map with none of these keys leaves the views as
        // they were last bound.
        if (hashMap.containsKey("connection")) {
            holder.mTitle.setText(hashMap.get("connection").getTitle());
            holder.mIcon.setImageDrawable(hashMap.get("connection").getIcon());
        }

        if (hashMap.containsKey("bt_case")) {
            holder.mTitle.setText(hashMap.get("bt_case").getTitle());
            holder.mIcon.setImageDrawable(hashMap.get("bt_case").getIcon());
        }

        // udisk takes precedence over music, so with both keys present the music entry is skipped;
        // later keys can still overwrite udisk.
        if (hashMap.containsKey("udisk")) {
            holder.mTitle.setText(hashMap.get("udisk").getTitle());
            holder.mIcon.setImageDrawable(hashMap.get("udisk").getIcon());
        } else if (hashMap.containsKey("music")) {

            holder.mTitle.setText(hashMap.get("music").getTitle());
            holder.mIcon.setImageDrawable(hashMap.get("music").getIcon());
        }
        if (hashMap.containsKey("radio")) {
            holder.mTitle.setText(hashMap.get("radio").getTitle());
            holder.mIcon.setImageDrawable(hashMap.get("radio").getIcon());
        }

        if (hashMap.containsKey("battery")) {

            holder.mTitle.setText(hashMap.get("battery").getTitle());
            holder.mIcon.setImageDrawable(hashMap.get("battery").getIcon());
        }

        if (hashMap.containsKey("eq_setting")) {

            holder.mTitle.setText(hashMap.get("eq_setting").getTitle());
            holder.mIcon.setImageDrawable(hashMap.get("eq_setting").getIcon());
        }
        if (hashMap.containsKey("setting")) {

            holder.mTitle.setText(hashMap.get("setting").getTitle());
            holder.mIcon.setImageDrawable(hashMap.get("setting").getIcon());
        }

        return convertView;
    }

    /**
     * Holds one row's title and icon views.
     */
    private final class ViewHolder {
        TextView mTitle;
        ImageView mIcon;
    }
}

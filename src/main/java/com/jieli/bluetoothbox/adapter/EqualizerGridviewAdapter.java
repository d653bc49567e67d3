/*
 * Fills a GridView with one cell per title, taking the icon at the same index. getView reuses a
 * recycled cell when there is one, then writes the title and icon and colours the title red only
 * where the position equals the current preset. setCurrentEQ only stores the new index and does
 * not redraw, so the caller has to make the grid read the adapter again before the new highlight
 * shows.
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

import java.util.ArrayList;

/**
 * Grid of equaliser presets (icon over title); the current preset's title is highlighted, and
 * -1 highlights none.
 */
public class EqualizerGridviewAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * Titles and icons are paired by index, and getCount counts titles, so mIcons needs at least
	 * as many entries or getView throws IndexOutOfBoundsException.
	 */
	private final ArrayList<String> mTitles;
	private final ArrayList<Integer> mIcons;
	private int mCurrentEQ;

	public EqualizerGridviewAdapter(Context context, ArrayList<String> titles, ArrayList<Integer> icons, int currentEQ) {
		mContext = context;
		mTitles = titles;
		mIcons = icons;
		mCurrentEQ = currentEQ;
	}

	public void setCurrentEQ(int currentEQ) {
		mCurrentEQ = currentEQ;
	}

	@Override
	public int getCount() {
		return mTitles.size();
	}

	@Override
	public String getItem(int position) {
		return mTitles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Passing the parent with false takes the grid's layout params without attaching the
			// view, which the grid does itself.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.equalizer_gridview_item, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.eq_item_title);
		ImageView icon = (ImageView) convertView.findViewById(R.id.eq_item_icon);
		title.setText(mTitles.get(position));
		icon.setImageResource(mIcons.get(position));
		// With mCurrentEQ 2, only cell 2 is red and the rest are black; -1 equals no position, so
		// every title stays black.
		title.setTextColor(mContext.getResources().getColor(position == mCurrentEQ
				? android.R.color.holo_red_light : android.R.color.black));
		return convertView;
	}
}

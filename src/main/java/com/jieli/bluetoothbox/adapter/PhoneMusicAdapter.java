/*
 * Binds a list of MusicLoader.MusicInfo entries to ListView rows, each showing a 1-based number, a
 * shortened title and artist, a formatted duration, a marker icon and a right-hand panel of fixed
 * width. The caller supplies the list, the panel width and the right-click callback at
 * construction; clicks on the panel go back to it with the row position. setClickPosition picks
 * one row to highlight, but nothing here tells the list to redraw, so the caller must do that. An
 * optional onUpdateStateListener gets each row's marker ImageView at the end of every bind, after
 * the adapter has set its own highlight.
 */
package com.jieli.bluetoothbox.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.utils.FormatHelper;
import com.jieli.bluetoothbox.utils.MusicLoader;

import java.util.List;

public class PhoneMusicAdapter extends BaseAdapter {

    private List<MusicLoader.MusicInfo> musicList;
    /**
     * Row to highlight. Java starts an int field at 0, so the first row is highlighted until
     * setClickPosition picks another one.
     */
    private int clickPosition;
    private Context mContext = null;
    /**
     * Width in pixels for the right-hand panel of every row; getView applies it to item_right on
     * each bind.
     */
    private int mRightWidth = 0;
    private IOnItemRightClickListener mListener = null;
    private onUpdateStateListener onUpdateStateListener;


    public PhoneMusicAdapter(Context ctx, List<MusicLoader.MusicInfo> musicList, int rightWidth,
                             IOnItemRightClickListener l) {
        mContext = ctx;
        this.musicList = musicList;
        mRightWidth = rightWidth;
        mListener = l;
    }

    public void setBluetoothIconListener(onUpdateStateListener onUpdateStateListener) {
        this.onUpdateStateListener = onUpdateStateListener;
    }

    @Override
    public int getCount() {
        return musicList.size();
    }

    /**
     * Only stores the index; rows pick it up the next time the list rebinds them, since nothing
     * here notifies the list.
     */
    public void setClickPosition(int clickPosition) {
        this.clickPosition = clickPosition;
    }

    @Override
    public Object getItem(int position) {
        return musicList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return musicList.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String artist = "";
        TextView titleId, title, duration, artistId;
        ImageView imageView;
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.phone_music_item, null);

            imageView = convertView.findViewById(R.id.selected);
            titleId = convertView.findViewById(R.id.title_id);
            title = convertView.findViewById(R.id.title);
            duration = convertView.findViewById(R.id.duration);
            artistId = convertView.findViewById(R.id.artist);
            View pItem_left = convertView.findViewById(R.id.item_left);
            View pItem_right = convertView.findViewById(R.id.item_right);
            ImageView pItem_right_img = convertView.findViewById(R.id.item_right_img);
            viewHolder = new ViewHolder(imageView, titleId, title, duration, artistId, pItem_left,
                    pItem_right, pItem_right_img);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Integer addition runs before the string concatenation, so position 0 shows "1." and
        // position 9 shows "10.".
        viewHolder.titleId.setText(position + 1 + ".");

        if (musicList != null) {
            String title_str;
            // Titles of 15 or more characters keep their first 10 plus "...": a 20-character title
            // shows as 13 characters, while one of 14 shows whole.
            if (musicList.get(position).getTitle().length() >= 15) {
                title_str = musicList.get(position).getTitle().substring(0, 10) + "...";
            } else {
                title_str = musicList.get(position).getTitle();
            }
            viewHolder.title.setText(title_str);
            viewHolder.duration.setText(FormatHelper.formatDuration(musicList.get(position).getDuration()));
            // Same cut as the title. A null artist keeps the empty default, so the row shows "-".
            if (musicList.get(position).getArtist() != null && musicList.get(position).getArtist()
                    .length() >= 15) {
                artist = musicList.get(position).getArtist().substring(0, 10) + "...";
            } else if (musicList.get(position).getArtist() != null) {
                artist = musicList.get(position).getArtist();
            }
        }
        // The hyphen is always appended, so an artist "Adele" shows as "Adele-".
        viewHolder.artist.setText(artist + "-");
        // Params are set on each bind: the left part fills the row and the right part gets
        // mRightWidth at full height.
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        viewHolder.item_left.setLayoutParams(leftParams);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(mRightWidth,
                LinearLayout.LayoutParams.MATCH_PARENT);
        viewHolder.item_right.setLayoutParams(rightParams);
        // A new listener per bind captures this call's position, so a recycled row reports the row
        // it now shows, not the one it was built for.
        viewHolder.item_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRightClick(v, position);
                }
            }
        });
        Log.e("PhoneMusicAdapter", "clickPosition:" + clickPosition + "=============position:" +
                position);
        // Only the row equal to clickPosition gets the selected drawable and gray background;
        // every other row is reset to a transparent icon and white.
        if (position == clickPosition) {
            viewHolder.imageView.setImageResource(R.drawable.listview_item_selected);
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
        } else {
            viewHolder.imageView.setImageResource(R.color.transparent);
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }
        // Runs after the icon has been set, so an image the callback sets is the one shown.
        if (onUpdateStateListener != null) {
            onUpdateStateListener.set(viewHolder.imageView);
        }
        return convertView;
    }


    /**
     * Holds the child views looked up once when a row is inflated, so rebinding a recycled row
     * skips findViewById.
     */
    class ViewHolder {
        ImageView imageView;
        TextView titleId;
        TextView title;
        TextView duration;
        TextView artist;
        View item_left;
        View item_right;
        ImageView item_right_img;

        public ViewHolder(ImageView pImageView, TextView pTitleId, TextView pTitle,
                          TextView pDuration, TextView pArtist, View item_left,
                          View item_right, ImageView item_right_img) {
            imageView = pImageView;
            titleId = pTitleId;
            title = pTitle;
            duration = pDuration;
            artist = pArtist;
            this.item_left = item_left;
            this.item_right = item_right;
            this.item_right_img = item_right_img;
        }
    }

    /**
     * Receives the right-panel view that was clicked and the 0-based row position.
     */
    public interface IOnItemRightClickListener {
        void onRightClick(View v, int position);
    }

    /**
     * Gets the row's marker ImageView at the end of every getView call.
     */
    public interface onUpdateStateListener {
        void set(ImageView image);
    }

}

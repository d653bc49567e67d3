/*
 * Fills a grid of scene cells with a name and icon each and colors the title of at most one cell
 * as selected. setCurrentScene stores the scene number and also saves it through ConfigManager;
 * while currentScene is still -1, getView reads that saved number instead. Scene codes 0xff00 to
 * 0xff05 become grid positions 1 to 6, and the cell at that 1-based position is colored. None of
 * the setters redraw the grid, so the caller must refresh it after changing state.
 */
package com.jieli.bluetoothbox.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.utils.ConfigManager;

import java.util.ArrayList;

/**
 * Scene grid. sceneNames and sceneIcons are read at the same index, so sceneIcons must hold at
 * least as many entries as sceneNames.
 */
public class SceneGridviewAdapter extends BaseAdapter {
    private final String TAG = getClass().getSimpleName();

    private ArrayList<String> sceneNames;
    private ArrayList<Integer> sceneIcons;
    /**
     * sceneClick forces getView to work out a highlighted cell even when currentScene lies in
     * 1..0xfeff.
     */
    private boolean sceneClick, sceneLight;
    private Context context;
    public static class ViewHolder {
        public ImageView imgViewFlag;
        public TextView txtViewTitle;
    }

    /**
     * -1 means not set yet; getView then falls back to the scene number saved by ConfigManager.
     */
    private int currentScene = -1;

    /**
     * Saves the scene through ConfigManager so getView can recover it while currentScene is -1; it
     * does not redraw the grid.
     */
    public void setCurrentScene(Context context, int currentScene, boolean lightState) {
        Log.e(TAG, "setCurrentScene==>currentScene:" + currentScene);
        this.currentScene = currentScene;
        ConfigManager.getInstance(context).saveSceneNum(this.currentScene);
        sceneLight = lightState;
    }

    public void setSceneLight(boolean sceneLight) {
        this.sceneLight = sceneLight;
    }

    public void setSceneClick(boolean sceneClick) {
        this.sceneClick = sceneClick;
    }

    public int getCurrentScene() {
        return currentScene;
    }

    private Activity activity;

    public SceneGridviewAdapter(Activity mActivity, ArrayList<String> sceneNames, ArrayList<Integer> sceneIcons) {
        super();
        this.sceneNames = sceneNames;
        this.sceneIcons = sceneIcons;
        activity = mActivity;
    }

    @Override
    public int getCount() {
        return sceneNames.size();
    }

    @Override
    public String getItem(int position) {
        return sceneNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflator = activity.getLayoutInflater();
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflator.inflate(R.layout.scene_gridview_item, null);
            holder.txtViewTitle = (TextView) convertView.findViewById(R.id.textView1);
            holder.imgViewFlag = (ImageView) convertView.findViewById(R.id.imageView1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtViewTitle.setText(sceneNames.get(position));
        holder.imgViewFlag.setImageResource(sceneIcons.get(position));

        Log.e(TAG, "sceneClick:"+sceneClick +"---currentScene:"+currentScene);
        // The highlight is worked out when sceneClick is set or currentScene lies outside
        // 1..0xfeff, as with -1, 0 or 0xff02; a currentScene of 5 with sceneClick false leaves
        // every title black.
        if(sceneClick || !(currentScene > 0 && currentScene < 0xff00)){
            Log.e(TAG, "currentScene==>A:" + currentScene);
            int index;
            // -1 means setCurrentScene never ran or was given -1, so the saved number is used.
            if (getCurrentScene() == -1) {
                index = ConfigManager.getInstance(activity).getSceneNum();
            } else {
                index = getCurrentScene();
            }
            // scene codes 0xff00..0xff05 map to grid positions 1..6
            if (index == 0xff00) {
                index = 1;
            } else if (index == 0xff01) {
                index = 2;
            } else if (index == 0xff02) {
                index = 3;
            } else if (index == 0xff03) {
                index = 4;
            } else if (index == 0xff04) {
                index = 5;
            } else if (index == 0xff05) {
                index = 6;
            }
            Log.e(TAG, "currentScene==>B:" + index+"---sceneLight:"+sceneLight);
            // index is 1-based: 0xff02 maps to 3 and colors position 2; any other value passes
            // through unchanged, so 4 colors position 3, and 0 or a negative value colors none.
            if (index > 0 && position == index - 1) {
                holder.txtViewTitle.setTextColor(activity.getResources().getColor(R.color.eq_selected));
            } else {
                holder.txtViewTitle.setTextColor(activity.getResources().getColor(R.color.black));
            }
        }else{
            holder.txtViewTitle.setTextColor(activity.getResources().getColor(R.color.black));
        }

        return convertView;
    }
}

/*
 * Browses the music folders of a connected Bluetooth device in a load-more list, and controls
 * play, pause and volume of what the device plays. Folder requests go out through
 * mBluetoothControl, with mHandler registered as its message handler; a reply message carrying a
 * folder item refills mShownItemList, which FileExplorerAdapter renders. A Timer posts niaRunnable
 * to mHandler to poll play status, volume, title and the playing file number, which the adapter
 * uses to highlight the playing row. Broadcasts registered in onResume and unregistered in onPause
 * handle device change, volume keys and database clearing. init must run before
 * initDeviceListView.
 */
package com.jieli.bluetoothbox.subfragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseContainerFragment;
import com.jieli.bluetoothbox.DeviceMusicDetailsActivity;
import com.jieli.bluetoothbox.MainTaskActivity;
import com.jieli.bluetoothbox.MyApplication;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.lib.MarqueeTextView;
import com.jieli.bluetoothbox.lib.MyWindowManager;
import com.jieli.bluetoothbox.lib.Topbar;
import com.jieli.bluetoothbox.popwindow.DeviceMusicPopWindow;
import com.jieli.bluetoothbox.utils.ConfigManager;
import com.jieli.bluetoothbox.utils.RefreshListView;
import com.jieli.bluetoothbox.utils.TimeFormater;
import com.jieli.bluetoothcontrol.DataTypeChangeHelper;
import com.jieli.bluetoothcontrol.FilePathItem;
import com.jieli.bluetoothcontrol.Utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class  SubDeviceMusicFragment extends BaseContainerFragment implements View.OnClickListener,
        RefreshListView.IXListViewListener {
	/**
	 * Row adapter over FilePathItem entries that draws a folder or music icon for each entry and
	 * marks the entry whose mFileNumber equals the playing number set through setClusNum. The
	 * constructor copies the from and to arrays, so later changes to the caller's arrays do not
	 * reach the adapter. getView binds its three text views by fixed ids.
	 */
	public static class FileExplorerAdapter extends BaseAdapter {
		private Context context = null;
		private LayoutInflater inflater = null;
		private List<FilePathItem> list = null;
		private String[] keyString = null;
		private String itemString = null;
		private int[] idValue = null;
		/**
		 * Selection index, -1 for none; setSelectIndex sets it and refresh puts it back to -1.
		 */
		private int index = -1;
		/**
		 * File number of the playing track; getView compares it with each entry's mFileNumber to
		 * pick the highlighted row.
		 */
		private int clusNum;
		/**
		 * Play status passed in with clusNum; only the value 0 starts the marquee on the
		 * highlighted row, and the initial -1 leaves the name ellipsized.
		 */
		private byte playState = -1;

		public FileExplorerAdapter(Context context, List<FilePathItem> list,
								   int resource, String[] from, int[] to) {
			this.context = context;
			this.list = list;
			keyString = new String[from.length];
			idValue = new int[to.length];
			System.arraycopy(from, 0, keyString, 0, from.length);
			System.arraycopy(to, 0, idValue, 0, to.length);
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Sets both values the highlight depends on but does not redraw, so callers follow it with
		 * notifyDataSetChanged, as the poll does.
		 */
		public void setClusNum(int clusNum, byte status) {
			this.clusNum = clusNum;
			playState = status;
		}

		public void setSelectIndex(int selected) {
			index = selected;
		}

		public int getSelectIndex() {
			return index;
		}

		public List<FilePathItem> getList() {
			return list;
		}

		/**
		 * Keeps the given list by reference, so later in-place changes to that list appear on the
		 * next redraw. Passing null makes getCount return 0 and empties the view.
		 */
		public void refresh(List<FilePathItem> newlist) {
			list = newlist;
			index = -1;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list counts as empty, which is how refresh(null) clears the rows.
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return list != null ? list.get(arg0) : null;
		}

		@Override
		public long getItemId(int arg0) {
			// Every id is 0; the fragment's click listener works from positions, not ids.
			return 0;
		}

		/**
		 * Adds without notifying, so the caller must call notifyDataSetChanged; the list must not
		 * be null or add throws.
		 */
		public void addItem(FilePathItem mFilePathItem) {
			list.add(mFilePathItem);
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			FilePathItem info = null;
			ViewHolder holder = new ViewHolder();
			if (view == null) {
				view = inflater
						.inflate(R.layout.device_music_item, null);
			}
			holder.pSelected = (ImageView) view.findViewById(R.id.selected);
			holder.tv_index = (TextView) view
					.findViewById(R.id.tv_explorer_index);
			holder.tv_name = (MarqueeTextView) view
					.findViewById(R.id.tv_explorer_filename);
			holder.tv_filenum = (TextView) view
					.findViewById(R.id.tv_explorer_filetag);
			holder.icon = (ImageView) view.findViewById(R.id.tv_explorer_icon);

			if (list != null)
				info = list.get(position);
			if (info != null) {
				itemString = Integer.toString(index);
				holder.tv_index.setText(itemString);
				itemString = info.mShowName;
				holder.tv_name.setText(itemString);
				itemString = Integer.toString(info.mFileNumber);
				holder.tv_filenum.setText(itemString);
				// itemString holds the result of Integer.toString here, which is never null, so
				// the icon choice comes from mIsPath alone.
				if ((info.mIsPath) && (itemString != null)) {
					holder.icon.setImageResource(R.drawable.ic_explorer_folder);
				} else {
					holder.icon
							.setImageResource(R.drawable.ic_explorer_music_file);
				}
				// A recycled row can carry an earlier highlight, so both branches set the marker
				// image, ellipsize mode, selected state and background every time.
				if (info.mFileNumber == clusNum) {
					holder.pSelected
							.setImageResource(R.drawable.listview_item_selected);
					// 0: playing
					if (playState == 0) {
						holder.tv_name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
						// A repeat limit of -1 makes the marquee scroll without end.
						holder.tv_name.setMarqueeRepeatLimit(-1);
						// A TextView marquee moves only while the view is selected, so this starts
						// the scroll; the paused branch clears it to stop.
						holder.tv_name.setSelected(true);
					} else {
						holder.tv_name.setEllipsize(TextUtils.TruncateAt.END);
						holder.tv_name.setSelected(false);
					}

					view.setBackgroundColor(context.getResources().getColor(R.color.gray));
				} else {
					// Rows that are not playing get a transparent marker and background and a
					// static, end-ellipsized name.
					holder.pSelected.setImageResource(R.color.transparent);
					holder.tv_name.setEllipsize(TextUtils.TruncateAt.END);
					holder.tv_name.setSelected(false);
					view.setBackgroundColor(context.getResources().getColor(R.color.transparent));
				}
			}
			return view;
		}

		private final class ViewHolder {
			public TextView tv_index = null;
			public MarqueeTextView tv_name = null;
			public TextView tv_filenum = null;
			public ImageView pSelected;
			public ImageView icon;

		}
	}

	/**
	 * What-code of the watchdog message. send2RemoteDevice schedules it 5 s after a request is
	 * accepted, and a folder reply with what 12306 removes it; if it fires first, it only stops
	 * the list's loading indicators.
	 */
	private static final int REQUSET_ROOT_DIRS_AGAIN = 0x1234;
	public static  final  String TAG = "SubDeviceMusicFragment";
	/**
	 * Number of entries asked for in each folder request; it is passed to requestFileNames.
	 */
	static int READ_ITEM_NUMBER = 10;
	/**
	 * With NO_FLUSH, requestRootDirectory clears the control's stored cache before asking again;
	 * the flag is also passed on to requestFileNames.
	 */
	static int NO_FLUSH = 0;
	static int HAD_FLUSH = 1;
	private Context mContext;
	private View convertView;
	private Button deviceMusicBtnStartStop;
	private ImageView deviceMusicMoreIcon;
	private TextView deviceMusicName;
	private TextView showItemPath;
	private RefreshListView fileListView;
	private LinearLayout listViewReturn;
	private LinearLayout refreshButton;
	private MyApplication mApplication;
	private DeviceMusicPopWindow deviceMusicPopWindow;
	private RelativeLayout bottomState;
	private FileExplorerAdapter mListDataAdapter;
	private ProgressDialog mProgressDialog;

	private ProgressDialog mMessageDialog;
	private String title;
	private String currentMusicerName;
	private String currentMusicName;
	private int currentProgress;
	private boolean isRunning = false;
	/**
	 * Delay in ms used to debounce the return message and the volume command and to defer
	 * runUpdate; the broadcasts add 200 ms to it, giving 500 ms.
	 */
	private final long DELAY_TIME = 300;
	private boolean clickFlag;
	private final long MY_DELAY_TIME = 6 * 1000;
	private final int MSG_UPDATE_VOLUME = 0x00c1;
	/**
	 * Upper bound for currentProgress; the volume-up broadcast clamps to it, and volume-down
	 * clamps to 0.
	 */
	private final int MAX_VOLUME = 30;
	/**
	 * get if the music file has reset.
	 */
	private boolean mediaChangeResetMusicFile = false;
	/**
	 * Written as the 4-byte field at offset 2 of the 8-byte param arrays built for list requests;
	 * startNum is passed as the start argument of those same requests.
	 */
	private int itemNum = 0;
	private int startNum = 1;
	private int listViewpostion = 0;
    /**
     * Shared with mListDataAdapter. The 12306 reply refills this same list in place, while
     * tryToUpdateFileNamesList and onActivityResult replace the reference with a list from the
     * control and hand it to refresh.
     */
    private List<FilePathItem> mShownItemList = new ArrayList<FilePathItem>();
	/**
	 * Built on the first TRY_TO_DETAILS message and then reused with the extras it was built with.
	 */
	private Intent toDetailsIntent = null;
	private boolean flag = false;
	/**
	 * Last play status read from the control; updatePlayPauseButton treats 0 as playing and 1 as
	 * paused, and ignores any other value.
	 */
	private byte status = -1;
	private int startTime;
	private int currentTime;
	private int totalTime;
	private String str;
	private String myFileNameString;
	private int  mParentFileNumber;

	/**
	 * Folder item from the latest 12306 reply. send2RemoteDevice sets it to null when a request is
	 * accepted, so back and load-more do nothing until the reply arrives.
	 */
	private FilePathItem mCurrentFolderItem = null;
	private final int TRY_TO_DETAILS = 0x00b1;
	private final int RETURN_PATH = 0x00e1;
	private final int UPDATE_FILELIST = 0x00f1;
	private byte[] path;
	private boolean mIsPaused = true;

	private int deviceListSize;
	/**
	 * Refreshed from the control by message 12344 and polled by the wait loop in
	 * tryToUpdateFileNamesList.
	 */
	private boolean isBusy;
	private int clusNum;
	/**
	 * List position of the last clicked folder; a 12306 reply scrolls back to it while
	 * Constants.UPDATE_SELECT is true.
	 */
	private int clickPostion;

	private int fileSize;
	/**
	 * Folder id returned by the details screen, or -1 when none was sent.
	 */
	private int mShownPathItemInt = -1;
	public SubDeviceMusicFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root is inflated unattached. init later finds every view in convertView, so init
		// must not run before this.
		convertView = inflater.inflate(R.layout.device_music_mode_fragment,
				container, false);

		return convertView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity's Application must be a MyApplication, or the cast throws
		// ClassCastException.
		mApplication = (MyApplication) activity.getApplication();
	}
	
	/**
	 * The Timer thread posts niaRunnable to mHandler every 200 ms, each time with another 200 ms
	 * delay. The poll therefore runs on mHandler's thread, first after about 400 ms. It runs until
	 * onDestroyView.
	 */
	private Timer timer;

	private void Mytimer() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.postDelayed(niaRunnable, 200);
			}
		}, 200, 200);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		// Stores -1 as the last known device number, so the first 12361 message with any other
		// device number triggers a root reload.
		ConfigManager.getInstance(mContext).saveUpdateMenuFragment(-1);
		// init binds fileListView, which initDeviceListView needs in order to set the adapter, so
		// this order is required.
		init();
		initDeviceListView();
		printLog("onActivityCreated");
		// The reply to the root request goes to this fragment's handler, even when it comes before
		// onResume.
		mBluetoothControl.setMsgHandler(mHandler);
		requestRootDirectory(NO_FLUSH);
		// Closes the progress dialog that requestRootDirectory just opened and removes its
		// timeout, so the first load runs without a dialog; the reply or the 5 s watchdog then
		// stops the list indicators.
		cancelProgressDialogAndDelayHandler();
		Mytimer();

	}

	/**
	 * DBG is fixed to true, so every call logs at debug level under the tag musicdebug.
	 */
	public void printLog(String object){
		String tag = "musicdebug";
		Boolean DBG = true;
		if(DBG)Log.d(tag,object);
	}
	
	/**
	 * Sends one folder request of READ_ITEM_NUMBER entries, passing had_FileOrFolder_index + 1 as
	 * the last argument, so an item whose count is 10 passes 11. When the control accepts the
	 * request, the 5 s watchdog is armed and mCurrentFolderItem is cleared. When it refuses, the
	 * list indicators are stopped at once so the load-more footer does not keep spinning.
	 */
	private void send2RemoteDevice(FilePathItem item, List<Integer> mIntArray,
			int flush_flag) {
		printLog("-----send2RemoteDevice ---- :");
		if (mBluetoothControl.requestFileNames(item, mIntArray, READ_ITEM_NUMBER,
				flush_flag, item.had_FileOrFolder_index + 1)) {
			mHandler.sendEmptyMessageDelayed(REQUSET_ROOT_DIRS_AGAIN, 5000);
			mCurrentFolderItem = null;
		}else{
			onLoadListState();
		}

	}

	/**
	 * Starts browsing from the device root. With NO_FLUSH the control's stored cache is reset
	 * first, then a progress dialog with a 6 s timeout is shown, and a root item whose request
	 * path holds only the root cluster and root name is sent.
	 */
	private void requestRootDirectory(int isFlushed) {

		printLog("requestRootDirectory !!!!!!!!!!!!!!!!!!isFlushed >>> "+isFlushed);
		if (isFlushed == NO_FLUSH) {
			mBluetoothControl.resetStoreCacheList();
		}

		showProgressDialog(mContext.getString(R.string.flag_MESSAGE_Dir_RECEIVING), 6000);
		// request ROOT Dir
		FilePathItem rootItem = FilePathItem.getDefaultRootItem();
		rootItem.request_paths_intArray = new ArrayList<Integer>();
		rootItem.request_paths_strArray = new ArrayList<String>();
		rootItem.request_paths_intArray.add(0, FilePathItem.ROOT_CLUSTER);
		rootItem.request_paths_strArray.add(0, FilePathItem.ROOT_NAME);
		send2RemoteDevice(rootItem, rootItem.request_paths_intArray, isFlushed);
	}

	/**
	 * Descends into a folder by sending its parent path plus its own cluster; a folder with 9 or
	 * more path entries is refused and logged. For example, an item with paths_intArray [root, 5]
	 * and cluster 12 sends [root, 5, 12], and its mShowName is appended to the name path the same
	 * way.
	 */
	private void requestSubDirectory(FilePathItem info) {
		printLog("requestSubDirectory size : " + info.had_FileOrFolder_index);
		if (info.paths_intArray.size() >= 9) {
			Log.e("error", "can not go in more than 9 level ");
			return;
		}
		// Copies the lists, so the item's own paths_intArray and paths_stringArray keep their
		// contents when the cluster and name are appended.
		info.request_paths_intArray = new ArrayList<Integer>(info.paths_intArray);
		info.request_paths_strArray = new ArrayList<String>(info.paths_stringArray);
		info.request_paths_intArray.add(info.cluster);
		info.request_paths_strArray.add(info.mShowName);
		printLog("requestSubDirectory size : "
				+ info.request_paths_intArray.toString());

		send2RemoteDevice(info, info.request_paths_intArray, NO_FLUSH);
	}

	/**
	 * Resends the request path stored by the last request for this folder, which onLoadMore uses
	 * to fetch the next batch. request_paths_intArray and request_paths_strArray must already be
	 * set, since copying a null list throws.
	 */
	private void requestCurrentDirectory(FilePathItem info) {
		printLog("requestCurrentDirectory size : " + info.had_FileOrFolder_index);
		info.request_paths_intArray = new ArrayList<Integer>(info.request_paths_intArray);
		info.request_paths_strArray = new ArrayList<String>(info.request_paths_strArray);
		send2RemoteDevice(info, info.request_paths_intArray, NO_FLUSH);
	}

	/**
	 * Asks the control for the parent folder's cached item by father_cluster; at the root cluster
	 * it only logs and returns.
	 */
	private void requestLastDirectoryFolderItem(FilePathItem info) {
		printLog("requestLastDirectoryFolderItem =" + info.toString());
		if (info.cluster == FilePathItem.ROOT_CLUSTER) {
			Log.e("error", "can not go in more than 9 level ");
			return;
		} else if (info != null) { // get the folder Item from cache
			mBluetoothControl.requestFileItem(info.father_cluster);
		}
	}

	/**
	 * Looks up an already read folder in the control's cache by its cluster instead of sending a
	 * new path request.
	 */
	private void requestCachedDirectoryFolderItem(FilePathItem info) {
		printLog(info.toString());
		mBluetoothControl.requestFileItem(info.cluster);

	}

	/**
	 * Creates the adapter over mShownItemList and installs the click handling; nothing happens
	 * when the fragment is not attached to an activity.
	 */
	private void initDeviceListView() {
		// The adapter only copies these keys and ids; its getView binds the index, name and tag
		// views itself.
		String[] strs = { "INDEX", "_name", "_index" };
		int[] explorers = { R.id.tv_explorer_index, R.id.tv_explorer_filename,
				R.id.tv_explorer_filetag };

		if (getActivity() != null) {
			mListDataAdapter = new FileExplorerAdapter(getActivity(), mShownItemList,
					R.layout.device_music_item, strs, explorers);
					fileListView.setAdapter(mListDataAdapter);
			fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					if (mListDataAdapter != null) {
						mListDataAdapter.notifyDataSetChanged();
					}
					// Setting UPDATE_BTN to true lets the poll update the play button again after
					// a play or pause click turned it off.
					Constants.UPDATE_BTN = true;
					Constants.BLUETOOTH_CHANGE_DEVICE = false;
					// List positions are shifted by one: position 1 is mShownItemList index 0, so
					// the list is taken to have a row at position 0 that is not an entry.
					FilePathItem info = mShownItemList.get(position - 1);
					fileSize = info.had_FileOrFolder_index;
					if (info.mIsPath) {
						clickPostion = position;
						// Both flags make the next 12306 reply scroll to clickPostion instead of
						// the top.
						Constants.UPDATE_SELECT = true;
						Constants.UPDATE_BON = true;
						printLog("folder click ==> " + info.toString());
						// A folder with a positive had_FileOrFolder_index is fetched from the
						// cache by cluster; a folder with 0 is requested from the device with its
						// full path.
						if (info.had_FileOrFolder_index > 0) {
							// try to get cached directory.
							requestCachedDirectoryFolderItem(info);
						} else {
							requestSubDirectory(info); // get the
														// sub-Directory over
														// Bluetooth
						}

					} else { // file click
						printLog("file click");
						// The 8-byte param is laid out as: bytes 0-1 zero, bytes 2-5 the 4-byte
						// form of 0 from little_intToByte, byte 6 set to 1, and byte 7 zero. Other
						// requests use the same layout with itemNum in bytes 2-5.
						byte[] param = new byte[8];
						param[0] = 0;
						param[1] = 0;

						byte[] number = DataTypeChangeHelper
								.little_intToByte(0, 4);
						System.arraycopy(number, 0, param, 2, number.length);

						param[6] = 1;
						param[7] = 0;

						if (position > 0) {
							info = mShownItemList.get(position - 1);
							Log.e("Devon", "info.showName:" + info.mShowName);
						}
						// Playback is chosen by the entry's mFileNumber, which is also what the
						// adapter compares against clusNum to mark the playing row.
						mBluetoothControl.tryToPlayFile(info.mFileNumber, param, 0, null);
					}

				}
			});
		}

	}

	/**
	 * Cancels the message dialog if it is shown, ignoring any exception from cancel. It then
	 * always clears the field and removes a pending msgRunnable so that it cannot fire later.
	 */
	private void cancelMessageDialogAndDelayHandler() {
		if ((mMessageDialog != null) && (mMessageDialog.isShowing())) {
			try {
				mMessageDialog.cancel();
			} catch (Exception e) {

			}
		}
		mMessageDialog = null;
		mHandler.removeCallbacks(msgRunnable);
	}

	/**
	 * Reloads the list for folder pathid from the control and updates the path label. The busy
	 * wait below runs on the calling thread for up to 120 rounds of 50 ms, which is 6 s, and only
	 * while isBusy stays true; when the fragment is detached there is no wait. The list is
	 * reloaded only when the play status is 0. For any other status the method returns without
	 * changing the list, whether or not it waited.
	 */
	private void tryToUpdateFileNamesList(byte[] mByte, int pathid, boolean force,
			byte[] param) {
		Log.d("CRCRC", "-MoveMusicFragment-,-tryToUpdateFileNamesList- is start!!!  pathid ="
				+ pathid + " force =" + force);

		if (getActivity() != null) {
			// Message 12344 sets isBusy on mHandler, the thread that waits here, so the wait reads
			// the control's state, which the socket's reading thread keeps.
			if ((isBusy) || (mBluetoothControl.getDevicePlayStatus() != 0)) {
				int delaycount = 120;
				while ((delaycount > 0) && (isBusy)) {
					delaycount--;
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					isBusy = mBluetoothControl.getBusyState();
				}
			}
		}
		if (mBluetoothControl.getDevicePlayStatus() == 0) {
			mBluetoothControl.tryToGetFileNamesList(mByte, pathid, force, param,
					startNum);
			// flag is a local set to 1, so the first branch is the one taken.
			int flag = 1;
			if (flag == 1) {
				cancelProgressDialogAndDelayHandler();
				// The shown item and its entries are read from the control by pathid, and the
				// entries replace the adapter's list.
				mShownPathItem = mBluetoothControl.getFilePathItem(pathid);
				mShownItemList = mBluetoothControl.getFileNamesList(pathid);
				mListDataAdapter.refresh(mShownItemList);
				Log.d(TAG, "-MoveMusicFragment-,-tryToUpdateFileNamesList-  mShownPathItem ="
						+ mShownPathItem.toString() + " mShownItemList ="
						+ mShownItemList.toString());
				String fileNameString = mBluetoothControl
						.getShownCompletePath(pathid);
				myFileNameString = fileNameString;
				Log.i(TAG, "-----------------------myFileNameString:"+myFileNameString);
				// Paths over 15 characters are cut to their first 12 characters after trimming,
				// plus three dots: "/MUSIC/ROCK/LIVE", 16 characters, becomes "/MUSIC/ROCK/...".
				// Trimming happens after the length test, so leading spaces count towards the 15.
				// myFileNameString above keeps the full path for the depth tests in RETURN_PATH.
				if (fileNameString.length() > 15)
					fileNameString = fileNameString.trim().substring(0, 12)
							+ "...";
				List<FilePathItem> filePathItems = new ArrayList<>();
				// The shown folder item is handed back to the control in a one-element list.
				filePathItems.add(mShownPathItem);
				Log.i(TAG, "onItemCLick====>mShownPathItem:" + mShownPathItem);
				mBluetoothControl.addFileItemList(filePathItems);
				Log.i(TAG, "onItemClick===>fileNameString:" + fileNameString);
				path = DataTypeChangeHelper.StringToByte(Utils.getUnicodeString(fileNameString));
				Log.i(TAG, "onItemClick==>fileNameString:"
						+ fileNameString);
                // The stored and displayed name is the shortened one.
                ConfigManager.getInstance(mContext).saveDirectName(fileNameString);
				Log.e(TAG, "fileNameString===>D:" + fileNameString);
				showItemPath.setText(fileNameString);

			} else if (flag == -1) {
				cancelProgressDialogAndDelayHandler();
				showToastShort(getString(R.string.mReadingPathItem_showToast));
				mListDataAdapter.refresh(null);
			} else if (flag == 0) {
				Log.d(TAG, "-MoveMusicFragment-,-tryToUpdateFileNamesList- mIsPaused ="
						+ mIsPaused);
				cancelProgressDialogAndDelayHandler();
			}
		}
	}

	/**
	 * Any result of request 1619 drops the details intent, so the next open is built from current
	 * values. Result 205 also reloads the default folder and then, if the result carries a folder
	 * id other than -1, that folder.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (1619 == requestCode) {
			toDetailsIntent = null;
			if (205 == resultCode) {
				// While MainTaskActivity.isDbClean is true, the default folder is not reloaded,
				// but the folder id in the result is still read.
				if (!MainTaskActivity.isDbClean) {
					mShownPathItem = mBluetoothControl.getDefaultPathItem();
					mShownItemList = mBluetoothControl
							.getFileNamesList(mShownPathItem.mId);
					mListDataAdapter.refresh(mShownItemList);
					String fileNameString = mShownPathItem.mShowName;

					// Applies the same 15/12 cut as tryToUpdateFileNamesList, but to the folder's
					// own name rather than its full path.
					if (fileNameString.length() > 15)
						fileNameString = fileNameString.trim()
								.substring(0, 12) + "...";
					Log.e(TAG, "fileNameString===>B:" + fileNameString);
					showItemPath.setText(fileNameString);
				}
				// The reload above runs only for this request and result.
				mShownPathItemInt = data.getIntExtra("mShownPathItem", -1);
				Log.v("CRCRC", "-MoveMusicFragment- mShownPathItemInt ="
						+ mShownPathItemInt);
                if (mShownPathItemInt != -1) {
                    mShownPathItem = mBluetoothControl
                            .getFilePathItem(mShownPathItemInt);
                    if (mShownPathItem != null) {
                        mShownItemList = mBluetoothControl
                                .getFileNamesList(mShownPathItem.mId);
                        mListDataAdapter.refresh(mShownItemList);
                    }
                }
                // runUpdate redraws the play button from status 300 ms later.
                mHandler.postDelayed(runUpdate, DELAY_TIME);
			}
		}
	}

	/**
	 * Cancels the progress dialog if it is showing, ignoring exceptions from cancel. In every case
	 * it clears the field and removes the pending timeout.
	 */
	private void cancelProgressDialogAndDelayHandler() {
		if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
			try {
				mProgressDialog.cancel();
			} catch (Exception e) {

			}
		}
		mProgressDialog = null;
		mHandler.removeCallbacks(mProgressTimeoutRunnable);
	}

	/**
	 * Shows the spinner dialog with the given text and arms mProgressTimeoutRunnable after
	 * delaytime ms; does nothing when detached. An existing dialog is reused, and the show and the
	 * timeout happen only when it is not already showing, so repeated calls do not stack timeouts.
	 * The content view is set after show on every call.
	 */
	private void showProgressDialog(String info, int delaytime) {
		try {
			if (getActivity() != null) {
				View layout = getActivity().getLayoutInflater().inflate(
						R.layout.dialog_progress, null);
				TextView notify = (TextView) layout
						.findViewById(R.id.notify_message);
				TextView message = (TextView) layout
						.findViewById(R.id.dialog_message);
				notify.setText(R.string.mProgressDialog_set_title);
				message.setText(info);
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(getActivity());
				}
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setCancelable(false);
				if (mProgressDialog != null && !mProgressDialog.isShowing()) {
					mProgressDialog.show();
					mHandler.postDelayed(mProgressTimeoutRunnable, delaytime);
				}
				mProgressDialog.getWindow().setContentView(layout);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private Runnable mRunUpdate = new Runnable() {

		@Override
		public void run() {
			if (!clickFlag) {
				mShownPathItem = mBluetoothControl.getDefaultPathItem();
			}
			if (mShownPathItem != null
					&& mShownPathItem.mShowName.length() == 4) {

				String fileNameString = mBluetoothControl
						.getShownCompletePath(mShownPathItem.mId);

				if (fileNameString.length() > 15)
					fileNameString = fileNameString.trim().substring(0, 12)
							+ "...";

				showItemPath.setText(fileNameString);

				if (mShownItemList != null && mShownItemList.size() > 0) {
					mListDataAdapter.refresh(mShownItemList);
					mListDataAdapter.notifyDataSetChanged();
					mListDataAdapter.notifyDataSetChanged();
				}

				mShownItemList = mBluetoothControl
						.getFileNamesList(mShownPathItem.mId);
				mListDataAdapter.refresh(mShownItemList);
				mListDataAdapter.notifyDataSetChanged();

			}
			mHandler.postDelayed(this, 1000);
			mHandler.removeCallbacks(mRunUpdate);
		}
	};
	/**
	 * Asks the device for a fresh root listing, at most once. It runs only in music mode, with a
	 * flush state above 0 and not 0xffff, while no ID3 data is arriving, the database is not being
	 * cleared and the reset flag is still false. After sending, mediaChangeResetMusicFile becomes
	 * true, and nothing in this class sets it back.
	 */
	private Runnable mUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			if ((mBluetoothControl
					.getPlayModeName(mBluetoothControl.getDevicePlayMode())).equals("music")) {
				if (mBluetoothControl.getFlushState() > 0
						&& mBluetoothControl.getFlushState() != 0xffff) {
					if ((!mBluetoothControl.getIsReceivingIDv3()) && (!MainTaskActivity.isDbClean)
							&& (!mediaChangeResetMusicFile)) {
						Log.d("CRCRC", "-MoveMusicFragment-,-mUpdateRunnable- is start!!!");

						byte[] param = new byte[8];
						param[0] = 0;
						param[1] = 0;
						byte[] itemNumBigLength = DataTypeChangeHelper
								.little_intToByte(itemNum, 4);
						System.arraycopy(itemNumBigLength, 0, param, 2,
								itemNumBigLength.length);
						param[6] = (byte) 1;
						param[7] = 0;
						// The root folder is named by four zero bytes, the same prefix the
						// RETURN_PATH handler puts before every path.
						byte[] root = { 0, 0, 0, 0 };
						mBluetoothControl.requestRemoteUpdateFileNames(root, param,
								startNum);
						mediaChangeResetMusicFile = true;
					}
				}
			}
			// Removing its own callbacks drops any duplicate posts still queued, so they do not
			// run again.
			mHandler.removeCallbacks(mUpdateRunnable);
		}

	};
	/**
	 * Polling step posted through the Timer. It reads play status, volume, playing name and times
	 * from the control, updates the button and title, and passes the playing file number and
	 * status to the adapter. updatePlayingInfo repeats the same steps.
	 */
	private final Runnable niaRunnable = new Runnable() {
		@Override
		public void run() {
			status = mBluetoothControl.getDevicePlayStatus();
			// After a volume key sets UPDATE_VOLUME to false, the device's value no longer
			// overwrites the local volume until onResume sets the flag to true again.
			if (Constants.UPDATE_VOLUME) {
				currentProgress = mBluetoothControl.getDevicePlayVolume();
			}
			Log.i(TAG, "------currentProgress:" + currentProgress);
			Log.i(TAG, "--------------(ConfigManager.getInstance(mContext).getUpdateMenu():" + Constants.UPDATE_DETAIL);
			// When UPDATE_DETAIL is false, the next poll reloads the root once; the flag is set
			// back to true first so that later polls skip this.
			if(!Constants.UPDATE_DETAIL){
				Constants.UPDATE_DETAIL = true;
				printLog("updatePlayingInfo ##########");
				requestRootDirectory(NO_FLUSH);
			}

			// A play or pause click sets UPDATE_BTN to false, so the icon set by the click stays
			// until a list click or onResume re-enables updates.
			if (Constants.UPDATE_BTN) {
				updatePlayPauseButton(status);
			}
			// Names of 25 or more characters are cut to their first 10 characters plus three dots.
			if(mBluetoothControl.getPlayingName().length()>=25){
				title = mBluetoothControl.getPlayingName().substring(0,10)+"...";
			}else{
				title = mBluetoothControl.getPlayingName();
			}
			clusNum = mBluetoothControl.getClusNum();
			if (mListDataAdapter != null) {
				mListDataAdapter.setClusNum(clusNum, status);
				mListDataAdapter.notifyDataSetChanged();
			}

			// A title is split at its first dash only when that dash is not the first character.
			// "Band-Track.mp3" gives singer "Band" and song "Track", because the last four
			// characters of the second part are dropped when it has at least four. "Track.mp3" has
			// no dash, so the singer falls back to unknown_singer and the song is the whole title.
			int stringFlag = title.indexOf("-");
			if (stringFlag > 0) {
				String[] strings = title.split("-", 2);
				currentMusicerName = strings[0];
				if (strings[1].length() < 4) {
					currentMusicName = strings[1];
				} else {
					currentMusicName = strings[1].substring(0,
							strings[1].length() - 4);
				}
			} else {
				currentMusicerName = null;
				currentMusicName = title;
			}

			if (currentMusicerName == null) {
				currentMusicerName = getString(R.string.unknown_singer);
			}

			if (currentMusicName == null) {
				currentMusicName = title;
			}
			// The name view shows the title minus its last four characters, so "Track.mp3" becomes
			// "Track"; a title of four characters or fewer leaves the view unchanged.
			if (title != null && title.length() > 0) {
				if (title != null && title.length() > 0) {
					if (title.length() > 4){
						deviceMusicName.setText(title.substring(0,
								title.length() - 4));
					}

				}
			}

			// These times are used only as extras for the details screen.
			totalTime = mBluetoothControl.getTotalTime();
			startTime = mBluetoothControl.getStartTime();
			currentTime = mBluetoothControl.getCurrentTime();
		}
	};
	/**
	 * Runs when the progress dialog's timeout elapses, or when the playing-file broadcast posts
	 * it. It closes the dialog and forgets the folder being read.
	 */
	private final Runnable mProgressTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			cancelProgressDialogAndDelayHandler();
			if (!mIsPaused) {
			}

			mReadingPathItem = null;
		}
	};
	/**
	 * Posted by the ID3 broadcast; it closes the message dialog and forgets the folder being read.
	 */
	private final Runnable msgRunnable = new Runnable() {

		@Override
		public void run() {
			cancelMessageDialogAndDelayHandler();
			mReadingPathItem = null;
		}
	};
	private View.OnClickListener listViewReturnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// return button
			mHandler.removeMessages(RETURN_PATH);
			mHandler.sendEmptyMessageDelayed(RETURN_PATH, DELAY_TIME);
		}
	};
	/**
	 * One-shot redraw of the play button from the last polled status; removing its own callbacks
	 * drops any copies still queued.
	 */
	private Runnable runUpdate = new Runnable() {

		@Override
		public void run() {
			updatePlayPauseButton(status);
			mHandler.removeCallbacks(runUpdate);
		}
	};

	// Receives device change, directory, database and volume broadcasts
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			if (action.equals("com.jieli.bluetooth.device.change")) {
				printLog("-----------------ACTION_CHANGE_DEVICE  mReceiver ");
				Log.i(TAG, "---------------------ACTION_CHANGE_DEVICE");
				// A device change restarts browsing from the root with the cache reset, and clears
				// Constants.UPDATE_DEVICE.
				requestRootDirectory(NO_FLUSH);
                Constants.UPDATE_DEVICE = false;
			} else if (action.equals("com.jieli.bluetooth.update_id3_data")) {
				// For ID3 data, records whether it is still arriving, closes the message dialog
				// now and redraws the play button after 500 ms.
				receivingIDv3 = intent.getBooleanExtra("receivingIDv3", true);
				mHandler.post(msgRunnable);
				mHandler.postDelayed(runUpdate, DELAY_TIME+200);
			}  else if (action.equals("com.jieli.bluetooth.netradio_status")) {
				intent.getIntExtra("playerStatus", -1);
				// The redraw is queued only while the fragment is attached.
				if (isAdded()) {
					mHandler.postDelayed(runUpdate, DELAY_TIME+200);
				}
			}else if (action.equals("com.jieli.bluetooth.receiving_dir_data")) {
				// Records whether directory data is still arriving, and logs it with
				// receivingIDv3.
				receivingDir = intent.getBooleanExtra("receivingDir", false);
				Log.i("CRCRC", "receivingDir=" + receivingDir
						+ "  receivingIDv3 =" + receivingIDv3);
				if (mProgressDialog == null) {
					if ((!receivingIDv3) && (receivingDir)) {
						if ((isAdded())
								&& (mBluetoothControl.getFlushState() > 0 && mBluetoothControl
										.getFlushState() != 0xffff)) {
						}
					}
				}
			} else if (action.equals("com.jieli.bluetooth.update_playing_file_flag")) {
				// A new playing file ends any directory wait: the progress dialog is closed at
				// once through its timeout runnable, and the play button is redrawn after 500 ms.
				receivingDir = intent.getBooleanExtra("receivingDir", true);
				Log.i("CRCRC", "receivingDir=" + receivingDir
						+ "  receivingIDv3 =" + receivingIDv3);
				mHandler.post(mProgressTimeoutRunnable);
				mHandler.postDelayed(runUpdate, DELAY_TIME+200);
			} else if (action.equals("com.jieli.bluetooth.database_clear")) {
				try {
					Log.i(TAG, "mListDataAdapter isn't clear.");
					// A cleared database empties the shared list in place and redraws it. If that
					// list is null but the adapter exists, refresh(null) empties the view instead.
					// Any exception here is logged and dropped.
					if (isAdded() && mShownItemList != null
							&& mListDataAdapter != null) {
						Log.i(TAG, "mListDataAdapter is clear.");
						mShownItemList.clear();
						mListDataAdapter.refresh(mShownItemList);
					} else if(isAdded()){
						if(mListDataAdapter != null){
							mListDataAdapter.refresh(null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (action.equals("com.jieli.bluetooth.action_volume_up")) {
				Log.i(TAG, "-------ACTION_VOLUME_UP---------");
				// On volume up, polling of the device volume stops so that this local count is not
				// overwritten, and the count goes up by one, clamped to 30. The command is
				// debounced: removing the pending message first means presses within 300 ms send
				// one command. The handler reads currentProgress when it runs, so 28 plus two
				// quick presses sends 30 once.
				Constants.UPDATE_VOLUME = false;
					Constants.UPDATE_DEVICE = true;
					currentProgress++;
					if (currentProgress > MAX_VOLUME) {
						currentProgress = MAX_VOLUME;
					}
					mHandler.removeMessages(MSG_UPDATE_VOLUME);
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_UPDATE_VOLUME,
									currentProgress), DELAY_TIME);
					// The popup is created here if needed, so its volume display follows the key
					// even before the popup is opened.
					if (deviceMusicPopWindow == null) {
						deviceMusicPopWindow = new DeviceMusicPopWindow(
								mContext, mBluetoothControl, mHandler);
					}
					deviceMusicPopWindow.updateVolumeStatus(currentProgress);
					showToastShort(getString(R.string.current_volume, currentProgress));
			} else if (action.equals("com.jieli.bluetooth.action_volume_down")) {
				// Volume down mirrors volume up, clamped at 0; from 1, two quick presses send 0
				// once.
				Log.i(TAG, "-------ACTION_VOLUME_DOWN---------");
				Constants.UPDATE_DEVICE = true;
				Constants.UPDATE_VOLUME = false;
					currentProgress--;
					if (currentProgress < 0) {
						currentProgress = 0;
					} 
					mHandler.removeMessages(MSG_UPDATE_VOLUME);
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_UPDATE_VOLUME,
									currentProgress), DELAY_TIME);
					if (deviceMusicPopWindow == null) {
						deviceMusicPopWindow = new DeviceMusicPopWindow(
								mContext, mBluetoothControl, mHandler);
					}
					deviceMusicPopWindow.updateVolumeStatus(currentProgress);
					showToastShort(getString(R.string.current_volume, currentProgress));
			}
		}
	};
	/**
	 * Set from the ID3 and directory broadcasts, and logged together with receivingDir.
	 */
	private boolean receivingIDv3;

	private boolean receivingDir;

	/**
	 * Folder being read by the RETURN_PATH handler; the progress timeout and msgRunnable set it to
	 * null.
	 */
	private FilePathItem mReadingPathItem;

	/**
	 * Folder whose entries are shown; RETURN_PATH climbs from its parent.
	 */
	private FilePathItem mShownPathItem;
	/**
	 * A Handler made with no arguments binds to the Looper of the thread that creates the
	 * fragment. Every message and posted runnable here therefore runs on that thread, one at a
	 * time.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public String toString() {
			return super.toString();
		}

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The watchdog only stops the list's refresh and load-more indicators; it sends no new
			// request.
			case REQUSET_ROOT_DIRS_AGAIN://reset
				mHandler.removeMessages(REQUSET_ROOT_DIRS_AGAIN);
				printLog(" REQUSET_ROOT_DIRS_AGAIN    handleMessage  ");
				printLog("---- folderItem  NULL RESET STATUS !");
				onLoadListState();
				break;
			case TRY_TO_DETAILS:
				// Builds the details intent from the latest polled values only when none is
				// cached, so a second open before any result reuses the old extras.
				// ListViewpostion is added only when it is non-zero.
				int musicClass = 1;
				if (toDetailsIntent == null) {
					toDetailsIntent = new Intent(getActivity(),
							DeviceMusicDetailsActivity.class);

					toDetailsIntent.putExtra("status", status);
					toDetailsIntent.putExtra("startTime", startTime);
					toDetailsIntent.putExtra("currentTime", currentTime);
					toDetailsIntent.putExtra("totalTime", totalTime);
					toDetailsIntent.putExtra("music_status", flag);
					toDetailsIntent.putExtra("musicClass", musicClass);

					Log.i("SubDeviceMusicFragment", "-----------chuan di:"
							+ currentMusicName);
					toDetailsIntent.putExtra("song_name", currentMusicName);
					toDetailsIntent.putExtra("singer_name", currentMusicerName);
					if (listViewpostion != 0) {
						toDetailsIntent.putExtra("ListViewpostion",
								listViewpostion);
					}
				}
				// Request code 1619 is the one onActivityResult checks.
				startActivityForResult(toDetailsIntent, 1619);
				break;
			case MSG_UPDATE_VOLUME:
				// Sends the volume as one byte, currentProgress & 0xff, so 30 goes out as 0x1E; a
				// count of 0 sends 0 through the second branch.
				byte[] param = { 0 };
				param[0] = (byte) (currentProgress & 0xff);
				if (currentProgress > 0) {
					mBluetoothControl.tryToSendControlCmd((short) 0x0083,
							param);
				} else if (currentProgress <= 0) {
					byte[] minVolume = { 0 };
					mBluetoothControl.tryToSendControlCmd((short) 0x0083,
							minVolume);
				}
				break;

			// Moves the list one folder up from mShownPathItem. A parent id of -1 shows
			// return_false, a parent that is not cached does nothing, and a parent id of 0 reloads
			// item 0 with the four-zero root path. Otherwise a path is built for the target folder
			// and loaded through tryToUpdateFileNamesList.
			case RETURN_PATH:
				Log.i(TAG, "RETURN_PATH:" + mShownPathItem + "---mReadingPathItem:" + mReadingPathItem);
				if (mShownPathItem != null) {
					Log.i(TAG, "RETURN_PATH===>A");
					if (mShownPathItem.mParentId != -1) {
						Log.i(TAG, "RETURN_PATH===>B");
						try {
							Log.w(TAG,
									"======ERROR====mShownPathItem=A"
											+ mShownPathItem.toString());
							Log.i(TAG,
									"======ERROR====mShownPathItem=B"
											+ mBluetoothControl
													.getFilePathItem(mShownPathItem.mParentId));
							// The parent must be in the control's cache; otherwise the message
							// ends without changing the list.
							if (mBluetoothControl.getFilePathItem(mShownPathItem.mParentId) != null) {
								Log.i(TAG, "RETURN_PATH===>C");
								Log.w(TAG,
										"======ERROR====mReadingPathItem="
												+ mReadingPathItem.toString());
								// param1 has the same 8-byte layout as the file click's param,
								// with itemNum in bytes 2 to 5.
								byte[] param1 = new byte[8];
								param1[0] = 0;
								param1[1] = 0;
								byte[] number1 = DataTypeChangeHelper
										.little_intToByte(itemNum, 4);
								System.arraycopy(number1, 0, param1, 2,
										number1.length);
								param1[6] = 1;
								param1[7] = 0;
								Log.i(TAG,
										"RETURN-PATH--------mShownPathItem:"
												+ mShownPathItem);
								// Going up to the root, item 0 is reloaded with the root path and
								// labeled with its own name, cut to 12 characters plus three dots
								// when it is over 15.
								if (mShownPathItem.mParentId == 0) {
									mReadingPathItem = mBluetoothControl
											.getFilePathItem(0);
									byte[] root = { 0, 0, 0, 0 };
									tryToUpdateFileNamesList(root,
											mReadingPathItem.mId, false,
											param1);
									String fileNameString = mReadingPathItem.mShowName;
									if (fileNameString.length() > 15)
										fileNameString = fileNameString.trim()
												.substring(0, 12) + "...";
									showItemPath.setText(fileNameString);

								} else {
									// From here on, fileNameString is the full path of
									// mReadingPathItem and myFileNameString is the last full path
									// shown. The depth of each comes from split("/"): "A/B" gives
									// 2, a leading slash adds an empty first part, and trailing
									// empty parts are dropped. Each path built below is four zero
									// bytes followed by one 4-byte little_intToByte value per
									// folder, from the outermost folder down to the target, so a
									// path of n folders is 4 + 4n bytes.
									String fileNameString = mBluetoothControl
											.getShownCompletePath(mReadingPathItem.mId);
									FilePathItem filePathItem = mBluetoothControl
											.getFilePathItem(mReadingPathItem.mParentId);
									// When the last shown path has two parts and the reading
									// item's grandparent is not named ROOT, the target is chosen
									// by the reading path's depth: the grandparent for 3 parts,
									// the grandparent's parent for 4, and mShownPathItem's parent
									// otherwise. The path holds only the target's own number, 8
									// bytes in all, and the return ends the message.
									if (myFileNameString.split("/").length == 2 && !mBluetoothControl.getFilePathItem(filePathItem.mParentId).mShowName.equals("ROOT")) {
										FilePathItem mFilePathItem = mBluetoothControl.getFilePathItem(mReadingPathItem.mParentId);
										FilePathItem firstPathItem = mBluetoothControl.getFilePathItem(mFilePathItem.mParentId);
										byte[] path;
										if (fileNameString.split("/").length == 3) {
											path = DataTypeChangeHelper.little_intToByte(mBluetoothControl.getFilePathItem(firstPathItem.mId).mFileNumber, 4);
										} else if (fileNameString.split("/").length == 4) {
											path = DataTypeChangeHelper.little_intToByte(mBluetoothControl.getFilePathItem(firstPathItem.mParentId).mFileNumber, 4);
										} else {
											path = DataTypeChangeHelper.little_intToByte(mBluetoothControl.getFilePathItem(mShownPathItem.mParentId).mFileNumber, 4);
										}

										byte[] path1 = new byte[path.length + 4];
										path1[0] = 0;
										path1[1] = 0;
										path1[2] = 0;
										path1[3] = 0;
										System.arraycopy(path, 0, path1, 4, path.length);
										if (fileNameString.split("/").length == 3) {
											tryToUpdateFileNamesList(path1, firstPathItem.mId, false, param1);
										} else if (fileNameString.split("/").length == 4) {
											tryToUpdateFileNamesList(path1, firstPathItem.mParentId, false, param1);
										} else {
											tryToUpdateFileNamesList(path1, mShownPathItem.mParentId, false, param1);
										}

										return;
									}else if (fileNameString.split("/").length == 2) {
										Log.i(TAG, "------------------size 2");
										byte[] Path = DataTypeChangeHelper.little_intToByte(mBluetoothControl.getFilePathItem(mReadingPathItem.mParentId).mFileNumber, 4);
										byte[] Path1 = new byte[Path.length + 4];
										Path1[0] = 0;
										Path1[1] = 0;
										Path1[2] = 0;
										Path1[3] = 0;
										System.arraycopy(Path, 0, Path1, 4, Path.length);
										tryToUpdateFileNamesList(Path1, mReadingPathItem.mParentId, false, param1);
									}else if (fileNameString.split("/").length == 3) {
										Log.i(TAG, "fileNameString------------------size 3");
										FilePathItem fatherItem = mBluetoothControl.getFilePathItem(mReadingPathItem.mParentId);
										byte[] fatherItemPath = DataTypeChangeHelper.little_intToByte(mBluetoothControl.getFilePathItem(fatherItem.mParentId).mFileNumber, 4);
										byte[] fatherItemPath1 = DataTypeChangeHelper.little_intToByte(fatherItem.mFileNumber, 4);
										byte[] fatherItemPathMine = new byte[fatherItemPath.length + fatherItemPath1.length];
										System.arraycopy(fatherItemPath, 0, fatherItemPathMine, 0, fatherItemPath.length);
										System.arraycopy(fatherItemPath1, 0, fatherItemPathMine, 4, fatherItemPath1.length);
										byte[] fatherItemPathMine1 = new byte[fatherItemPathMine.length + 4];
										fatherItemPathMine1[0] = 0;
										fatherItemPathMine1[1] = 0;
										fatherItemPathMine1[2] = 0;
										fatherItemPathMine1[3] = 0;
										System.arraycopy(fatherItemPathMine, 0, fatherItemPathMine1, 4, fatherItemPathMine.length);
										tryToUpdateFileNamesList(fatherItemPathMine1, fatherItem.mId, false, param1);
									}else if (myFileNameString.split("/").length == 3) {
										Log.i(TAG, "myFileNameString-----------------size 3---mShownPathItem:"+mShownPathItem);
										FilePathItem fatherItem;
										if (fileNameString.split("/").length == 4) {
											FilePathItem mFilePathItem = mBluetoothControl.getFilePathItem(mReadingPathItem.mParentId);
											fatherItem = mBluetoothControl.getFilePathItem(mFilePathItem.mParentId);
										}else {
											fatherItem = mBluetoothControl.getFilePathItem(mShownPathItem.mParentId);
										}

										byte[] fatherItemPath = DataTypeChangeHelper.little_intToByte(mBluetoothControl.getFilePathItem(fatherItem.mParentId).mFileNumber, 4);
										byte[] fatherItemPath1 = DataTypeChangeHelper.little_intToByte(fatherItem.mFileNumber, 4);
										byte[] fatherItemPathMine = new byte[fatherItemPath.length + fatherItemPath1.length];
										System.arraycopy(fatherItemPath, 0, fatherItemPathMine, 0, fatherItemPath.length);
										System.arraycopy(fatherItemPath1, 0, fatherItemPathMine, 4, fatherItemPath1.length);
										byte[] fatherItemPathMine1 = new byte[fatherItemPathMine.length + 4];
										fatherItemPathMine1[0] = 0;
										fatherItemPathMine1[1] = 0;
										fatherItemPathMine1[2] = 0;
										fatherItemPathMine1[3] = 0;
										System.arraycopy(fatherItemPathMine, 0, fatherItemPathMine1, 4, fatherItemPathMine.length);
										tryToUpdateFileNamesList(fatherItemPathMine1, fatherItem.mId, false, param1);
									}else if (fileNameString.split("/").length == 4) {
										Log.i(TAG, "fileNameString------------------size 4");
										FilePathItem fatherItem = mBluetoothControl.getFilePathItem(mReadingPathItem.mParentId);
										FilePathItem secondItem = mBluetoothControl.getFilePathItem(fatherItem.mParentId);
										byte[] secondItemPath = DataTypeChangeHelper.little_intToByte(mBluetoothControl.getFilePathItem(secondItem.mParentId).mFileNumber, 4);
										byte[] secondItemPath1 = DataTypeChangeHelper.little_intToByte(secondItem.mFileNumber, 4);
										byte[] fatherItemPath = DataTypeChangeHelper.little_intToByte(fatherItem.mFileNumber, 4);

										byte[] fatherItemPathMine = new byte[secondItemPath.length + secondItemPath1.length + fatherItemPath.length];
										System.arraycopy(secondItemPath, 0, fatherItemPathMine, 0, secondItemPath.length);
										System.arraycopy(secondItemPath1, 0, fatherItemPathMine, 4, secondItemPath1.length);
										System.arraycopy(fatherItemPath, 0, fatherItemPathMine, 8, fatherItemPath.length);
										byte[] fatherItemPathMine1 = new byte[fatherItemPathMine.length + 4];
										fatherItemPathMine1[0] = 0;
										fatherItemPathMine1[1] = 0;
										fatherItemPathMine1[2] = 0;
										fatherItemPathMine1[3] = 0;
										System.arraycopy(fatherItemPathMine, 0, fatherItemPathMine1, 4, fatherItemPathMine.length);
										tryToUpdateFileNamesList(fatherItemPathMine1, fatherItem.mId, false, param1);
									}else if (myFileNameString.split("/").length == 4) {
										Log.i(TAG, "myFileNameString------------------size 4");
										FilePathItem fatherItem;
										if (fileNameString.split("/").length == 5) {
											FilePathItem mFilePathItem = mBluetoothControl.getFilePathItem(mReadingPathItem.mParentId);
											fatherItem = mBluetoothControl.getFilePathItem(mFilePathItem.mParentId);
										}else {
											fatherItem = mBluetoothControl.getFilePathItem(mShownPathItem.mParentId);
										}
										FilePathItem secondItem = mBluetoothControl.getFilePathItem(fatherItem.mParentId);
										FilePathItem firstItem = mBluetoothControl.getFilePathItem(secondItem.mParentId);
										Log.i(TAG, "----------first:" + firstItem + "-------------second:" + secondItem + "--------------third:" + fatherItem);

										byte[] firstItemPath = DataTypeChangeHelper.little_intToByte(firstItem.mFileNumber, 4);
										byte[] secondItemPath = DataTypeChangeHelper.little_intToByte(secondItem.mFileNumber, 4);
										byte[] fatherItemPath = DataTypeChangeHelper.little_intToByte(fatherItem.mFileNumber, 4);

										byte[] fatherItemPathMine = new byte[firstItemPath.length + secondItemPath.length + fatherItemPath.length];
										System.arraycopy(firstItemPath, 0, fatherItemPathMine, 0, firstItemPath.length);
										System.arraycopy(secondItemPath, 0, fatherItemPathMine, 4, secondItemPath.length);
										System.arraycopy(fatherItemPath, 0, fatherItemPathMine, 8, fatherItemPath.length);
										byte[] fatherItemPathMine1 = new byte[fatherItemPathMine.length + 4];
										fatherItemPathMine1[0] = 0;
										fatherItemPathMine1[1] = 0;
										fatherItemPathMine1[2] = 0;
										fatherItemPathMine1[3] = 0;
										System.arraycopy(fatherItemPathMine, 0, fatherItemPathMine1, 4, fatherItemPathMine.length);
										tryToUpdateFileNamesList(fatherItemPathMine1, fatherItem.mId, false, param1);
									}else if (fileNameString.split("/").length == 5) {
										Log.i(TAG, "fileNameString------------------size 5");
										FilePathItem fatherItem = mBluetoothControl.getFilePathItem(mReadingPathItem.mParentId);
										FilePathItem secondItem = mBluetoothControl.getFilePathItem(fatherItem.mParentId);
										FilePathItem thirdItem = mBluetoothControl.getFilePathItem(secondItem.mParentId);
										byte[] thirdItemPath = DataTypeChangeHelper.little_intToByte(mBluetoothControl.getFilePathItem(thirdItem.mParentId).mFileNumber, 4);
										byte[] thirdItemPath1 = DataTypeChangeHelper.little_intToByte(thirdItem.mFileNumber, 4);
										byte[] secondItemPath = DataTypeChangeHelper.little_intToByte(secondItem.mFileNumber, 4);
										byte[] fatherItemPath = DataTypeChangeHelper.little_intToByte(fatherItem.mFileNumber, 4);
										byte[] fatherItemPathMine = new byte[thirdItemPath.length + thirdItemPath1.length + secondItemPath.length + fatherItemPath.length];
										System.arraycopy(thirdItemPath, 0, fatherItemPathMine, 0, thirdItemPath.length);
										System.arraycopy(thirdItemPath1, 0, fatherItemPathMine, 4, thirdItemPath1.length);
										System.arraycopy(secondItemPath, 0, fatherItemPathMine, 8, secondItemPath.length);
										System.arraycopy(fatherItemPath, 0, fatherItemPathMine, 12, fatherItemPath.length);

										byte[] fatherItemPathMine1 = new byte[fatherItemPathMine.length + 4];
										fatherItemPathMine1[0] = 0;
										fatherItemPathMine1[1] = 0;
										fatherItemPathMine1[2] = 0;
										fatherItemPathMine1[3] = 0;
										System.arraycopy(fatherItemPathMine, 0, fatherItemPathMine1, 4, fatherItemPathMine.length);
										tryToUpdateFileNamesList(fatherItemPathMine1, fatherItem.mId, false, param1);
									}else if (myFileNameString.split("/").length == 5) {
										Log.i(TAG, "myFileNameString------------------size 5:"+mReadingPathItem);
										FilePathItem fatherItem;
										if (fileNameString.split("/").length == 6) {
											FilePathItem mFilePathItem = mBluetoothControl.getFilePathItem(mReadingPathItem.mParentId);
											fatherItem = mBluetoothControl.getFilePathItem(mFilePathItem.mParentId);
										}else {
											fatherItem = mBluetoothControl.getFilePathItem(mShownPathItem.mParentId);
										}
										FilePathItem secondItem = mBluetoothControl.getFilePathItem(fatherItem.mParentId);
										FilePathItem thirdItem = mBluetoothControl.getFilePathItem(secondItem.mParentId);
										FilePathItem firstItem = mBluetoothControl.getFilePathItem(thirdItem.mParentId);

										byte[] firstItemPath = DataTypeChangeHelper.little_intToByte(firstItem.mFileNumber, 4);
										byte[] thirdItemPath1 = DataTypeChangeHelper.little_intToByte(thirdItem.mFileNumber, 4);
										byte[] secondItemPath = DataTypeChangeHelper.little_intToByte(secondItem.mFileNumber, 4);
										byte[] fatherItemPath = DataTypeChangeHelper.little_intToByte(fatherItem.mFileNumber, 4);
										byte[] fatherItemPathMine = new byte[firstItemPath.length + thirdItemPath1.length + secondItemPath.length + fatherItemPath.length];
										System.arraycopy(firstItemPath, 0, fatherItemPathMine, 0, firstItemPath.length);
										System.arraycopy(thirdItemPath1, 0, fatherItemPathMine, 4, thirdItemPath1.length);
										System.arraycopy(secondItemPath, 0, fatherItemPathMine, 8, secondItemPath.length);
										System.arraycopy(fatherItemPath, 0, fatherItemPathMine, 12, fatherItemPath.length);

										byte[] fatherItemPathMine1 = new byte[fatherItemPathMine.length + 4];
										fatherItemPathMine1[0] = 0;
										fatherItemPathMine1[1] = 0;
										fatherItemPathMine1[2] = 0;
										fatherItemPathMine1[3] = 0;
										System.arraycopy(fatherItemPathMine, 0, fatherItemPathMine1, 4, fatherItemPathMine.length);
										tryToUpdateFileNamesList(fatherItemPathMine1, fatherItem.mId, false, param1);
									}else if (fileNameString.split("/").length == 6) {
										Log.i(TAG, "fileNameString------------------size 6");
										FilePathItem fatherItem = mBluetoothControl.getFilePathItem(mReadingPathItem.mParentId);
										FilePathItem secondItem = mBluetoothControl.getFilePathItem(fatherItem.mParentId);
										FilePathItem thirdItem = mBluetoothControl.getFilePathItem(secondItem.mParentId);
										FilePathItem fouthItem = mBluetoothControl.getFilePathItem(thirdItem.mParentId);
										byte[] firstItemPath = DataTypeChangeHelper.little_intToByte(mBluetoothControl.getFilePathItem(fouthItem.mParentId).mFileNumber, 4);
										byte[] fouthItemPath1 = DataTypeChangeHelper.little_intToByte(fouthItem.mFileNumber, 4);
										byte[] thirdItemPath = DataTypeChangeHelper.little_intToByte(thirdItem.mFileNumber, 4);
										byte[] secondItemPath = DataTypeChangeHelper.little_intToByte(secondItem.mFileNumber, 4);
										byte[] fatherItemPath = DataTypeChangeHelper.little_intToByte(fatherItem.mFileNumber, 4);
										byte[] fatherItemPathMine = new byte[firstItemPath.length + fouthItemPath1.length + thirdItemPath.length + secondItemPath.length + fatherItemPath.length];
										System.arraycopy(firstItemPath, 0, fatherItemPathMine, 0, firstItemPath.length);
										System.arraycopy(fouthItemPath1, 0, fatherItemPathMine, 4, fouthItemPath1.length);
										System.arraycopy(thirdItemPath, 0, fatherItemPathMine, 8, thirdItemPath.length);
										System.arraycopy(secondItemPath, 0, fatherItemPathMine, 12, secondItemPath.length);
										System.arraycopy(fatherItemPath, 0, fatherItemPathMine, 16, fatherItemPath.length);
										byte[] fatherItemPathMine1 = new byte[fatherItemPathMine.length + 4];
										fatherItemPathMine1[0] = 0;
										fatherItemPathMine1[1] = 0;
										fatherItemPathMine1[2] = 0;
										fatherItemPathMine1[3] = 0;
										System.arraycopy(fatherItemPathMine, 0, fatherItemPathMine1, 4, fatherItemPathMine.length);
										tryToUpdateFileNamesList(fatherItemPathMine1, fatherItem.mId, false, param1);
									}else if (myFileNameString.split("/").length == 6) {
										Log.i(TAG, "myFileNameString------------------size 6:"+mReadingPathItem);
										FilePathItem fatherItem;
										if (fileNameString.split("/").length == 7) {
											FilePathItem mFilePathItem = mBluetoothControl.getFilePathItem(mReadingPathItem.mParentId);
											fatherItem = mBluetoothControl.getFilePathItem(mFilePathItem.mParentId);
										}else {
											fatherItem = mBluetoothControl.getFilePathItem(mShownPathItem.mParentId);
										}
										FilePathItem secondItem = mBluetoothControl.getFilePathItem(fatherItem.mParentId);
										FilePathItem thirdItem = mBluetoothControl.getFilePathItem(secondItem.mParentId);
										FilePathItem fouthItem = mBluetoothControl.getFilePathItem(thirdItem.mParentId);
										byte[] firstItemPath = DataTypeChangeHelper.little_intToByte(mBluetoothControl.getFilePathItem(fouthItem.mParentId).mFileNumber, 4);
										byte[] fouthItemPath1 = DataTypeChangeHelper.little_intToByte(fouthItem.mFileNumber, 4);
										byte[] thirdItemPath = DataTypeChangeHelper.little_intToByte(thirdItem.mFileNumber, 4);
										byte[] secondItemPath = DataTypeChangeHelper.little_intToByte(secondItem.mFileNumber, 4);
										byte[] fatherItemPath = DataTypeChangeHelper.little_intToByte(fatherItem.mFileNumber, 4);
										byte[] fatherItemPathMine = new byte[firstItemPath.length + fouthItemPath1.length + thirdItemPath.length + secondItemPath.length + fatherItemPath.length];
										System.arraycopy(firstItemPath, 0, fatherItemPathMine, 0, firstItemPath.length);
										System.arraycopy(fouthItemPath1, 0, fatherItemPathMine, 4, fouthItemPath1.length);
										System.arraycopy(thirdItemPath, 0, fatherItemPathMine, 8, thirdItemPath.length);
										System.arraycopy(secondItemPath, 0, fatherItemPathMine, 12, secondItemPath.length);
										System.arraycopy(fatherItemPath, 0, fatherItemPathMine, 16, fatherItemPath.length);
										byte[] fatherItemPathMine1 = new byte[fatherItemPathMine.length + 4];
										fatherItemPathMine1[0] = 0;
										fatherItemPathMine1[1] = 0;
										fatherItemPathMine1[2] = 0;
										fatherItemPathMine1[3] = 0;
										System.arraycopy(fatherItemPathMine, 0, fatherItemPathMine1, 4, fatherItemPathMine.length);
										tryToUpdateFileNamesList(fatherItemPathMine1, fatherItem.mId, false, param1);
									}else if (fileNameString.split("/").length == 7) {
										Log.i(TAG, "fileNameString------------------size 7");
										FilePathItem fatherItem = mBluetoothControl.getFilePathItem(mReadingPathItem.mParentId);
										FilePathItem fifthItem = mBluetoothControl.getFilePathItem(fatherItem.mParentId);
										FilePathItem fouthItem = mBluetoothControl.getFilePathItem(fifthItem.mParentId);
										FilePathItem thirdItem = mBluetoothControl.getFilePathItem(fouthItem.mParentId);
										FilePathItem secondItem = mBluetoothControl.getFilePathItem(thirdItem.mParentId);
										byte[] firstItemPath = DataTypeChangeHelper.little_intToByte(mBluetoothControl.getFilePathItem(secondItem.mParentId).mFileNumber, 4);
										byte[] secondItemPath = DataTypeChangeHelper.little_intToByte(secondItem.mFileNumber, 4);
										byte[] thirdItemPath = DataTypeChangeHelper.little_intToByte(thirdItem.mFileNumber, 4);
										byte[] fouthItemPath = DataTypeChangeHelper.little_intToByte(fouthItem.mFileNumber, 4);
										byte[] fifthItemPath = DataTypeChangeHelper.little_intToByte(fifthItem.mFileNumber, 4);
										byte[] fatherItemPath = DataTypeChangeHelper.little_intToByte(fatherItem.mFileNumber, 4);
										byte[] fatherItemPathMine = new byte[firstItemPath.length + secondItemPath.length + thirdItemPath.length + fouthItemPath.length + fifthItemPath.length + fatherItemPath.length];
										System.arraycopy(firstItemPath, 0, fatherItemPathMine, 0, firstItemPath.length);
										System.arraycopy(secondItemPath, 0, fatherItemPathMine, 4, secondItemPath.length);
										System.arraycopy(thirdItemPath, 0, fatherItemPathMine, 8, thirdItemPath.length);
										System.arraycopy(fouthItemPath, 0, fatherItemPathMine, 12, fouthItemPath.length);
										System.arraycopy(fifthItemPath, 0, fatherItemPathMine, 16, fifthItemPath.length);
										System.arraycopy(fatherItemPath, 0, fatherItemPathMine, 20, fatherItemPath.length);
										byte[] fatherItemPathMine1 = new byte[fatherItemPathMine.length + 4];
										fatherItemPathMine1[0] = 0;
										fatherItemPathMine1[1] = 0;
										fatherItemPathMine1[2] = 0;
										fatherItemPathMine1[3] = 0;
										System.arraycopy(fatherItemPathMine, 0, fatherItemPathMine1, 4, fatherItemPathMine.length);
										tryToUpdateFileNamesList(fatherItemPathMine1, fatherItem.mId, false, param1);
									}else if (myFileNameString.split("/").length == 7) {
										Log.i(TAG, "myFileNameString------------------size 6:"+mReadingPathItem);
										FilePathItem mFilePathItem = mBluetoothControl.getFilePathItem(mReadingPathItem.mParentId);
										FilePathItem sixthItem = mBluetoothControl.getFilePathItem(mFilePathItem.mParentId);
										FilePathItem fifthItem = mBluetoothControl.getFilePathItem(sixthItem.mParentId);
										FilePathItem fouthItem = mBluetoothControl.getFilePathItem(fifthItem.mParentId);
										FilePathItem thirdItem = mBluetoothControl.getFilePathItem(fouthItem.mParentId);
										FilePathItem secondItem = mBluetoothControl.getFilePathItem(thirdItem.mParentId);
										byte[] firstItemPath = DataTypeChangeHelper.little_intToByte(mBluetoothControl.getFilePathItem(secondItem.mParentId).mFileNumber, 4);
										byte[] secondItemPath = DataTypeChangeHelper.little_intToByte(secondItem.mFileNumber, 4);
										byte[] thirdItemPath = DataTypeChangeHelper.little_intToByte(thirdItem.mFileNumber, 4);
										byte[] fouthItemPath = DataTypeChangeHelper.little_intToByte(fouthItem.mFileNumber, 4);
										byte[] fifthItemPath = DataTypeChangeHelper.little_intToByte(fifthItem.mFileNumber, 4);
										byte[] sixthItemPath = DataTypeChangeHelper.little_intToByte(sixthItem.mFileNumber, 4);
										byte[] fatherItemPathMine = new byte[firstItemPath.length + secondItemPath.length + thirdItemPath.length + fouthItemPath.length + fifthItemPath.length + sixthItemPath.length];
										System.arraycopy(firstItemPath, 0, fatherItemPathMine, 0, firstItemPath.length);
										System.arraycopy(secondItemPath, 0, fatherItemPathMine, 4, secondItemPath.length);
										System.arraycopy(thirdItemPath, 0, fatherItemPathMine, 8, thirdItemPath.length);
										System.arraycopy(fouthItemPath, 0, fatherItemPathMine, 12, fouthItemPath.length);
										System.arraycopy(fifthItemPath, 0, fatherItemPathMine, 16, fifthItemPath.length);
										System.arraycopy(sixthItemPath, 0, fatherItemPathMine, 20, sixthItemPath.length);
										byte[] fatherItemPathMine1 = new byte[fatherItemPathMine.length + 4];
										fatherItemPathMine1[0] = 0;
										fatherItemPathMine1[1] = 0;
										fatherItemPathMine1[2] = 0;
										fatherItemPathMine1[3] = 0;
										System.arraycopy(fatherItemPathMine, 0, fatherItemPathMine1, 4, fatherItemPathMine.length);
										tryToUpdateFileNamesList(fatherItemPathMine1, sixthItem.mId, false, param1);
									}else if (fileNameString.split("/").length == 8) {
										Log.i(TAG, "fileNameString------------------size 8");
										FilePathItem fatherItem = mBluetoothControl.getFilePathItem(mReadingPathItem.mParentId);
										FilePathItem sixthItem = mBluetoothControl.getFilePathItem(fatherItem.mParentId);
										FilePathItem fifthItem = mBluetoothControl.getFilePathItem(sixthItem.mParentId);
										FilePathItem fouthItem = mBluetoothControl.getFilePathItem(fifthItem.mParentId);
										FilePathItem thirdItem = mBluetoothControl.getFilePathItem(fouthItem.mParentId);
										FilePathItem secondItem = mBluetoothControl.getFilePathItem(thirdItem.mParentId);
										byte[] firstItemPath = DataTypeChangeHelper.little_intToByte(mBluetoothControl.getFilePathItem(secondItem.mParentId).mFileNumber, 4);
										byte[] secondItemPath = DataTypeChangeHelper.little_intToByte(secondItem.mFileNumber, 4);
										byte[] thirdItemPath = DataTypeChangeHelper.little_intToByte(thirdItem.mFileNumber, 4);
										byte[] fouthItemPath = DataTypeChangeHelper.little_intToByte(fouthItem.mFileNumber, 4);
										byte[] fifthItemPath = DataTypeChangeHelper.little_intToByte(fifthItem.mFileNumber, 4);
										byte[] sixthItemPath = DataTypeChangeHelper.little_intToByte(sixthItem.mFileNumber, 4);
										byte[] fatherItemPath = DataTypeChangeHelper.little_intToByte(fatherItem.mFileNumber, 4);
										byte[] fatherItemPathMine = new byte[firstItemPath.length + secondItemPath.length + thirdItemPath.length + fouthItemPath.length + fifthItemPath.length + sixthItemPath.length + fatherItemPath.length];
										System.arraycopy(firstItemPath, 0, fatherItemPathMine, 0, firstItemPath.length);
										System.arraycopy(secondItemPath, 0, fatherItemPathMine, 4, secondItemPath.length);
										System.arraycopy(thirdItemPath, 0, fatherItemPathMine, 8, thirdItemPath.length);
										System.arraycopy(fouthItemPath, 0, fatherItemPathMine, 12, fouthItemPath.length);
										System.arraycopy(fifthItemPath, 0, fatherItemPathMine, 16, fifthItemPath.length);
										System.arraycopy(sixthItemPath, 0, fatherItemPathMine, 20, sixthItemPath.length);
										System.arraycopy(fatherItemPath, 0, fatherItemPathMine, 24, fatherItemPath.length);
										byte[] fatherItemPathMine1 = new byte[fatherItemPathMine.length + 4];
										fatherItemPathMine1[0] = 0;
										fatherItemPathMine1[1] = 0;
										fatherItemPathMine1[2] = 0;
										fatherItemPathMine1[3] = 0;
										System.arraycopy(fatherItemPathMine, 0, fatherItemPathMine1, 4, fatherItemPathMine.length);
										tryToUpdateFileNamesList(fatherItemPathMine1, fatherItem.mId, false, param1);
									}
								}
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					} else {
						// A folder with no parent id cannot go up; the toast needs an attached
						// activity for getString.
						if (getActivity() != null) {
							showToastShort(getString(R.string.return_false));
						}
					}
				} else {
					// With no folder shown, the root listing is requested again through
					// mUpdateRunnable, which applies its own conditions.
					Log.i(TAG, "RETURN_PATH===>E");
					mHandler.post(mUpdateRunnable);
				}
				break;

			// Here message 12310 is only logged; updatePlayingInfo is where it posts
			// mUpdateRunnable.
			case 12310:
				Log.i("CRCRC", "WorkActivity.isDbClean=" + MainTaskActivity.isDbClean);
				break;

			// A folder reply, in which msg.obj is the folder item and msg.arg2 a count. A count of
			// 1 hides the footer and ends loading with a toast. Any count up to 11 hides the
			// footer, so 5 hides it and 12 keeps it. 0xFFFF, which is 65535, is only logged and
			// keeps the footer.
			case 12306:
				Log.i("SubDeviceMusicFragment", "---------Flags.MESSAGE_UPDATE_FILELIST-------");
                Log.e("debug", " update ui list ==>" + msg.obj);
				fileListView.showFootView();
				onLoadListState();
				deviceListSize = msg.arg2;
				printLog("----deviceListSize:"+deviceListSize);
				if(deviceListSize == 1){//finish
					fileListView.hideFootView();
					onFinish();
				}else if(deviceListSize == 0xFFFF){
					printLog("---- use flush data ");
				}
				Log.i(TAG,"--------deviceListSize:" +deviceListSize);
				if(deviceListSize <= 11){
					fileListView.hideFootView();
				}

				FilePathItem folderItem = (FilePathItem) (msg.obj);
				mCurrentFolderItem = folderItem;
				printLog("---- folderItem   :"+folderItem);
				// The reply cancels the 5 s watchdog. A null folder item sends the watchdog
				// message at once instead, which only stops the indicators.
				mHandler.removeMessages(REQUSET_ROOT_DIRS_AGAIN);
				if (folderItem == null) {
					printLog("---- folderItem  null :"+folderItem);
					mHandler.sendEmptyMessage(REQUSET_ROOT_DIRS_AGAIN);
				}
				// try to update ui
				String showCompleteName = mBluetoothControl.requestFileRootPathsStringArray(folderItem);
				List<FilePathItem> list= mBluetoothControl.requestShowFileList(folderItem);
				Log.i("Devon","---list:"+list.size());
				// The shared list is emptied and refilled in place, then duplicates are removed
				// before the redraw.
				mShownItemList.removeAll(mShownItemList);
				mShownItemList.addAll(list);
				printLog("path : "+ mShownItemList.size());
				// Duplicates are decided by FilePathItem's equals and hashCode; the first of each
				// stays, in order.
				removeDuplicate( mShownItemList);
				mListDataAdapter.refresh(mShownItemList);
				// After a folder click, UPDATE_SELECT scrolls back to clickPostion. After the
				// refresh button, UPDATE_BON is false and the scroll goes to the top; that test
				// runs last, so it wins when both hold. After load-more, neither runs and the
				// scroll stays where it is.
				if(Constants.UPDATE_SELECT&&Constants.UPDATE_SELECT){
					fileListView
							.setSelection(clickPostion);
				}
				if(!Constants.UPDATE_BON){
					fileListView.setSelection(0);
				}
				// The path label changes only when the control returns a non-empty path string.
				if (!TextUtils.isEmpty(showCompleteName)) {
					showItemPath.setText(showCompleteName);
				}
				break;
            case 12321:
				Log.e(TAG, "1--------no media devices---mProgressDialog:");
				// Passes on a no-media broadcast for other components to react to; the fragment
				// itself changes nothing.
				Intent intent = new Intent("com.jieli.phone.music.device.media.no.ready");
				mContext.sendBroadcast(intent);
				break;
			case 12360:
				// The number in arg1 is stored in mParentFileNumber and logged.
				mParentFileNumber = msg.arg1;
				Log.i(TAG,"MESSAGE_FILE===>msg.arg1:"+mParentFileNumber);
				break;
			case 12344:
				// Refreshes isBusy from the control for the wait loop in tryToUpdateFileNamesList.
				isBusy = mBluetoothControl.getBusyState();
				break;
			case 12361:
				// arg1 is a device number that is compared with the one stored by ConfigManager; a
				// different number reloads the root. The new number is then stored and
				// BLUETOOTH_CHANGE_DEVICE is set, which a list click clears. Starting from the
				// stored -1, a first message with 0 reloads, and a second message with 0 does not.
				int currentDevice = msg.arg1;
				Log.i(TAG, new StringBuilder().append("-------currentDevice:").append(currentDevice).append("get:").append(ConfigManager.getInstance(mContext).getUpdateMenuFragment()).toString());
				if (currentDevice != ConfigManager.getInstance(mContext).getUpdateMenuFragment()) {
					printLog("MESSGAE_CHANGE_DEVICE    handleMessage  ");
					requestRootDirectory( NO_FLUSH );
				}
				Log.i(TAG, new StringBuilder().append("-------set currentDevice:").append(currentDevice).toString());
				ConfigManager.getInstance(mContext).saveUpdateMenuFragment(currentDevice);
				Log.e(TAG, new StringBuilder().append("---------currentDevice:").append(currentDevice).toString());
				Log.e(TAG, new StringBuilder().append("----------save current device:").append(ConfigManager.getInstance(mContext).getUpdateMenu()).toString());
				Constants.BLUETOOTH_CHANGE_DEVICE = true;
				break;
			default:
				break;
			}
			// Handler's own handleMessage does nothing; the early return in the RETURN_PATH branch
			// skips only this call.
			super.handleMessage(msg);
		}
	};
	/**
	 * Runs the same polling steps as niaRunnable, then rebinds and redraws the popup if it exists,
	 * and reacts to the Message passed in obj: 12310 posts mUpdateRunnable, and 12313 redraws the
	 * play button after 300 ms. Any other object, or an exception while handling it, is ignored.
	 */
	@Override
	public void updatePlayingInfo(Object obj) {
		super.updatePlayingInfo(obj);
		status = mBluetoothControl.getDevicePlayStatus();
		if (Constants.UPDATE_VOLUME) {
			currentProgress = mBluetoothControl.getDevicePlayVolume();
		}
		Log.i(TAG, "------currentProgress:" + currentProgress);
		Log.i(TAG, "--------------(ConfigManager.getInstance(mContext).getUpdateMenu():" + Constants.UPDATE_DETAIL);
		if(!Constants.UPDATE_DETAIL){
			Constants.UPDATE_DETAIL = true;
			printLog("updatePlayingInfo ##########");
			requestRootDirectory(NO_FLUSH);
		}
		if (Constants.UPDATE_BTN) {
			updatePlayPauseButton(status);
		}
		if(mBluetoothControl.getPlayingName().length()>=25){
			title = mBluetoothControl.getPlayingName().substring(0,10)+"...";
		}else{
			title = mBluetoothControl.getPlayingName();
		}
		clusNum = mBluetoothControl.getClusNum();
		if (mListDataAdapter != null) {
			mListDataAdapter.setClusNum(clusNum, status);
			mListDataAdapter.notifyDataSetChanged();
		}

		int stringFlag = title.indexOf("-");
		if (stringFlag > 0) {
			String[] strings = title.split("-", 2);
			currentMusicerName = strings[0];
			if (strings[1].length() < 4) {
				currentMusicName = strings[1];
			} else {
				currentMusicName = strings[1].substring(0, strings[1].length() - 4);
			}
		} else {
			currentMusicerName = null;
			currentMusicName = title;
		}

		if (currentMusicerName == null) {
			currentMusicerName = getString(R.string.unknown_singer);
		}

		if (currentMusicName == null) {
			currentMusicName = title;
		}
		if (title != null && title.length() > 0) {
			if (title != null && title.length() > 0) {
				if (title.length() > 4) {
					deviceMusicName.setText(title.substring(0, title.length() - 4));
				}
			}
		}

		totalTime = mBluetoothControl.getTotalTime();
		startTime = mBluetoothControl.getStartTime();
		currentTime = mBluetoothControl.getCurrentTime();
		// The popup is given the current context, control and handler before it redraws.
		if (deviceMusicPopWindow != null) {
			deviceMusicPopWindow.setDeviceMusicPopWindow(mContext, mBluetoothControl, mHandler);
			deviceMusicPopWindow.updateUI();
		}
		try {
			Message msg = (Message) obj;
			if (msg != null) {
				switch (msg.what) {
				case 12310:
					Log.i("CRCRC", "WorkActivity.isDbClean=" + MainTaskActivity.isDbClean);
					mHandler.post(mUpdateRunnable);
					break;
				case 12313:
					mHandler.postDelayed(runUpdate, DELAY_TIME);
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
		}
	}



	/**
	 * Turns volume and button polling back on and re-registers mHandler as the control's message
	 * handler, so replies come here after a pause. It also rebinds the views and registers the
	 * broadcast receiver that onPause removes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		Constants.UPDATE_VOLUME = true;
		Constants.UPDATE_BTN = true;
		MyWindowManager.showSmallWindow(mContext);
		mBluetoothControl.setMsgHandler(mHandler);
		
		init();
		// The footer stays hidden until load-more shows it.
		fileListView.hideFootView();
		registerBoradcastReceiver();
		
		mBluetoothControl.createBrowserBond();
		if (mShownPathItem != null) {
			String fileNameString = mBluetoothControl
					.getShownCompletePath(mShownPathItem.mId);
			if (fileNameString.length() > 15)
				fileNameString = fileNameString.trim().substring(0, 12)
						+ "...";
		}
	}

	/**
	 * title is cleared here, but the Timer keeps polling until onDestroyView, so the next poll
	 * sets it again. The receiver registered in onResume is removed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		title = "";
		if (mReceiver != null && getActivity() != null) {
			Log.e(TAG,"getActivity:"+getActivity()+"---mReceiver:"+mReceiver);
			getActivity().unregisterReceiver(mReceiver);
		}
	}
	
	/**
	 * Finds the views in convertView and routes their clicks to onClick. It runs from
	 * onActivityCreated and again from each onResume, which only rebinds the same views.
	 * Pull-to-refresh is off and load-more is on, and onLoadMore is the listener's entry point for
	 * load-more.
	 */
	public void init() {
		Topbar mTopbar = (Topbar) convertView.findViewById(R.id.top_bar);
		mTopbar.setLeftVisible(false);
		mTopbar.setTitle(R.string.device_music);
		mTopbar.setRightVisible(false);
		bottomState = (RelativeLayout) convertView
				.findViewById(R.id.bottom_state);
		bottomState.setOnClickListener(this);

		deviceMusicMoreIcon = (ImageView) convertView
				.findViewById(R.id.device_music_more_icon);
		deviceMusicMoreIcon.setOnClickListener(this);
		deviceMusicBtnStartStop = (Button) convertView
				.findViewById(R.id.device_music_btnStartStop);
		deviceMusicBtnStartStop.setOnClickListener(this);
		deviceMusicName = (TextView) convertView
				.findViewById(R.id.device_music_name);
		fileListView = (RefreshListView) convertView
				.findViewById(R.id.move_music_list);
		fileListView.setXListViewListener(this);
		fileListView.setPullRefreshEnable(false);
		fileListView.setPullLoadEnable(true);
		
		listViewReturn = (LinearLayout) convertView
				.findViewById(R.id.listview_return_btn);
		refreshButton = (LinearLayout) convertView
				.findViewById(R.id.update_file);
		showItemPath = (TextView) convertView.findViewById(R.id.item_path);
		mTopbar.setOnClickListener(this);
		showItemPath.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		listViewReturn.setOnClickListener(this);
		
		Log.i(TAG, "----------mHandler:" + mHandler);
		mBluetoothControl.createBrowserBond();

	}
	
	/**
	 * Registers the eight actions that mReceiver's onReceive handles, and only when attached; a
	 * new action needs a line here as well as a branch there.
	 */
	public void registerBoradcastReceiver() {
		if (getActivity() != null) {
			IntentFilter myIntentFilter = new IntentFilter();
			myIntentFilter.addAction("com.jieli.bluetooth.update_id3_data");
			myIntentFilter.addAction("com.jieli.bluetooth.netradio_status");
			myIntentFilter.addAction("com.jieli.bluetooth.receiving_dir_data");
			myIntentFilter.addAction("com.jieli.bluetooth.update_playing_file_flag");
			myIntentFilter.addAction("com.jieli.bluetooth.database_clear");
			myIntentFilter.addAction("com.jieli.bluetooth.action_volume_up");
			myIntentFilter.addAction("com.jieli.bluetooth.action_volume_down");
			myIntentFilter.addAction("com.jieli.bluetooth.device.change");
			getActivity().registerReceiver(mReceiver, myIntentFilter);
		}
	}

	/**
	 * Dismisses both dialogs so their windows do not outlive the fragment.
	 */
	@Override
	public void onDestroy() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mMessageDialog != null) {
			mMessageDialog.dismiss();
			mMessageDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * Closes the popup if it is showing, cancels the Timer and removes niaRunnable posts that are
	 * already queued.
	 */
	@Override
	public void onDestroyView() {
		if (deviceMusicPopWindow != null && deviceMusicPopWindow.isShowing()) {
			deviceMusicPopWindow.dismiss();
		}
		if (timer != null) {
			timer.cancel();
			mHandler.removeCallbacks(niaRunnable);
		}
		super.onDestroyView();
	}

	/**
	 * Removes duplicates in place and returns the same list: [A, B, A] becomes [A, B], keeping
	 * first occurrences in order and using FilePathItem's equality.
	 */
	public List<FilePathItem> removeDuplicate(List<FilePathItem> list) {
		Set<FilePathItem> set = new LinkedHashSet<FilePathItem>();
		set.addAll(list);
		list.clear();
		list.addAll(set);
		return list;
	}
	/**
	 * The flush-state checks only log. The switch sets the pause icon for 0 and the play icon for
	 * 1, and leaves the button alone for any other status; isRunning follows the same two states.
	 */
	@Override
	public void updatePlayPauseButton(byte status) {
		if ((mBluetoothControl.getFlushState() > 0)
				&& (mBluetoothControl.getFlushState() != 0xFFFF)) {
			if ((mBluetoothControl.getPlayModeName(mBluetoothControl.getDevicePlayMode())).equals("music")) {
				if (!mBluetoothControl.getIsReceivingIDv3()) {
					if (MainTaskActivity.isDbClean) {
						if (!mediaChangeResetMusicFile) {
							Log.w("CRCRC", "-MoveMusicFragment- UpdateUI() DEVICE_STAUS_CHANGE_DEVIECE ");
						}
					}
				}
			}
		}
		switch (status) {
		case 0: // playing
			deviceMusicBtnStartStop.setBackgroundResource(R.drawable.pause_drawable);
			deviceMusicBtnStartStop.setEnabled(true);
			if (!isRunning) {
				isRunning = true;
			}
			break;
		case 1: // paused
			deviceMusicBtnStartStop.setBackgroundResource(R.drawable.play_drawable);
			deviceMusicBtnStartStop.setEnabled(true);
			if (isRunning) {
				isRunning = false;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_bar:
			printLog("root btn");
			break;
		case R.id.listview_return_btn:
			printLog("back btn");
			// Back acts only once a folder reply has set mCurrentFolderItem; while a request is
			// pending, it is null.
			if (mCurrentFolderItem != null) {
				requestLastDirectoryFolderItem(mCurrentFolderItem);
			}
			break;
		case R.id.update_file:
			printLog("update_file btn");
			// Refresh restarts from the root with the cache reset, and UPDATE_BON set to false
			// makes the reply scroll to the top. When the last reply's count was 1, the list is
			// marked finished at once.
			requestRootDirectory(NO_FLUSH);
			Constants.UPDATE_BON = false;
			if(deviceListSize == 1){
				fileListView.hideFootView();
				onFinish();
			}
			break;
		case R.id.bottom_state:
			// Removing the pending message first makes taps within 250 ms open the details screen
			// once.
			mHandler.removeMessages(TRY_TO_DETAILS);
			mHandler.sendEmptyMessageDelayed(TRY_TO_DETAILS, 250);
			break;
		case R.id.device_music_btnStartStop:
			// The icon flips before the device confirms, and UPDATE_BTN set to false stops the
			// poll from flipping it back. Status 0 sends 1 and status 1 sends 0 in a one-byte
			// command; other statuses send nothing.
			Constants.UPDATE_BTN = false;
			Log.e(TAG, "mBluetoothControl.getDevicePlayStatus():"+(int)mBluetoothControl.getDevicePlayStatus());
			if (mBluetoothControl.getDevicePlayStatus() == 0) {
				deviceMusicBtnStartStop
						.setBackgroundResource(R.drawable.play_drawable);
				deviceMusicBtnStartStop.setEnabled(true);
				byte[] param = { 1 };
				Log.e(TAG, "pause");
				mBluetoothControl.tryToSendControlCmd((short) 1, (short) 0x01, (short) 3, param);
			} else if (mBluetoothControl.getDevicePlayStatus() == 1) {
				deviceMusicBtnStartStop
						.setBackgroundResource(R.drawable.pause_drawable);
				deviceMusicBtnStartStop.setEnabled(true);
				byte[] param = { 0 };
				Log.e(TAG, "play");
				mBluetoothControl.tryToSendControlCmd((short) 1, (short) 0x01, (short) 3, param);
			}
			break;
		case R.id.device_music_more_icon:
			// The popup is anchored to the activity's main_view, so the fragment must be attached.
			showPopFormBottom(getActivity().findViewById(R.id.main_view));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stops both list indicators and stamps the current time as the refresh time; it is called
	 * after each reply, after a refused request and when the watchdog fires.
	 */
	private void onLoadListState(){
		fileListView.stopRefresh();
		fileListView.stopLoadMore();
		fileListView.setRefreshTime(TimeFormater.formatYMDHMS(System.currentTimeMillis()));
	}

	/**
	 * Marks load-more as finished; the toast is shown only while the fragment is attached.
	 */
	private void onFinish(){
		fileListView.stopRefresh();
		fileListView.loadMoreFinish();
		if(isAdded()){
			showToastShort(R.string.data_load_finish);
		}
	}

	/**
	 * Sets the flags so that the reply keeps the scroll position, then asks again for the folder
	 * of the last reply. Nothing is sent while a request is pending and mCurrentFolderItem is
	 * null.
	 */
	@Override
	public void onLoadMore() {
		Constants.UPDATE_BON = true;
		Constants.UPDATE_SELECT = false;
		fileListView.showFootView();
			printLog("-----onLoadMore:");
			if (mCurrentFolderItem != null) {
				requestCurrentDirectory(mCurrentFolderItem);
			}
			if(deviceListSize == 1){
				printLog("-----onLoadMore FINISH :");
			}
	}

	/**
	 * Pull-to-refresh is disabled in init, so this only logs.
	 */
	@Override
	public void onRefresh() {
		printLog("---onRefresh---");
	}
	
	/**
	 * Creates the popup on first use and shows it at the bottom centre of the anchor's window,
	 * unless it is already showing.
	 */
	public void showPopFormBottom(View v) {
		if (deviceMusicPopWindow == null) {
			deviceMusicPopWindow = new DeviceMusicPopWindow(mContext,
					mBluetoothControl, mHandler);
			deviceMusicPopWindow.updateUI();
		}
		int[] location = new int[2];
		// get the x,y position of the anchor view on screen
		v.getLocationOnScreen(location);
		deviceMusicPopWindow.getWidth();
		deviceMusicPopWindow.getHeight();

		v.getLocationOnScreen(location);

		if (deviceMusicPopWindow != null && !deviceMusicPopWindow.isShowing()) {
			deviceMusicPopWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

}

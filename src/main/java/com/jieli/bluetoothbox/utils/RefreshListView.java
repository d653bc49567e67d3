/*
 * Turns a vertical drag, measured in raw screen Y from press to release, into a refresh or
 * load-more callback. Two flags, mPullRefreshing and mPullLoading, block a second call of each
 * until the owner ends it, and the header and footer texts follow those flags. A tap on the footer
 * text takes the same load path as an upward pull.
 */
package com.jieli.bluetoothbox.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;

/**
 * ListView with one pull-to-refresh header (list row 0) and a load-more footer. Pulling down at
 * the top calls onRefresh, pulling up at the bottom (or tapping the footer) calls onLoadMore; the
 * owner ends each with stopRefresh / stopLoadMore, or loadMoreFinish when everything is loaded.
 * Header and footer are not selectable, so item clicks only reach the owner's rows.
 */
public class RefreshListView extends ListView {

	/** Pull distance in pixels that starts a refresh or a load. */
	private static final int PULL_DELTA = 50;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private LinearLayout mHeaderView;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private LinearLayout mFooterView;
	private TextView mFooterHint;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = true;
	private boolean mPullRefreshing;
	private boolean mPullLoading;
	/**
	 * -1 means no press is recorded; onTouchEvent measures a pull only after ACTION_DOWN has set
	 * it, and resets it after each release.
	 */
	private float mDownY = -1;

	public RefreshListView(Context context) {
		this(context, null);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderHint = new TextView(context);
		mHeaderHint.setText(R.string.refresh_list_pull);
		mHeaderTime = new TextView(context);
		mHeaderView.addView(mHeaderHint);
		mHeaderView.addView(mHeaderTime);
		// The header is not selectable but still counts as row 0, so getFirstVisiblePosition() ==
		// 0 means the header is on screen.
		addHeaderView(mHeaderView, null, false);

		mFooterView = new LinearLayout(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterHint = new TextView(context);
		mFooterHint.setId(R.id.refresh_list_footer);
		mFooterHint.setText(R.string.refresh_list_load_more);
		mFooterHint.setPadding(0, 20, 0, 20);
		mFooterHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterView.addView(mFooterHint);
		// The footer is counted by getCount(), so getLastVisiblePosition() == getCount() - 1 means
		// the footer row is visible.
		addFooterView(mFooterView, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Only the texts are hidden; the header layout stays in the list.
		mHeaderHint.setVisibility(enable ? View.VISIBLE : View.GONE);
		mHeaderTime.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		mHeaderHint.setText(R.string.refresh_list_pull);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterHint.setText(R.string.refresh_list_load_more);
	}

	/** Ends loading and tells that there is nothing more to load. */
	public void loadMoreFinish() {
		mPullLoading = false;
		mFooterHint.setText(R.string.data_load_finish);
	}

	public void showFootView() {
		mFooterHint.setVisibility(View.VISIBLE);
	}

	public void hideFootView() {
		mFooterHint.setVisibility(View.GONE);
	}

	private void startLoadMore() {
		// A tap or pull while loading, while disabled or with no listener does nothing;
		// mPullLoading stays true until stopLoadMore or loadMoreFinish.
		if (mEnablePullLoad && !mPullLoading && mListener != null) {
			mPullLoading = true;
			mFooterHint.setText(R.string.refresh_list_loading);
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			if (mDownY >= 0) {
				// Raw Y does not shift when the list scrolls. Example: press at 300 and release at
				// 380 gives 80, above 50, so a refresh starts if row 0 is shown; release at 220
				// gives -80, so a load starts if the last row is shown.
				float pulled = ev.getRawY() - mDownY;
				if (pulled > PULL_DELTA && getFirstVisiblePosition() == 0 && mEnablePullRefresh
						&& !mPullRefreshing && mListener != null) {
					mPullRefreshing = true;
					mHeaderHint.setText(R.string.refresh_list_refreshing);
					mListener.onRefresh();
				} else if (-pulled > PULL_DELTA && getLastVisiblePosition() == getCount() - 1) {
					startLoadMore();
				}
			}
			mDownY = -1;
			break;
		default:
			break;
		}
		// The event still reaches ListView, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}
}

// Small replacement for the pull-to-refresh list that came with the SlidingMenu library
// (com.jeremyfeinstein.slidingmenu), which no package registry serves. A ListView with one
// header, the pull indicator; pulling down at the top past a threshold calls onRefresh.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class RefreshableListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh(RefreshableListView listView);
	}

	private OnRefreshListener mListener = null;
	private TextView mHeaderText; // 下拉提示, 平时隐藏
	private boolean mIsRefreshing = false; // 正在刷新时不再响应下拉
	private boolean mPulling = false;
	private float mStartY = 0;
	private int mPullDistance; // 下拉超过这个距离松手即刷新

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPullDistance = (int) (60 * getResources().getDisplayMetrics().density);
		FrameLayout header = new FrameLayout(context);
		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER);
		mHeaderText.setPadding(0, mPullDistance / 4, 0, mPullDistance / 4);
		mHeaderText.setVisibility(View.GONE);
		header.addView(mHeaderText, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		// 在 setAdapter 之前加, getAdapter() 便是 HeaderViewListAdapter
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void SetIsRefreshing(boolean refreshing) {
		mIsRefreshing = refreshing;
	}

	public void completeRefreshing() {
		mIsRefreshing = false;
		mPulling = false;
		mHeaderText.setVisibility(View.GONE);
	}

	// 在 dispatchTouchEvent 里跟踪, 按在行内按钮上开始的下拉也算
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 只在列表顶部开始下拉
			mPulling = !mIsRefreshing && getFirstVisiblePosition() == 0
					&& (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
			mStartY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPulling) {
				float dy = ev.getY() - mStartY;
				if (dy > 0) {
					mHeaderText.setText(dy > mPullDistance ? "松开刷新" : "下拉刷新");
					mHeaderText.setVisibility(View.VISIBLE);
				} else {
					mHeaderText.setVisibility(View.GONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mPulling) {
				// 刷新进行中由界面自己的进度条显示, 提示收起
				mPulling = false;
				mHeaderText.setVisibility(View.GONE);
				if (ev.getY() - mStartY > mPullDistance && !mIsRefreshing) {
					mIsRefreshing = true;
					if (mListener != null) {
						mListener.onRefresh(this);
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			mHeaderText.setVisibility(View.GONE);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}

// Small replacement for the SlidingMenu library's SlidingMenu (com.jeremyfeinstein.slidingmenu),
// which no package registry serves. Only the members ActivityFileList calls: the menu lies
// behind the activity's content; showMenu() slides the content aside, showContent() back.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private FrameLayout mBehind; // 菜单
	private FrameLayout mAbove; // 内容
	private int mBehindWidth = 0;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	// Dragging, the shadow and the fade are not drawn here: these settings are taken and not kept.
	public void setTouchModeAbove(int mode) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setBehindWidthRes(int resId) {
		setBehindWidth(getResources().getDimensionPixelSize(resId));
	}

	// 菜单宽度; 打开菜单时内容右移这么多
	public void setBehindWidth(int width) {
		mBehindWidth = width;
		mBehind.getLayoutParams().width = width;
		mBehind.requestLayout();
	}

	// 打开菜单时内容仍露出的宽度; showMenu 按菜单宽度移动内容, 露出的正是这个宽度
	public void setBehindOffset(int offset) {
	}

	public void setFadeDegree(float degree) {
	}

	// 把 Activity 的内容移进来, 自己成为内容
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = parent.getChildAt(0);
		parent.removeView(content);
		mAbove.addView(content);
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutId) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutId, mBehind, true);
	}

	public void showMenu() {
		mBehind.setVisibility(View.VISIBLE);
		mAbove.setTranslationX(mBehindWidth);
	}

	public void showContent() {
		mAbove.setTranslationX(0);
		mBehind.setVisibility(View.GONE);
	}
}

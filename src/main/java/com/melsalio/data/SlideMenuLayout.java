package com.melsalio.data;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melsalio.activitys.ActivityFileList;

import java.util.ArrayList;

/**
 * The list menu of the file list (all drawings, all documents, my collects): one item per label.
 * A click puts the label on allImg and asks the file list for that list (broadcast 1020-1022).
 */
public class SlideMenuLayout implements View.OnClickListener {
	private static final String[] SELECTED = { "allimg", "alldoc", "mycollect" };

	private Activity activity = null;
	private RadioButton allImg = null;
	private ArrayList<TextView> menuItems = new ArrayList<TextView>();
	// 刷新时关闭菜单点击; may be set from a worker thread, so only the flag is touched
	private volatile boolean clickEnabled = true;

	public SlideMenuLayout(Activity activity, RadioButton allImg) {
		this.activity = activity;
		this.allImg = allImg;
	}

	public View getSlideMenuLinerLayout(String[] labels, int screenWidth) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < labels.length; i++) {
			TextView item = new TextView(activity);
			item.setText(labels[i]);
			item.setGravity(Gravity.CENTER);
			item.setPadding(0, 16, 0, 16);
			item.setTag(Integer.valueOf(menuItems.size()));
			item.setOnClickListener(this);
			layout.addView(item, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
			menuItems.add(item);
		}
		setSelectItemMenu(0);
		return layout;
	}

	public void setClickStatusLis(boolean enable) {
		clickEnabled = enable;
	}

	// idx outside the items (3 = history) highlights none
	public void setSelectItemMenu(int idx) {
		for (int i = 0; i < menuItems.size(); i++) {
			TextView item = menuItems.get(i);
			item.setSelected(i == idx);
			item.setTextColor(i == idx ? Color.BLACK : Color.DKGRAY);
			item.setBackgroundColor(i == idx ? 0x22000000 : Color.TRANSPARENT);
		}
	}

	@Override
	public void onClick(View v) {
		if (!clickEnabled) {
			return;
		}
		int idx = (Integer) v.getTag();
		// The tab, refresh and the context menu read the label on allImg and selectedITtem.
		allImg.setText(((TextView) v).getText());
		if (idx < SELECTED.length) {
			ActivityFileList.selectedITtem = SELECTED[idx];
		}
		if (!allImg.isChecked()) {
			allImg.setChecked(true);
		}
		Intent intent = new Intent("com.melsalio.SQ.BROADCAST_MESSAGE");
		intent.putExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE",
				1020 + idx);
		activity.sendBroadcast(intent);
	}
}

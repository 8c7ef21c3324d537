/*
 * Binds two checkboxes to the "pushcheck" preferences through SharedPreferencesUtil. The stored
 * values are loaded into the boxes first, and after that each toggle writes its new value straight
 * back, with the box's view id choosing which setting is written.
 */
package com.melsalio.activitys;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melsalio.R;
import com.melsalio.utils.SharedPreferencesUtil;

/**
 * 设置：全部字体、简化显示（pushcheck 中的 AllFont、Retrograde，ActivityDrawDwg 打开图纸时读取）
 */
public class ActivitySetting extends BroadcastActivity implements
		CompoundButton.OnCheckedChangeListener {
	private SharedPreferencesUtil util;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		util = new SharedPreferencesUtil("pushcheck", this);
		CheckBox allFont = (CheckBox) findViewById(R.id.ID_SET_ALL_FONT);
		CheckBox retrograde = (CheckBox) findViewById(R.id.ID_SET_RETROGRADE);
		// 先恢复保存的状态，再挂监听
		allFont.setChecked(util.getAllFont());
		retrograde.setChecked(util.getRetrograde());
		// Attaching the listeners only after setChecked keeps the restore from firing
		// onCheckedChanged and writing the same values back.
		allFont.setOnCheckedChangeListener(this);
		retrograde.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.ID_SET_ALL_FONT:
			util.setAllFont(isChecked);
			break;
		case R.id.ID_SET_RETROGRADE:
			util.setRetrograde(isChecked);
			break;
		default:
			break;
		}
	}
}

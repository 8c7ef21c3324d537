/*
 * Shows the info and desc extras. OK opens the url extra with ACTION_VIEW; Skip stores the code
 * extra as "jump_version" in the "com.melsalio.SQ.oda_config" preferences. Either button closes
 * the screen.
 */
package com.melsalio.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melsalio.R;

/**
 * 版本更新提示（由 ServiceOdaCad 的通知打开）：extras url、desc、info、code
 */
public class UpdateActivity extends BroadcastActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
		((TextView) findViewById(R.id.ID_UPDATE_INFO)).setText(getIntent()
				.getStringExtra("info"));
		((TextView) findViewById(R.id.ID_UPDATE_DESC)).setText(getIntent()
				.getStringExtra("desc"));
		findViewById(R.id.ID_UPDATE_OK).setOnClickListener(this);
		findViewById(R.id.ID_UPDATE_SKIP).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ID_UPDATE_OK:
			// 用浏览器打开下载地址
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent()
					.getStringExtra("url")));
			startActivity(intent);
			finish();
			break;
		case R.id.ID_UPDATE_SKIP:
			// 跳过此版本：ServiceOdaCad 检查更新时不再提示这个版本号
			SharedPreferences sp = getSharedPreferences(
					"com.melsalio.SQ.oda_config", Context.MODE_PRIVATE);
			// When the intent has no code extra, 0 is stored.
			sp.edit().putInt("jump_version", getIntent().getIntExtra("code", 0))
					.commit();
			finish();
			break;
		default:
			break;
		}
	}
}

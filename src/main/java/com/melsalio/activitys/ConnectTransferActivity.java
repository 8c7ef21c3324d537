/*
 * Reads the session text that CaptureActivity saved under "sp_pc"/"xml", using an empty string
 * when none was saved, and shows it. Connect passes that text to FileTransferActivity. Rescan
 * opens CaptureActivity in SCAN "2" mode, which saves the new session and opens the transfer
 * itself. Both buttons finish this screen, so back does not return to it.
 */
package com.melsalio.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melsalio.R;

/**
 * 传到电脑：显示 sp_pc 中保存的会话号，可直接连接或重新扫描
 */
public class ConnectTransferActivity extends BroadcastActivity implements
		View.OnClickListener {
	private String xml;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect_transfer);
		xml = getSharedPreferences("sp_pc", Context.MODE_PRIVATE).getString(
				"xml", "");
		((TextView) findViewById(R.id.ID_CONNECT_SESSION)).setText(xml);
		findViewById(R.id.ID_CONNECT_BTN).setOnClickListener(this);
		findViewById(R.id.ID_CONNECT_RESCAN).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ID_CONNECT_BTN:
			Intent intent = new Intent(this, FileTransferActivity.class);
			intent.putExtra("xml", xml);
			startActivity(intent);
			finish();
			break;
		case R.id.ID_CONNECT_RESCAN:
			Intent intent_scan = new Intent(this, CaptureActivity.class);
			intent_scan.putExtra("SCAN", "2");
			startActivity(intent_scan);
			finish();
			break;
		default:
			break;
		}
	}
}

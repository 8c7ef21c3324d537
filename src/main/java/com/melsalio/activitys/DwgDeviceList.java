/*
 * Shows the name and price of the OdaDevicePro passed as the Serializable extra "OdaDevicePro".
 * The search button is shown and given a listener only when the boolean extra "bLinkBaiDuSearch"
 * is true; otherwise it is GONE, so its click handler never runs.
 */
package com.melsalio.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melsalio.R;
import com.melsalio.data.OdaDevicePro;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 设备详情：显示图纸中匹配到的产品名称和价格；管理员允许时可用百度搜索该产品
 */
public class DwgDeviceList extends BroadcastActivity implements
		View.OnClickListener {
	private OdaDevicePro device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_detail);
		// The caller must supply this extra; the name and price below are read from it without a
		// check.
		device = (OdaDevicePro) getIntent().getExtras().getSerializable(
				"OdaDevicePro");
		((TextView) findViewById(R.id.ID_DEVICE_NAME)).setText(device
				.getproName());
		((TextView) findViewById(R.id.ID_DEVICE_PRICE)).setText(getString(R.string.device_list_pro_price_p)
				+ device.getproPrice());
		View search = findViewById(R.id.ID_DEVICE_SEARCH);
		if (getIntent().getBooleanExtra("bLinkBaiDuSearch", false)) {
			search.setVisibility(View.VISIBLE);
			search.setOnClickListener(this);
		} else {
			search.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ID_DEVICE_SEARCH) {
			try {
				// The name is URL-encoded as UTF-8 so spaces and non-ASCII names survive in the
				// query, for example a space becomes "+"; UTF-8 is always supported, so the catch
				// is not reached in practice.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.baidu.com/s?wd="
								+ URLEncoder.encode(device.getproName(), "UTF-8")));
				startActivity(intent);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
}

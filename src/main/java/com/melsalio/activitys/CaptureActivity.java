/*
 * Scans QR codes from the camera preview. The camera is opened in onResume and released in
 * onPause, and the preview starts only when both the camera and the surface exist. That is why
 * onResume checks hasSurface and surfaceCreated checks camera. Every preview frame is decoded; the
 * first readable code stops frame delivery, is routed by the SCAN extra, and the activity
 * finishes. A button skips scanning and opens manual code entry.
 */
package com.melsalio.activitys;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melsalio.R;

import java.io.IOException;

/**
 * 扫描二维码。SCAN="1"：分享码，交给 ActivityDownFile 下载；
 * SCAN="2"：电脑传输的会话号，存入 sp_pc 后打开 FileTransferActivity。
 */
public class CaptureActivity extends BroadcastActivity implements
		SurfaceHolder.Callback, Camera.PreviewCallback, View.OnClickListener {
	private Camera camera;
	private SurfaceHolder holder;
	private boolean hasSurface = false;
	/**
	 * Read once when the camera opens; each frame's bytes are interpreted with these dimensions.
	 */
	private int previewWidth, previewHeight;
	private String scan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		scan = getIntent().getStringExtra("SCAN");
		holder = ((SurfaceView) findViewById(R.id.ID_CAPTURE_PREVIEW))
				.getHolder();
		holder.addCallback(this);
		findViewById(R.id.ID_CAPTURE_INPUT).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		// Set before the preview starts, so frames arrive from the first one on.
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before the camera is stopped and released, so no frame is
			// delivered for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	// 每一帧（NV21）按二维码解码，认出后处理并关闭
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The whole frame is the crop area (left 0, top 0, full size) and is not mirrored; only
		// the luminance plane at the start of the NV21 data is used, for example the first 307200
		// bytes of a 640x480 frame.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				previewWidth, previewHeight, 0, 0, previewWidth, previewHeight,
				false);
		Result result;
		try {
			result = new QRCodeReader().decode(new BinaryBitmap(
					new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No code was found in this frame; the next frame is tried.
			return;
		}
		// Clearing the callback keeps frames that are already queued from producing a second
		// result and starting a second activity.
		cam.setPreviewCallback(null);
		onScanResult(result.getText());
	}

	private void onScanResult(String text) {
		// Any SCAN value other than "2", including a missing extra, takes the share-code path.
		if ("2".equals(scan)) {
			// commit writes synchronously, so the session is stored before the transfer screen
			// starts; ConnectTransferActivity shows it later.
			getSharedPreferences("sp_pc", Context.MODE_PRIVATE).edit()
					.putString("xml", text).commit();
			Intent intent = new Intent(this, FileTransferActivity.class);
			intent.putExtra("xml", text);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ActivityDownFile.class);
			intent.putExtra("com.melsalio.CODESCAN", true);
			intent.putExtra("com.melsalio.EVERYDAY_CODE", text);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ID_CAPTURE_INPUT) {
			// 手动输入提取码
			Intent intent = new Intent(this, ActivityDownFile.class);
			intent.putExtra("com.melsalio.CODETIQU", true);
			startActivity(intent);
			finish();
		}
	}
}

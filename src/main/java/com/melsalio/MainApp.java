/*
 * On start, stores this Application for the static getApp accessor and creates the MiniCAD dwg,
 * font and share folders on external storage. It then copies the sample drawing and the help
 * document out of the assets, once each, and starts ServiceOdaCad with start type 1004. The two
 * checking flags are app-wide state that any code can read and set through the accessors, so a
 * check that is already running can be seen from anywhere.
 */
package com.melsalio;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.melsalio.services.ServiceOdaCad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainApp extends Application {
	private static MainApp app = null;
	// 每日一练检查中 / 版本更新检查中
	private boolean everydayChecking = false;
	private boolean updateChecking = false;

	public static MainApp getApp() {
		return app;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getApp returns null until this assignment has run.
		app = this;
		String root = Environment.getExternalStorageDirectory().getPath() + "/MiniCAD/";
		// mkdirs returns false without throwing when the folder already exists, so repeating this
		// on every start is harmless; the dwg folder must exist before the copies below can write
		// into it.
		new File(root + "dwg").mkdirs();
		new File(root + "font").mkdirs();
		new File(root + "share").mkdirs();
		// 示例图纸和帮助文档
		copyAsset("simple.dwg", new File(root + "dwg/simple.dwg"));
		copyAsset("MiniCADHelp.docx", new File(root + "dwg/MiniCADHelp.docx"));

		// update check + daily drawing check
		Intent intent = new Intent(this, ServiceOdaCad.class);
		intent.putExtra("com.melsalio.SQ.START_SERVICE_TYPE", 1004);
		startService(intent);
	}

	/**
	 * Returns early when the destination exists, so a copy already on the device is never
	 * overwritten; a failure is only printed and startup carries on.
	 */
	private void copyAsset(String name, File dest) {
		if (dest.exists()) {
			return;
		}
		try {
			InputStream in = getAssets().open(name);
			OutputStream out = new FileOutputStream(dest);
			byte[] buf = new byte[4096];
			int len;
			// read returns -1 at the end of the asset, and only len bytes of each chunk are
			// written, so a 5000-byte asset is written as 4096 bytes and then 904 bytes.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isEverydayChecking() {
		return everydayChecking;
	}

	public void setEverydayChecking(boolean checking) {
		everydayChecking = checking;
	}

	public boolean isUpdateChecking() {
		return updateChecking;
	}

	public void setUpdateChecking(boolean checking) {
		updateChecking = checking;
	}
}

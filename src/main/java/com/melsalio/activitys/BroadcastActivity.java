/*
 * Base activity for the app's screens. onCreate records the screen size and registers a receiver
 * for BROADCAST_ACTION that forwards to the overridable onRcvBroadcastMsg, and onDestroy
 * unregisters it, so subclasses must call super in both. All file-type helpers go through typeNum,
 * which classifies a file by its lowercase extension. The open helpers start ActivityDrawDwg or a
 * system viewer. The browsing history is a LinkedHashMap that is loaded lazily from
 * browshistory.txt and rewritten in full on each save.
 */
package com.melsalio.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.melsalio.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the app's screens: screen size, toasts, dialogs, file types, opening files, the
 * browsing history, and the app broadcast "com.melsalio.SQ.BROADCAST_MESSAGE" forwarded to
 * onRcvBroadcastMsg while the activity exists.
 */
public class BroadcastActivity extends Activity {
	public static final String BROADCAST_ACTION = "com.melsalio.SQ.BROADCAST_MESSAGE";

	/** true while a drawing is opened from inside the app (ActivityDrawDwg reads and resets it). */
	public static boolean bOpenDwgFromSelf = false;

	protected int iscreenWidth = 0;
	protected int iscreenHeight = 0;
	protected Activity thisActivity = null;
	/** Browsing history: path -> file name, oldest first. */
	protected LinkedHashMap<String, String> browhis = null;

	private Toast baseToast = null;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onRcvBroadcastMsg(context, intent);
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		// These Display methods are deprecated, hence the annotation; they give pixel sizes for
		// the orientation at creation time and are not updated later.
		iscreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		iscreenHeight = getWindowManager().getDefaultDisplay().getHeight();
		// The receiver is registered here and unregistered only in onDestroy, so broadcasts arrive
		// while the activity is paused or stopped too.
		registerReceiver(receiver, new IntentFilter(BROADCAST_ACTION));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		if (baseToast != null) {
			baseToast.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Does nothing by default; subclasses override it to react to app broadcasts.
	 */
	protected void onRcvBroadcastMsg(Context context, Intent intent) {
	}

	// The callers' own toast fields stay null, so one toast of the base is reused.
	public void showToastMsg(Toast t, Context ctx, String text, int duration) {
		// Once the toast exists, only its text changes: the ctx and duration of later calls are
		// ignored, and the first call's duration stays in effect.
		if (baseToast != null) {
			baseToast.setText(text);
		} else {
			baseToast = Toast.makeText(ctx, text, duration);
		}
		baseToast.show();
	}

	public void messageBox(String title, String msg, String button) {
		// With a null listener the single button just dismisses the dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
				.setPositiveButton(button, null).show();
	}

	/**
	 * A null label means no such button, icon 0 no icon; one listener serves every button.
	 */
	public void messageBox(String title, String msg, int iconRes,
			String positive, String negative, String neutral,
			DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(title).setMessage(msg);
		if (iconRes != 0) {
			builder.setIcon(iconRes);
		}
		if (positive != null) {
			builder.setPositiveButton(positive, onClick);
		}
		if (negative != null) {
			builder.setNegativeButton(negative, onClick);
		}
		if (neutral != null) {
			builder.setNeutralButton(neutral, onClick);
		}
		if (onCancel != null) {
			builder.setOnCancelListener(onCancel);
		}
		builder.show();
	}

	// 扩展名 (小写), "" 时没有
	private static String getExt(String pathOrName) {
		// lastIndexOf('/') is -1 when there is no slash, so substring(0) keeps the whole name.
		// Cutting at the last slash first keeps a dot in a folder name from counting:
		// "/a.b/readme" gives "", "/x/Plan.DWG" gives "dwg".
		String name = pathOrName.substring(pathOrName.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		return name.substring(dot + 1).toLowerCase();
	}

	/**
	 * 0 dwg, 1 dxf, 2 image, 3 doc, 4 xls, 5 ppt, 6 pdf, -1 anything else.
	 */
	private static int typeNum(String pathOrName) {
		// For example "MiniCADHelp.docx" gives "docx", which is type 3, and "notes.txt" gives -1.
		String ext = getExt(pathOrName);
		if (ext.equals("dwg")) {
			return 0;
		} else if (ext.equals("dxf")) {
			return 1;
		} else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")
				|| ext.equals("bmp") || ext.equals("gif")) {
			return 2;
		} else if (ext.equals("doc") || ext.equals("docx")) {
			return 3;
		} else if (ext.equals("xls") || ext.equals("xlsx")) {
			return 4;
		} else if (ext.equals("ppt") || ext.equals("pptx")) {
			return 5;
		} else if (ext.equals("pdf")) {
			return 6;
		}
		return -1;
	}

	public int getFileTypeNum(String path) {
		return typeNum(path);
	}

	// 图纸 (.dwg .dxf)
	public boolean checkFileType(String pathOrName) {
		int n = typeNum(pathOrName);
		return n == 0 || n == 1;
	}

	public static boolean isImage(String pathOrName) {
		return typeNum(pathOrName) == 2;
	}

	// doc/docx, xls/xlsx, ppt/pptx, pdf
	public boolean isDocFile(String pathOrName) {
		int n = typeNum(pathOrName);
		// The range 3 to 6 covers the office and pdf types and leaves out drawings (0, 1) and
		// images (2).
		return n >= 3 && n <= 6;
	}

	// 0 missing, 1 exists
	public int checkFileExists(String path) {
		// A null path returns 0 instead of throwing.
		if (path != null && new File(path).exists()) {
			return 1;
		}
		return 0;
	}

	public void openActivityDrawDwg(String pathKey, String path,
			String listKey, String listCode) {
		Intent intent = new Intent(this, ActivityDrawDwg.class);
		intent.putExtra(pathKey, path);
		intent.putExtra(listKey, listCode);
		// The flag is set before startActivity, so it is already true when the new activity reads
		// it.
		bOpenDwgFromSelf = true;
		startActivity(intent);
	}

	/**
	 * Opens the file in another app, chosen by the type of its extension.
	 */
	public void openFileUseSystem(String path) {
		String mime;
		switch (typeNum(path)) {
		case 2:
			mime = "image/*";
			break;
		case 3:
			mime = getExt(path).equals("doc") ? "application/msword"
					: "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
			break;
		case 4:
			mime = getExt(path).equals("xls") ? "application/vnd.ms-excel"
					: "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			break;
		case 5:
			mime = getExt(path).equals("ppt") ? "application/vnd.ms-powerpoint"
					: "application/vnd.openxmlformats-officedocument.presentationml.presentation";
			break;
		case 6:
			mime = "application/pdf";
			break;
		default:
			mime = "*/*";
			break;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), mime);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showToastMsg(null, this, getString(R.string.no_app_open_file),
					Toast.LENGTH_SHORT);
		}
	}

	private static File getHistoryFile() {
		// The history file lives in the font folder that MainApp creates on start.
		return new File(Environment.getExternalStorageDirectory().getPath()
				+ "/MiniCAD/font/", "browshistory.txt");
	}

	/**
	 * Puts the file at the end of the browsing history and writes
	 * /MiniCAD/font/browshistory.txt, which ActivityFileList reads in onResume.
	 */
	public void saveSPStringValueHis(String path, String name) {
		File file = getHistoryFile();
		try {
			// The file is read only while this activity has no map yet; after that its own
			// in-memory map is used and written back, even if another screen rewrote the file in
			// the meantime.
			if (browhis == null && file.exists()) {
				FileInputStream in = new FileInputStream(file);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				in.close();
				// toString decodes with the platform default charset, the same one getBytes uses
				// when the file is written.
				browhis = transStringToMapHis(out.toString());
			}
			if (browhis == null) {
				browhis = new LinkedHashMap<String, String>();
			}
			// put on an existing key keeps that key's old position in a LinkedHashMap, so removing
			// it first moves the path to the end: with history a, b, c, saving b gives a, c, b.
			browhis.remove(path);
			browhis.put(path, name);
			file.getParentFile().mkdirs();
			// false means the whole file is overwritten with the full map each time.
			OutputStream os = new FileOutputStream(file, false);
			os.write(transMapToStringBrowsHis(browhis).getBytes());
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One line per entry, oldest first: path TAB name.
	 */
	public String transMapToStringBrowsHis(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : map.entrySet()) {
			sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
		}
		return sb.toString();
	}

	// transMapToStringBrowsHis 的逆操作; "" gives an empty map
	public LinkedHashMap<String, String> transStringToMapHis(String str) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (String line : str.split("\n")) {
			// Lines without a tab are skipped, and the split happens at the first tab only. For
			// example "/s/a.dwg\ta.dwg" gives the key "/s/a.dwg" with the value "a.dwg".
			int tab = line.indexOf('\t');
			if (tab >= 0) {
				map.put(line.substring(0, tab), line.substring(tab + 1));
			}
		}
		return map;
	}
}

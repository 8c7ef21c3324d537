/*
 * Browses external storage as a list. showDir fills files and the adapter in the same order, so a
 * clicked position points at the same File in both. A click on a folder calls showDir again. A
 * click on a file sends dwg/dxf drawings to ActivityDrawDwg with the stored version as the list
 * code and images to ActivityPicture, and both are recorded in the history; anything else goes to
 * a system viewer. current holds the folder on screen, so back moves up one level until root.
 */
package com.melsalio.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalio.R;
import com.melsalio.utils.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 打开文件：浏览外部存储的文件夹和文件。点文件夹进入，返回键回上一级（在根目录时关闭），
 * 点文件按文件列表的方式打开。
 */
public class ActivityFileExplorer extends BroadcastActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * The stop point for back navigation; navigation starts here and only goes down into
	 * subfolders.
	 */
	private File root;
	private File current;
	private List<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private TextView pathText;
	private SharedPreferencesUtil util;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer);
		util = new SharedPreferencesUtil("pushcheck", this);
		pathText = (TextView) findViewById(R.id.ID_EXPLORER_PATH);
		ListView listView = (ListView) findViewById(R.id.ID_EXPLORER_LIST);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		root = Environment.getExternalStorageDirectory();
		showDir(root);
	}

	// 列出文件夹内容：先文件夹（名字后加 /），再文件，各按名字排序
	private void showDir(File dir) {
		current = dir;
		pathText.setText(dir.getPath());
		// Both lists are cleared together to keep them aligned by position.
		files.clear();
		adapter.clear();
		// listFiles returns null when the folder can't be read, which shows an empty list.
		File[] list = dir.listFiles();
		if (list != null) {
			// File.compareTo compares path names, so within one folder this is name order and
			// case-sensitive on Unix-like storage, for example "B.dwg" before "a.dwg".
			Arrays.sort(list);
			for (File f : list) {
				if (f.isDirectory()) {
					files.add(f);
					adapter.add(f.getName() + "/");
				}
			}
			// A second pass over the same sorted array puts the files after all the folders.
			for (File f : list) {
				if (!f.isDirectory()) {
					files.add(f);
					adapter.add(f.getName());
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is valid here because files and the adapter rows were filled in the same
		// order.
		File file = files.get(position);
		if (file.isDirectory()) {
			showDir(file);
			return;
		}
		String path = file.getPath();
		// 图纸用看图界面打开，图片用 ActivityPicture，其它交给系统；图纸和图片记入浏览历史
		if (checkFileType(path)) {
			saveSPStringValueHis(path, file.getName());
			openActivityDrawDwg("com.melsalio.SQ.DWG_FILE", path,
					"com.melsalio.listcode", util.getVersion());
		} else if (isImage(path)) {
			saveSPStringValueHis(path, file.getName());
			Intent intent = new Intent(this, ActivityPicture.class);
			intent.putExtra("com.melsalio.SQ.PIC_FILE", path);
			startActivity(intent);
		} else {
			openFileUseSystem(path);
		}
	}

	@Override
	public void onBackPressed() {
		if (current.equals(root)) {
			finish();
		} else {
			// The shown folder is always below root here, so getParentFile does not return null.
			showDir(current.getParentFile());
		}
	}
}

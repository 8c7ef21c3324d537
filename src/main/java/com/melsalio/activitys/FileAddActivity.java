/*
 * Lists the drawings recorded in the "files" preferences, where each key is a path and each value
 * a file name. They are sorted by path through a TreeMap and filtered to .dwg/.dxf. paths and the
 * adapter's names are filled together, so a list position maps to one path. On OK the checked
 * positions are appended to the shared IConstants.REQUEST_DATA, skipping paths it already holds,
 * and the screen closes.
 */
package com.melsalio.activitys;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melsalio.IConstants;
import com.melsalio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 选择要传到电脑的图纸（"files" 中的 路径->文件名），确定后放入 IConstants.REQUEST_DATA，
 * 回到 FileTransferActivity 时在其 onResume 中列出。
 */
public class FileAddActivity extends BroadcastActivity implements
		View.OnClickListener {
	// FileTransferActivity 打开本界面前置为 false（由传输界面打开）
	public static boolean bFromActivity;
	private ListView listView;
	private List<String> paths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_add);
		List<String> names = new ArrayList<String>();
		// getAll gives no defined order, so copying into a TreeMap gives a stable path order.
		Map<String, ?> files = new TreeMap<String, Object>(getSharedPreferences(
				"files", Context.MODE_PRIVATE).getAll());
		for (Map.Entry<String, ?> entry : files.entrySet()) {
			if (checkFileType(entry.getKey())) {
				paths.add(entry.getKey());
				names.add(String.valueOf(entry.getValue()));
			}
		}
		listView = (ListView) findViewById(R.id.ID_FILE_ADD_LIST);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, names));
		findViewById(R.id.ID_FILE_ADD_OK).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ID_FILE_ADD_OK) {
			SparseBooleanArray checked = listView.getCheckedItemPositions();
			for (int i = 0; i < paths.size(); i++) {
				// get returns false for positions the user never touched. The contains check keeps
				// a path picked again on a later visit from being added twice.
				if (checked.get(i) && !IConstants.REQUEST_DATA.contains(paths.get(i))) {
					IConstants.REQUEST_DATA.add(paths.get(i));
				}
			}
			finish();
		}
	}
}

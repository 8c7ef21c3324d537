package com.melsalio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.melsalio.R;
import com.melsalio.data.FileItem;
import com.melsalio.views.AdapterList;

import java.io.File;

public class FileActivityHepler {

	/**
	 * Asks for a new name and renames the file. The caller has already removed oldPath from the
	 * list's store ("FDocList" for 1021, "collect" for 1022, else "files"); the entry is put back
	 * under the new path, or under the old one when the rename is cancelled or fails. A collected
	 * file keeps its place in "collect".
	 */
	public static void renameFile(final Activity a, final File f,
			final int position, final AdapterList adapter, int listType,
			final String oldPath) {
		final String spName;
		if (listType == 1021) {
			spName = "FDocList";
		} else if (listType == 1022) {
			spName = "collect";
		} else {
			spName = "files";
		}
		final SharedPreferences sp = a.getSharedPreferences(spName,
				Context.MODE_PRIVATE);
		final EditText edit = new EditText(a);
		edit.setId(android.R.id.edit);
		edit.setText(f.getName());
		new AlertDialog.Builder(a)
				.setTitle(R.string.file_rename)
				.setView(edit)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String newName = edit.getText().toString().trim();
								File newFile = new File(f.getParentFile(), newName);
								if (newName.length() == 0 || newFile.exists()
										|| !f.renameTo(newFile)) {
									sp.edit().putString(oldPath, f.getName()).commit();
									return;
								}
								String newPath = newFile.getAbsolutePath();
								sp.edit().putString(newPath, newName).commit();
								SharedPreferences spf = a.getSharedPreferences(
										"collect", Context.MODE_PRIVATE);
								if (spf.contains(oldPath)) {
									spf.edit().remove(oldPath)
											.putString(newPath, newName).commit();
								}
								adapter.removeItem(position);
								adapter.addItem(position, new FileItem(newName,
										newPath, newFile.length(), newFile
												.lastModified(), false));
								adapter.notifyDataSetChanged();
							}
						})
				.setNegativeButton(R.string.canlse,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								sp.edit().putString(oldPath, f.getName()).commit();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						sp.edit().putString(oldPath, f.getName()).commit();
					}
				}).show();
	}
}

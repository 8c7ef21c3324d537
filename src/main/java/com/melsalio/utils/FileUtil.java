/*
 * Returns the external storage root path straight from Environment.
 */
package com.melsalio.utils;

import android.os.Environment;

public class FileUtil
{
	//外部存储根目录, 结尾无 "/"
	public static String getSDPath()
	{
		return Environment.getExternalStorageDirectory().getPath();
	}
}

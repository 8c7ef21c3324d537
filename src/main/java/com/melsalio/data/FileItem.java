package com.melsalio.data;

/**
 * One row of the file list or of the PC transfer list.
 */
public class FileItem {
	private String mFileName = null;
	private String mFilePathName = null;
	private long mSize = 0;
	private long mLastModified = 0;
	private boolean mChecked = false;
	// true: the file is on the PC side (to download); false: a local file (to upload)
	private boolean yun = false;
	private String mCode = null;
	// 0 idle, 1 uploaded, 2 downloaded, 3 transferring
	private int mLoadState = 0;
	private long mLoadSize = 0;

	// 本地文件
	public FileItem(String fileName, String pathName, long size,
			long lastModified, boolean checked) {
		mFileName = fileName;
		mFilePathName = pathName;
		mSize = size;
		mLastModified = lastModified;
		mChecked = checked;
	}

	// PC 端文件, 下载前没有路径
	public FileItem(String fileName, long size, String code, boolean yun) {
		mFileName = fileName;
		mSize = size;
		mCode = code;
		this.yun = yun;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getPathName() {
		return mFilePathName;
	}

	public void setmFilePathName(String pathName) {
		mFilePathName = pathName;
	}

	public long getSize() {
		return mSize;
	}

	public long getLastModified() {
		return mLastModified;
	}

	public boolean ismChecked() {
		return mChecked;
	}

	public void setmChecked(boolean checked) {
		mChecked = checked;
	}

	public boolean isYun() {
		return yun;
	}

	public String getmCode() {
		return mCode;
	}

	public int getLoadState() {
		return mLoadState;
	}

	public void setLoadState(int loadState) {
		mLoadState = loadState;
	}

	public long getLoadSize() {
		return mLoadSize;
	}

	public void setLoadSize(long loadSize) {
		mLoadSize = loadSize;
	}
}

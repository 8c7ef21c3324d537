/*
 * Parcelable record of one share-code download. code is set at construction, and the other fields
 * are changed through setters. clone copies every field from another instance into this one, so an
 * existing object takes the other's state without being replaced. writeToParcel and CREATOR must
 * handle the fields in the same order.
 */
package com.melsalio.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A download by share code; travels in broadcasts as "com.melsalio.SQ.DOWNLOAD_INFO".
 * statu: 1 downloading, 2 failed, 3 done, 4 paused, 5 waiting, 6 code unknown.
 */
public class FileDownload implements Parcelable {
	private String code = null;
	private String fileName = null;
	private String filePath = null;
	private String fileUrl = null;
	private long size = 0;
	private long downloadSize = 0;
	private int statu = 0;

	public FileDownload(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public int getStatu() {
		return statu;
	}

	public void setStatu(int statu) {
		this.statu = statu;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	// 复制 src 的全部字段
	public void clone(FileDownload src) {
		// Unlike Object.clone, this creates nothing; it overwrites this object's fields, code
		// included, with those of src.
		code = src.code;
		fileName = src.fileName;
		filePath = src.filePath;
		fileUrl = src.fileUrl;
		size = src.size;
		downloadSize = src.downloadSize;
		statu = src.statu;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match createFromParcel: code, fileName, filePath, fileUrl, size,
		// downloadSize, statu; changing one side alone shifts every later field.
		dest.writeString(code);
		dest.writeString(fileName);
		dest.writeString(filePath);
		dest.writeString(fileUrl);
		dest.writeLong(size);
		dest.writeLong(downloadSize);
		dest.writeInt(statu);
	}

	public static final Parcelable.Creator<FileDownload> CREATOR = new Parcelable.Creator<FileDownload>() {
		@Override
		public FileDownload createFromParcel(Parcel in) {
			// code is read first and passed to the constructor, matching the first value written.
			FileDownload fd = new FileDownload(in.readString());
			fd.fileName = in.readString();
			fd.filePath = in.readString();
			fd.fileUrl = in.readString();
			fd.size = in.readLong();
			fd.downloadSize = in.readLong();
			fd.statu = in.readInt();
			return fd;
		}

		@Override
		public FileDownload[] newArray(int size) {
			return new FileDownload[size];
		}
	};
}

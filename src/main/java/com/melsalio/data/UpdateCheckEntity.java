/*
 * Holds the reply to a version check. Its fields are private and have only getters, so
 * DataParser.parseXml fills them by reflection. Each field name must match its XML tag, and a
 * missing tag leaves 0 or null.
 */
package com.melsalio.data;

/**
 * 版本检查: filled by DataParser.parseXml from get_version.php
 * (<root><result>..</result><versionCode>..</versionCode><versionName>..</versionName><updateUrl>..</updateUrl><desc>..</desc></root>).
 */
public class UpdateCheckEntity {
	private int result;// 1 = 有新版本
	private int versionCode;
	private String versionName;
	private String updateUrl;
	private String desc;

	public int getResult() {
		return result;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public String getDesc() {
		return desc;
	}
}

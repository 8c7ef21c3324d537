package com.melsalio.data;

/**
 * 字体列表版本: filled by DataParser.parseXml from fontlist.php
 * (<root><mVersion>..</mVersion><mUrl>..</mUrl></root>).
 */
public class FontListEntity {
	private String mVersion;// 数字字符串
	private String mUrl;// 字体列表xml的地址

	public String getmVersion() {
		return mVersion;
	}

	public String getmUrl() {
		return mUrl;
	}
}

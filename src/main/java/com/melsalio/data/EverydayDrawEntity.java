package com.melsalio.data;

/**
 * 每日一图: filled by DataParser.parseXml from phone_cad.php
 * (<root><code>..</code><name>..</name><size>..</size></root>).
 */
public class EverydayDrawEntity {
	private String code;
	private String name;
	private String size;// 大小文字, 原样显示

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getSize() {
		return size;
	}
}

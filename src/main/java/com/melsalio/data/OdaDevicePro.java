package com.melsalio.data;

import java.io.Serializable;

/**
 * 设备清单: the answer of fl.php?m=control&c=get_goods_one_inf
 * (<root><mRet>1</mRet><goods><proName>..</proName><proPrice>..</proPrice></goods>...</root>).
 * The answer's object holds mRet; each goods element becomes one more OdaDevicePro with
 * proName/proPrice, appended by DataParser to ActivityDrawDwg.odaDeviceList.
 */
public class OdaDevicePro implements Serializable {
	private static final long serialVersionUID = 1L;

	// true: the next parsed answer's products go to ActivityDrawDwg.odaDeviceList (比对待处理)
	public static boolean dwgNetDeviceList = false;

	private String mRet;// "1" 成功
	private String proName;
	private String proPrice;

	public String getmRet() {
		return mRet;
	}

	public String getproName() {
		return proName;
	}

	public String getproPrice() {
		return proPrice;
	}
}

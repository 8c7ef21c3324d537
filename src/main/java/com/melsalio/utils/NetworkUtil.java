/*
 * Answers whether an active network is connected; no active network, or one still connecting,
 * counts as not connected.
 */
package com.melsalio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil
{
	public NetworkUtil()
	{
	}

	//是否有网络连接
	public boolean checkNetworkState(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}

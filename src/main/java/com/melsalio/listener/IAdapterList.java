package com.melsalio.listener;

import android.view.View;
import android.view.ViewGroup;

/**
 * The owner of an AdapterList builds each row.
 */
public interface IAdapterList {
	View onItemChanged(int position, View convertView, ViewGroup parent);
}

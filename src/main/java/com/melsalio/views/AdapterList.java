package com.melsalio.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melsalio.data.FileItem;
import com.melsalio.listener.IAdapterList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list of row objects (FileItem or FileDownload); the owner builds the row views.
 */
public class AdapterList extends BaseAdapter {
	private IAdapterList owner = null;
	private int type = 0;
	private ArrayList<Object> items = new ArrayList<Object>();

	public AdapterList(IAdapterList owner, int type) {
		this.owner = owner;
		this.type = type;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// 越界时返回 null (callers test the item for null)
		if (position < 0 || position >= items.size()) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return owner.onItemChanged(position, convertView, parent);
	}

	// 追加
	public void addItem(Object item) {
		items.add(item);
	}

	// 插入到 index
	public void addItem(int index, Object item) {
		items.add(index, item);
	}

	public void addItemFileList(FileItem item) {
		items.add(item);
	}

	public void removeItem(int position) {
		items.remove(position);
	}

	public void removeAll() {
		items.clear();
	}

	/**
	 * Replaces this list's items with a copy of src's (src is cleared and reused later).
	 */
	public void setAdapterDatas(AdapterList src) {
		items = new ArrayList<Object>(src.items);
	}

	/**
	 * Newest file first.
	 */
	public void sortByTime() {
		Collections.sort(items, new Comparator<Object>() {
			@Override
			public int compare(Object a, Object b) {
				long ta = ((FileItem) a).getLastModified();
				long tb = ((FileItem) b).getLastModified();
				return ta < tb ? 1 : (ta > tb ? -1 : 0);
			}
		});
	}
}

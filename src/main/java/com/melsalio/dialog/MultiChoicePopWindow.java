/*
 * Layer picker: a multi-choice list whose rows start checked from the caller's array. Each tap
 * writes the new state back into that array and toggles the matching layer in the drawing, and the
 * window stays open.
 */
package com.melsalio.dialog;

import java.util.List;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melsalio.activitys.ActivityDrawDwg;

//图层选择: 多选列表, 勾上显示该图层, 去掉关闭该图层
public class MultiChoicePopWindow extends SingleChoicePopWindow
{
	private boolean[] mChecked;

	public MultiChoicePopWindow(Context context, View anchor, List<String> names, boolean[] checked)
	{
		super(context, anchor, names, ListView.CHOICE_MODE_MULTIPLE,
				android.R.layout.simple_list_item_multiple_choice);
		// The array reference is kept, not copied, so clicks update the caller's flags in place.
		mChecked = checked;
		for (int i = 0; i < names.size(); i++)
		{
			mListView.setItemChecked(i, checked[i]);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		boolean on = ((ListView) parent).isItemChecked(position);
		// Overriding the base click skips the layout switch and the dismiss. A checked row sends 0
		// and an unchecked row sends 1 for the tcList entry at the same index, so the names and
		// tcList must share one order.
		mChecked[position] = on;
		ActivityDrawDwg.adddg.setLayerCheck(ActivityDrawDwg.tcList.get(position).getId(), on ? 0 : 1);
	}
}

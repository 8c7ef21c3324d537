package com.melsalio.dialog;

import java.util.List;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.melsalio.activitys.ActivityDrawDwg;

//图层选择: 多选列表, 勾上显示该图层, 去掉关闭该图层
public class MultiChoicePopWindow extends PopupWindow implements AdapterView.OnItemClickListener
{
	private View mAnchor;
	private boolean[] mChecked;

	public MultiChoicePopWindow(Context context, View anchor, List<String> names, boolean[] checked)
	{
		super(context);
		mAnchor = anchor;
		mChecked = checked;
		ListView listView = new ListView(context);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_multiple_choice, names));
		for (int i = 0; i < names.size(); i++)
		{
			listView.setItemChecked(i, checked[i]);
		}
		listView.setOnItemClickListener(this);
		setContentView(listView);
		setWidth(anchor.getWidth() * 2 / 3);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void show(boolean bShow)
	{
		if (bShow)
		{
			showAtLocation(mAnchor, Gravity.CENTER, 0, 0);
		} else
		{
			dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		boolean on = ((ListView) parent).isItemChecked(position);
		mChecked[position] = on;
		ActivityDrawDwg.adddg.setLayerCheck(ActivityDrawDwg.tcList.get(position).getId(), on ? 0 : 1);
	}
}

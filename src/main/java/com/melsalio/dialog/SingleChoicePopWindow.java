/*
 * Popup list shown centred over an anchor view. A tap records the row index in ActivityDrawDwg,
 * switches the layout by name when the row differs from mSingleChoiceB, and closes the window. The
 * protected constructor lets a subclass choose the choice mode and row layout and replace the
 * click handling.
 */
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

//布局选择: 单选列表, 选中后切换到该布局
public class SingleChoicePopWindow extends PopupWindow implements AdapterView.OnItemClickListener
{
	private View mAnchor;
	private List<String> mItems;
	protected ListView mListView;

	public SingleChoicePopWindow(Context context, View anchor, List<String> items)
	{
		this(context, anchor, items, ListView.CHOICE_MODE_SINGLE,
				android.R.layout.simple_list_item_single_choice);
	}

	//列表窗口 (MultiChoicePopWindow 也用)
	protected SingleChoicePopWindow(Context context, View anchor, List<String> items, int choiceMode, int rowLayout)
	{
		super(context);
		mAnchor = anchor;
		mItems = items;
		mListView = new ListView(context);
		mListView.setChoiceMode(choiceMode);
		mListView.setAdapter(new ArrayAdapter<String>(context, rowLayout, items));
		mListView.setOnItemClickListener(this);
		setContentView(mListView);
		// Width is two thirds of the anchor's current width, for example 900 px gives 600 px; the
		// height follows the rows.
		setWidth(anchor.getWidth() * 2 / 3);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		setFocusable(true);
		// An opaque background plus outside-touchable lets a tap outside the list close the
		// window.
		setOutsideTouchable(true);
	}

	public void setSelectItem(int index)
	{
		// In single-choice mode, checking one row unchecks the previous one; this marks the
		// selection without calling onItemClick.
		mListView.setItemChecked(index, true);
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
		ActivityDrawDwg.mSingleChoiceID = position;
		// mSingleChoiceID is set even when the same row is tapped again; only setLayout is skipped
		// then.
		if (position != ActivityDrawDwg.mSingleChoiceB)
		{
			ActivityDrawDwg.adddg.setLayout(mItems.get(position));
		}
		dismiss();
	}
}

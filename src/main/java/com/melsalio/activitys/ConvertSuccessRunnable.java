/*
 * Runnable meant for the UI thread that hides the activity's progress layout and toasts the
 * conversion-success text followed by the converted name, which is the drawing's base name plus
 * _t3.dwg.
 */
package com.melsalio.activitys;

import android.view.View;
import android.widget.Toast;

import com.melsalio.R;

class ConvertSuccessRunnable implements Runnable
{
    final ActivityDrawDwg activity;

    ConvertSuccessRunnable(ActivityDrawDwg activity)
    {
      this.activity = activity;
    }
    public void run()
    {
      activity.findViewById(R.id.ID_LAYOUT_PRGRSS).setVisibility(View.GONE);
      String str = activity.getApplicationContext().getResources().getString(R.string.convert_success) + activity.dwgFileName + "_t3.dwg";
      activity.showToastMsg(activity.toast, activity, str, Toast.LENGTH_SHORT);
    }
  }

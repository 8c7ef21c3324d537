/*
 * Dialog button listener that finishes the ActivityDrawDwg it was built with, whichever button was
 * pressed, because the which argument is ignored.
 */
package com.melsalio.activitys;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener
{
    final ActivityDrawDwg activity;

    FinishOnClickListener(ActivityDrawDwg activity)
    {
      this.activity = activity;
    }
    public void onClick(DialogInterface dialog, int which)
    {
      activity.finish();
    }
  }

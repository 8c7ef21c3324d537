/*
 * Dialog cancel listener that finishes the ActivityDrawDwg it was built with, so cancelling the
 * dialog closes that screen.
 */
package com.melsalio.activitys;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener
{
    final ActivityDrawDwg activity;

    FinishOnCancelListener(ActivityDrawDwg activity)
    {
      this.activity = activity;
    }
    public void onCancel(DialogInterface dialog)
    {
      activity.finish();
    }
  }

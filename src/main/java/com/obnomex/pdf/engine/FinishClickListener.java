/*
 * Dialog button handler that finishes the owning PPDFActivity whenever any button of the dialog it
 * is attached to is clicked.
 */
package com.obnomex.pdf.engine;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {
   final PPDFActivity activity;

   FinishClickListener(PPDFActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.activity.finish();
   }
}

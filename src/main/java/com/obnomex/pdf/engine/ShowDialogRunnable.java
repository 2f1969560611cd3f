/*
 * Runnable that shows the activity's alertDialog when run.
 */
package com.obnomex.pdf.engine;

final class ShowDialogRunnable implements Runnable {
   final PPDFActivity activity;

   ShowDialogRunnable(PPDFActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.alertDialog.show();
   }
}

package com.obnomex.pdf.engine;

final class ShowProgressRunnable implements Runnable {
   final PPDFActivity activity;

   ShowProgressRunnable(PPDFActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // 0 is View.VISIBLE. The view may only be changed on the UI thread.
      this.activity.progressBar.setVisibility(0);
   }
}

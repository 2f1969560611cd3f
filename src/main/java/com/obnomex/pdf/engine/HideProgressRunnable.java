package com.obnomex.pdf.engine;

final class HideProgressRunnable implements Runnable {
   final PPDFActivity activity;

   HideProgressRunnable(PPDFActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // 4 is View.INVISIBLE, so the bar keeps its layout space.
      this.activity.progressBar.setVisibility(4);
   }
}

package com.obnomex.pdf.engine;

import android.view.View;

final class HideProgressRunnable implements Runnable {
   final PPDFActivity activity;

   HideProgressRunnable(PPDFActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // INVISIBLE, not GONE, so the bar keeps its layout space.
      this.activity.progressBar.setVisibility(View.INVISIBLE);
   }
}

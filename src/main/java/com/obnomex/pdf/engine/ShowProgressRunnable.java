package com.obnomex.pdf.engine;

import android.view.View;

final class ShowProgressRunnable implements Runnable {
   final PPDFActivity activity;

   ShowProgressRunnable(PPDFActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // The view may only be changed on the UI thread.
      this.activity.progressBar.setVisibility(View.VISIBLE);
   }
}

/*
 * Turns a page into a bookmark in the background: it waits for the overlay service to supply the
 * page's bitmap, stores it through the activity's bookmarks, then updates the UI. onPreExecute
 * shows the activity's progress dialog and makes this task its cancel listener, so cancelling the
 * dialog cancels the task. onPostExecute detaches the listener, dismisses the dialog, switches the
 * bookmark button on and refreshes the page adapter.
 */
package com.obnomex.pdf.engine;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.obnomex.doc.engine.DocOverlayService;

public final class PageRenderTask extends AsyncTask implements DialogInterface.OnCancelListener {
   final PDFOverlayActivity activity;
   int pageIndex;

   public PageRenderTask(PDFOverlayActivity activity, int pageIndex) {
      this.activity = activity;
      this.pageIndex = pageIndex;
   }

   private Boolean renderPage() {
      boolean result = false;

      // Poll the overlay service until the page bitmap is available or the task is cancelled.
      Bitmap bitmap = null;
      // Polls every 200 ms; cancel(true) interrupts the sleep, and the swallowed exception lets
      // the loop recheck isCancelled and exit with a null bitmap.
      while (bitmap == null && !this.isCancelled()) {
         bitmap = DocOverlayService.getInstance().getPageBitmap(this.pageIndex);
         try {
            Thread.sleep(200L);
         } catch (Throwable e) {
         }
      }

      // The page image becomes the bookmark's picture.
      if(!this.isCancelled()) {
         result = this.activity.getBookmarks().addItem(bitmap, this.pageIndex) != null;
      }

      return Boolean.valueOf(result);
   }

   @Override
   protected final Object doInBackground(Object ... params) {
      return this.renderPage();
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.cancel(true);
   }

   @Override
   protected final void onPostExecute(Object resultObject) {
      // AsyncTask skips onPostExecute after cancellation, so this cleanup runs only when the task
      // finishes normally.
      Boolean result = (Boolean)resultObject;
      super.onPostExecute(result);
      this.activity.progressDialog.setOnCancelListener(null);
      if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
         this.activity.progressDialog.dismiss();
      }

      // The user may have moved to another page while the task waited, so the button only changes
      // if the bookmarked page is still the current one.
      if(result.booleanValue() && this.activity.getCurrentPageIdx() == this.pageIndex) {
         this.activity.bookmarkButton.setImageResource(this.activity.bookmarkOnRes);
      }

      if(this.activity.pageAdapter != null) {
         this.activity.pageAdapter.notifyDataSetChanged();
      }

   }

   @Override
   protected final void onPreExecute() {
      super.onPreExecute();
      this.activity.progressDialog.setOnCancelListener(this);
      this.activity.progressDialog.show();
   }
}

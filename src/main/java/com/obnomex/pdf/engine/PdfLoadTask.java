/*
 * Opens a PDF in the background for PPDFActivity: it builds a PdfCoreRenderer for the first path,
 * loads it with the viewer's settings and hands it to the viewer at the activity's start page and
 * range. The progress dialog is shown before loading and dismissed after; cancelling it marks the
 * task cancelled and finishes the activity. On success the overlay service is started with an init
 * intent carrying the document name, thumbnail size and page count.
 */
package com.obnomex.pdf.engine;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.doc.engine.DocEngineConstants;

import pl.selratec.fakt.TextIdHolder;

final class PdfLoadTask extends AsyncTask implements DialogInterface.OnCancelListener {
   final PPDFActivity activity;
   private boolean cancelled = false;

   private PdfLoadTask(PPDFActivity activity) {
      this.activity = activity;
   }

   /**
    * The byte argument is ignored; this constructor only forwards to the private one.
    */
   PdfLoadTask(PPDFActivity activity, byte unused) {
      this(activity);
   }

   private Boolean loadDocument(String ... paths) {
      Boolean result;
      if(paths.length <= 0) {
         result = Boolean.valueOf(false);
      } else {
         String path = paths[0];

         try {
            this.activity.docEngine = new PdfCoreRenderer(path);
            if(this.activity.docEngine.loadDocument(this.activity.docViewer.getSettings())) {
               // The user may have cancelled while the document was opening
               if(this.isUserCancelled()) {
                  this.activity.docEngine.close();
                  return Boolean.valueOf(false);
               }

               this.activity.docViewer.showDocument(this.activity.docEngine, this.activity.getStartPageIdx(), this.activity.getRangeStart(), this.activity.getRangeEnd(), this.activity.restored);
            } else {
               return Boolean.valueOf(false);
            }
         } catch (Exception e) {
            Log.d("PDFActivity", "Problem loading PDF: " + path, e);
            return Boolean.valueOf(false);
         }

         result = Boolean.valueOf(true);
      }

      return result;
   }

   /**
    * Synchronized like onCancel, so the flag written on the UI thread is seen by the background
    * thread.
    */
   private synchronized boolean isUserCancelled() {
      return this.cancelled;
   }

   @Override
   protected final Object doInBackground(Object ... params) {
      String[] paths = (String[])params;
      return this.loadDocument(paths);
   }

   @Override
   public final synchronized void onCancel(DialogInterface dialog) {
      this.cancelled = true;
      this.activity.finish();
   }

   @Override
   protected final void onPostExecute(Object resultObject) {
      Boolean result = (Boolean)resultObject;
      // The dialog is dismissed whatever the result; only success starts the overlay service.
      this.activity.progressDialog.dismiss();
      if(result.booleanValue()) {
         Intent intent = new Intent(this.activity.getBaseContext(), DocEngineConstants.overlayServiceClass);
         intent.setAction(DocEngineConstants.actionInit);
         intent.putExtra("DocPath", this.activity.getPdfName());
         intent.putExtra("DocThumbWidth", Integer.MAX_VALUE);
         intent.putExtra("DocThumbHeight", this.activity.getResources().getDimensionPixelSize(TextIdHolder.buttonId));
         intent.putExtra("DocPageCount", this.activity.docEngine.countPages());
         this.activity.startService(intent);
      }

   }

   @Override
   protected final void onPreExecute() {
      this.activity.progressDialog.show();
   }
}

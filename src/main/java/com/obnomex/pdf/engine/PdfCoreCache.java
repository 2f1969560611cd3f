/*
 * LRU cache of per-page PDFCore objects for PdfDocument, capped at four entries by super(4); an
 * evicted core is closed, while an explicitly removed one is left to the caller.
 */
package com.obnomex.pdf.engine;

import android.support.v4.util.LruCache;

final class PdfCoreCache extends LruCache {
   final PdfDocument document;

   PdfCoreCache(PdfDocument document, int size) {
      super(4);
      this.document = document;
   }

   @Override
   protected final void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
      PDFCore core = (PDFCore)oldValue;
      if(evicted) {
         core.setOpen(false);
      }

   }
}

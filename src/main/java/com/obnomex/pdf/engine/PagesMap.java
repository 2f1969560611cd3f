/*
 * Loads the page list of an issue directory from its PagesMap.json, building one PdfPage per
 * top-level entry and creating a cache/ subfolder for thumbnails when it is absent. The PdfPage
 * objects write back into pageDone and lastPage when they produce their thumbnails, so those
 * fields are shared progress state.
 */
package com.obnomex.pdf.engine;

import com.obnomex.util.FileUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class PagesMap {

   protected File directory;

   protected File cacheDir;

   protected int pageCount = 0;

   protected PdfPage[] pages;

   protected boolean[] pageDone;

   protected int lastPage;

   public PagesMap(File directory) throws JSONException {
      this.directory = directory;
      this.cacheDir = new File(this.directory, "cache/");
      if(!this.cacheDir.exists()) {
         this.cacheDir.mkdir();
      }

      String name = directory.getName();
      String json = FileUtils.readFile(new File(directory, "PagesMap.json"));
      JSONObject map = new JSONObject(json);
      // The page count is the number of top-level keys; they must be exactly "1" to n, or
      // getJSONObject throws JSONException.
      this.pageCount = map.length();
      this.pageDone = new boolean[this.pageCount];
      this.pages = new PdfPage[this.pageCount];

      // Entries are keyed by 1-based page position
      for(int i = 0; i < this.pageCount; ++i) {
         PdfPage[] pageArray = this.pages;
         JSONObject entry = map.getJSONObject(Integer.toString(i + 1));
         PdfPage page = new PdfPage(this, i, name, entry);
         pageArray[i] = page;
      }

   }

   public final int getPageCount() {
      return this.pageCount;
   }

   public final PdfPage getPage(int index) {
      return this.pages[index];
   }

   /**
    * Searches by the PageNumber read from JSON, not by array position, and returns null when no
    * page has that number.
    */
   public final PdfPage findPageByNumber(int pageNumber) {
      int i = 0;

      PdfPage found;
      while(true) {
         if(i >= this.pages.length) {
            found = null;
            break;
         }

         if(this.pages[i].pageNumber == pageNumber) {
            found = this.pages[i];
            break;
         }

         ++i;
      }

      return found;
   }

   public final boolean[] getPageDone() {
      return this.pageDone;
   }
}

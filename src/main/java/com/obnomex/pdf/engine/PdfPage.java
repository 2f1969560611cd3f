/*
 * Describes one entry of PagesMap.json: its PageNumber, the one or two printed pages it shows, its
 * Box size, and the per-page PDF and PNG thumbnail files named after that number. makeThumb moves
 * an existing PNG into the map's cache folder and records the outcome in the map's shared progress
 * arrays.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class PdfPage {
   final PagesMap pagesMap;

   protected Rect box;

   protected boolean doublePage;

   protected File pdfFile;

   protected File thumbFile;

   protected int pageNumber;

   protected int index;

   protected int[] realPages;

   protected boolean thumbReady;

   protected String name;

   public PdfPage(PagesMap pagesMap, int index, String name, JSONObject json) throws JSONException {
      this.pagesMap = pagesMap;
      this.thumbReady = false;
      this.name = name;
      this.index = index;
      this.pageNumber = json.getInt("PageNumber");
      this.pdfFile = new File(pagesMap.directory, String.format("%1$s.%2$s.pdf", this.name, Integer.valueOf(this.pageNumber)));
      this.thumbFile = new File(pagesMap.directory, String.format("Page_%1$s.png", Integer.valueOf(this.pageNumber)));
      int realPageNumber = json.getInt("RealPageNumber");
      this.doublePage = json.getBoolean("DoublePage");
      // A double page covers two consecutive printed pages: RealPageNumber 12 gives {12, 13}.
      if(this.doublePage) {
         this.realPages = new int[2];
         this.realPages[0] = realPageNumber;
         this.realPages[1] = realPageNumber + 1;
      } else {
         this.realPages = new int[1];
         this.realPages[0] = realPageNumber;
      }

      // Box is stored as "{left, top, right, bottom}"
      String[] parts = json.getString("Box").replace(" ", "").replace("{", "").replace("}", "").split(",");
      this.box = new Rect(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
   }

   public final Rect getBox() {
      return this.box;
   }

   public final int getPageNumber() {
      return this.pageNumber;
   }

   public final boolean makeThumb() {
      // With the page PDF present, a PNG is renamed into the cache as "<pageNumber-1>.thumb" and
      // readiness follows the rename, while with no PNG the page counts as ready; without the PDF,
      // thumbReady keeps its previous value.
      if(this.pdfFile.exists()) {
         if(this.thumbFile.exists()) {
            File target = new File(this.pagesMap.cacheDir, String.format("%1$s.thumb", Integer.valueOf(this.pageNumber - 1)));
            this.thumbReady = this.thumbFile.renameTo(target);
         } else {
            this.thumbReady = true;
         }
      }

      this.pagesMap.pageDone[this.index] = this.thumbReady;
      if(this.thumbReady) {
         this.pagesMap.lastPage = this.index;
      }

      return this.thumbReady;
   }
}

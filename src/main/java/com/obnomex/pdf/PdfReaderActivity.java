/*
 * onCreate reads margins and thumbnail sizes, finds the ViewPager, and either reuses the shared
 * document or starts a LoadDocumentTask on the file. setupReader then builds the pages list, the
 * shared tile manager, the adapter and the overlay, selects the start page and applies any state
 * parked in pendingState. selectLogicalPage and selectRawPage map page ids to a pager index and
 * set the visible page fields. removePage and insertPage save the visible logical pages so
 * reloadPages can return to them. onStart registers the PPD broadcast receiver and onStop drops
 * it.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.obnomex.p4p.cache.MessageCache;
import com.obnomex.p4p.media.ArticleHtmlMedia;
import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.p4p.media.GoToPageMedia;
import com.obnomex.p4p.media.Html5Media;
import com.obnomex.p4p.media.LinkMedia;
import com.obnomex.p4p.media.MediaItem;
import com.obnomex.p4p.media.MediaList;
import com.obnomex.p4p.media.VideoMedia;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfPageTileManager;
import com.obnomex.pdf.engine.PdfSource;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.search.SearchResultAdapter;
import com.obnomex.pdf.engine.search.WordIndexSearchProvider;
import com.obnomex.res.ResourceDimens;
import com.obnomex.res.ResourceIds;
import com.obnomex.res.ResourceLayouts;
import com.obnomex.resources.ResourceStrings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reader screen that shows the pages of the open PdfSource in a ViewPager. The document, media
 * list, bookmarks, search adapter and tile manager are static so they outlive one activity
 * instance. closeScreen clears only the first three.
 */
public class PdfReaderActivity extends PdfBaseActivity implements PpdListener {
   public static final String TAG = PdfReaderActivity.class.getSimpleName();
   
   /**
    * Set in onCreate and cleared in onDestroy, so getInstance returns null between activities.
    */
   private static PdfReaderActivity instance = null;
   protected static PdfSource document = null;
   protected static SearchResultAdapter searchAdapter = null;
   protected static MediaList mediaList = null;
   
   protected static MessageCache bookmarks = null;
   /**
    * Built in setupReader only while it is null, so later instances reuse it with the budget
    * computed at that time; closeScreen leaves it in place.
    */
   protected static PdfPageTileManager tileManager;

   protected ReaderOverlay overlay;
   protected ReaderOverlayProgress overlayProgress;
   protected PageFragmentAdapter pagerAdapter;
   protected List<PdfViewPage> pages;
   protected ViewPager viewPager; // ViewPager widget used for rendering pages

   protected int pageMarginTop; // top margin of page
   protected int pageMarginBottom;
   protected int pageMarginSide;

   protected int thumbHeight;
   protected int thumbMargin;
   protected int thumbSpacing;

   
   int[] savedPageIds; // logical page ids to reselect after the page list changed

   /**
    * Read from the configuration in onCreate; in setupReader it decides between single pages and
    * buildPages.
    */
   private boolean portrait = true;
   /**
    * Stays false until setupReader has finished; while it is false, onRestoreInstanceState parks
    * its bundle in pendingState instead of applying it.
    */
   private boolean ready = false;
   private Bundle pendingState = null;
   /**
    * Set by computeCacheBudget when the display density is above 1.6; nothing here sets it back to
    * false.
    */
   private boolean highDensity = false;


   public static PdfPageTileManager getTileManager() {
      return tileManager;
   }

   public static PdfSource getDocument() {
      return document;
   }
   
   /**
    * Reads the static document directly, so it needs an open document.
    */
   public static PageView[] getPageViews() {
      return document.getPages();
   }

   public static MediaList getMediaList() {
      return mediaList;
   }

   public static MessageCache getBookmarks() {
      return bookmarks;
   }

   public static SearchResultAdapter getSearchAdapter() {
      return searchAdapter;
   }

   public static boolean isSearchInline() {
      return false;
   }

   public static boolean isFullscreenLocked() {
      return false;
   }

   /**
    * Display flag 1 (from the group's settings) shows every page alone, also in landscape.
    */
   protected final boolean isSinglePage() {
      return getIntent().getIntExtra("PDF_DISPLAY_FLAG", 0) == 1;
   }

   public final int getThumbHeight() {
      return thumbHeight;
   }

   /**
    * Thumbnails are thumbHeight high and as wide as an upright A-format page of that height.
    */
   public final int getThumbWidthPortrait() {
      return thumbHeight * 707 / 1000;
   }

   /**
    * Twice the portrait width, with integer division rounding down: a thumbHeight of 200 gives 141
    * upright and 282 here.
    */
   public final int getThumbWidthLandscape() {
      return thumbHeight * 1414 / 1000;
   }

   /**
    * Returns true as soon as a load task is started for an existing file, before loading finishes.
    * A missing file, or any exception while building the path, gives false.
    */
   private boolean openFileIfExists() {
      boolean opened = false;
      File file = null;
      try {
         file = new File(getFilePath());

         if (file.exists()) {
            new LoadDocumentTask(this).execute(new File[] { file });
            opened = true;
         }
      } catch (Throwable ex) {
      }
      return opened;
   }

   /**
    * Nothing is shown until the document has a title. With the overlay up, a running progress
    * strip moves to its bottom position (see ReaderOverlayProgress.updateVisibility).
    */
   private void showOverlay() {
      if (overlay != null && getDocumentTitle() != null) {
         overlay.show(getDocumentTitle());

         if (overlayProgress != null) {
            overlayProgress.updateVisibility(true);
         }
      }
   }

   protected static PdfViewPageFragment newPageFragment(int pageIdx) {
      return new PdfViewPageFragment(pageIdx);
   }

   void onPageFragmentLoaded(PageFragment fragment) {
      if (bookmarks != null) {
         // The refresh runs on the UI thread; without bookmarks none is posted.
         runOnUiThread(new PageLoadedRunnable(this));
      }
   }

   void onPageFragmentUpdate(PageFragment fragment, int value) {
   }

   /**
    * Rendering is scheduled 500 ms after the page is shown. Only the first Html5Media across all
    * shown pages is launched, because the labelled break leaves both loops. The last page is saved
    * as rawIds[0] only for a non-negative PDFCore.docId, so rawIds must not be empty.
    */
   void onPageShown(PdfViewPageFragment fragment, int pagerIdx, int[] pageIds, int[] rawIds, int[] logicalIds) {
      fragment.scheduleInvalidate(500);
      // The base onPageLayout is empty; subclasses can react to the new page layout here.
      onPageLayout(pagerIdx, rawIds, logicalIds);

      if (overlay != null) {
         overlay.onPagesShown(pageIds);
      }

      // open the first HTML5 media found on the shown pages
      mediaSearch:
      for (int cnt = 0; cnt < pageIds.length; cnt++) {
         // Pages whose getPageLinks returns null are skipped.
         List<MediaItem> media = fragment.getPageLinks(pageIds[cnt]);

         if (media != null) {
            for (int m = 0; m < media.size(); m++) {
               MediaItem item = media.get(m);

               if (item instanceof Html5Media) {
                  PdfHTML5Activity.launchHtmlArticle(this, (Html5Media) item);
                  break mediaSearch;
               }
            }
         }
      }

      if (PDFCore.docId >= 0) {
         PdfFiles.getInstance().saveLastPage(PDFCore.docId, rawIds[0]);
      }
   }

   /**
    * A page counts as bookmarked when the bookmarks hold its first alternate id. This is always
    * false without bookmarks.
    */
   protected static boolean isPageBookmarked(PageView pageView) {
      if (bookmarks != null)
         return bookmarks.hasId(pageView.getPageIdsAlt()[0]);
      return false;
   }

   public final boolean isPortrait() {
      return portrait;
   }

   /**
    * Hiding the overlay lets a running progress strip move back to the top position.
    */
   private void hideOverlay() {
      if (overlay != null) {
         overlay.hide();

         if (overlayProgress != null) {
            overlayProgress.updateVisibility(false);
         }
      }
   }

   /**
    * Returns the larger of a screen-based figure and half the heap limit, as an int. Example: a
    * 1080x1920 screen gives 4*8*1080*1920 = 66,355,200, which beats the 24,000,000 floor; a 256 MB
    * heap halves to 134,217,728, which is larger, so that is returned.
    */
   private int computeCacheBudget() {
      long maxMem = Runtime.getRuntime().maxMemory();
      // Heap limits above Integer.MAX_VALUE are clamped before halving so the later int casts keep
      // their value.
      long maxMem2 = (maxMem <= Integer.MAX_VALUE) ? maxMem : Integer.MAX_VALUE;
      long memBudget = maxMem2 >> 1; // half of the heap limit

      Display display = getWindowManager().getDefaultDisplay();
      DisplayMetrics dm = new DisplayMetrics();
      display.getMetrics(dm);

      if (dm.density > 1.6f) {
         highDensity = true;
      }

      // Computed in int arithmetic from the pixel count; the next line sets 24,000,000 as the
      // floor for small screens.
      long thumbsBudget = 4 * 8 * dm.widthPixels * dm.heightPixels;
      thumbsBudget = Math.max(24000000, thumbsBudget);
      thumbsBudget = Math.max((int) thumbsBudget, (int) memBudget);

      return (int) thumbsBudget;
   }

   /**
    * In single-page mode every page stands alone. Otherwise the first page, the last page and each
    * landscape page stand alone. A portrait page followed by another portrait page forms a
    * two-page spread and the loop skips the partner; a portrait page followed by a landscape one
    * stands alone. Six portrait pages become four pager pages: 0, 1+2, 3+4, 5.
    */
   private List<PdfViewPage> buildPages(final PdfSource core) {
      List<PdfViewPage> pg = new ArrayList<PdfViewPage>();

      int logicalPgIdx = 0;

      for (int i = 0; i < core.getPageCount(); i++) {
         boolean isFirst = (i == 0);
         boolean isLast = (i == core.getPageCount() - 1);

         PageView pdfPage = core.getPage(i);
         PdfViewPage vpage;

         if (isSinglePage()) {
            vpage = /* single page */new PdfViewPage(pdfPage, logicalPgIdx);
            pg.add(vpage);
            // Numbering continues from getLastLogicalIdx of the page just added, so logical ids
            // run on across spreads.
            logicalPgIdx = vpage.getLastLogicalIdx();
         } else if (pdfPage.isLandscape() || isFirst || isLast) { // doppel-seiten
                                                                  // modus
            vpage = new PdfViewPage(pdfPage, logicalPgIdx);
            pg.add(vpage);
            logicalPgIdx = vpage.getLastLogicalIdx();

         } else if (i < core.getPageCount() - 1) {
            PageView pdfPage2 = core.getPage(i + 1);

            if (pdfPage2.isPortrait()) {
               vpage = /* double page */new PdfViewPage(pdfPage, pdfPage2, logicalPgIdx);
               pg.add(vpage);
               logicalPgIdx = vpage.getLastLogicalIdx();
               // Skips the partner page so it is not added a second time.
               i++;
            } else {
               vpage = new PdfViewPage(pdfPage, logicalPgIdx);
               pg.add(vpage);
               logicalPgIdx = vpage.getLastLogicalIdx();
            }
         }
      }

      return pg;
   }

   /**
    * Moves the pager, without animation, to the first non-custom page that holds the given raw
    * page, alone or in a spread, and sets the visible page fields from it. Returns false when
    * nothing matches. With two ids the second one is matched, so [3, 4] selects the page that
    * holds raw page 4. Other lengths are handled only when the first id is -1000. An empty array
    * fails at rawIds[0].
    */
   private boolean selectRawPage(int[] rawIds, boolean inAnimation) {
      boolean ok = false;
      if (rawIds.length == 1) {
         for (int pagerIdx = 0; pagerIdx < pages.size(); pagerIdx++) {
            PdfViewPage vPage = pages.get(pagerIdx);

            if (!vPage.isCustomPage()) {
               int[] rawX = vPage.getRawIdx();
               if (rawX.length == 1 && rawX[0] == rawIds[0]) {
                  visiblePhysicalPages = vPage.getRawIdx();
                  visibleLogicalPages = vPage.getLogicalIdx();
                  visibleLogicalPageNumbers = vPage.getLogicalNo();
                  viewPager.setCurrentItem(pagerIdx, false);
                  ok = true;
                  break;
               } else if (rawX.length == 2 && (rawX[0] == rawIds[0] || rawX[1] == rawIds[0])) {
                  // A spread matches on either half, e.g. [4] selects the spread that holds raw
                  // pages 3 and 4.
                  visiblePhysicalPages = vPage.getRawIdx();
                  visibleLogicalPages = vPage.getLogicalIdx();
                  visibleLogicalPageNumbers = vPage.getLogicalNo();
                  viewPager.setCurrentItem(pagerIdx, false);
                  ok = true;
                  break;
               }
            }
         }
      } else if (rawIds.length == 2) {
         for (int cnt = 0; cnt < pages.size(); cnt++) {
            PdfViewPage vPage = pages.get(cnt);

            if (!vPage.isCustomPage()) {
               int[] rawX = vPage.getRawIdx();
               if (rawX.length == 1 && rawX[0] == rawIds[1]) {
                  visiblePhysicalPages = vPage.getRawIdx();
                  visibleLogicalPages = vPage.getLogicalIdx();
                  visibleLogicalPageNumbers = vPage.getLogicalNo();
                  viewPager.setCurrentItem(cnt, false);
                  ok = true;
                  break;
               } else if (rawX.length == 2 && (rawX[0] == rawIds[1] || rawX[1] == rawIds[1])) {
                  visiblePhysicalPages = vPage.getRawIdx();
                  visibleLogicalPages = vPage.getLogicalIdx();
                  visibleLogicalPageNumbers = vPage.getLogicalNo();
                  viewPager.setCurrentItem(cnt, false);
                  ok = true;
                  break;
               }
            }
         }
      } else if (rawIds[0] == -1000) {
         // -1000 in the first slot marks a custom page's id array; only custom pages are compared,
         // element by element.
         for (int cnt = 0; cnt < pages.size(); cnt++) {
            PdfViewPage vPage = pages.get(cnt);

            if (vPage.isCustomPage()) {
               if (Arrays.equals(rawIds, vPage.getRawIdx())) {
                  visiblePhysicalPages = vPage.getRawIdx();
                  visibleLogicalPages = vPage.getLogicalIdx();
                  visibleLogicalPageNumbers = vPage.getLogicalNo();
                  viewPager.setCurrentItem(cnt, false);
                  ok = true;
                  break;
               }
            }
         }
      }

      return ok;
   }

   public static PdfReaderActivity getInstance() {
      return instance;
   }

   public static PdfSource getCurrentDocument() {
      return document;
   }

   @Override
   protected final void closeScreen() {
      if (document != null) {
         document.setOpen(false);
      }

      bookmarks = null;
      document = null;
      mediaList = null;
      finish();
   }

   /**
    * Setting the adapter again makes the pager rebuild from the current pages list. The logical
    * pages saved by removePage or insertPage are then selected again, so the reader stays where it
    * was.
    */
   public final void reloadPages() {
      if (pagerAdapter != null) {
         viewPager.setAdapter(pagerAdapter);
         pagerAdapter.notifyDataSetChanged();

         if (savedPageIds != null) {
            selectLogicalPage(savedPageIds, false);
         }
      }
   }

   public final int getPageCount() {
      return pages.size();
   }

   public final PdfViewPage getCurrentPage() {
      // Null when the adapter's currentPosition lies outside the pages list, e.g. while it is
      // negative or after pages were removed.
      return pagerAdapter.currentPosition >= 0 && pagerAdapter.currentPosition < pages.size() ? pages.get(pagerAdapter.currentPosition)
            : null;
   }

   public final int getPageMarginBottom() {
      return pageMarginBottom;
   }

   public final int getPageMarginTop() {
      return pageMarginTop;
   }

   public final int getPageMarginSide() {
      return pageMarginSide;
   }

   public final void requestOverlay() {
      showOverlay();
   }

   public final void requestHideOverlay() {
      hideOverlay();
   }

   /**
    * Returns true only when the current fragment is a PdfViewPageFragment; with no fragment, or
    * another PageFragment type, nothing scrolls and false is returned.
    */
   public final boolean scrollBack() {
      boolean done = false;
      if (pagerAdapter.currentFragment != null) {
         if (pagerAdapter.currentFragment instanceof PdfViewPageFragment) {
            ((PdfViewPageFragment) pagerAdapter.currentFragment).scrollBack();
            done = true;
         }
      }
      return done;
   }

   /**
    * Same rule as scrollBack, scrolling the other way.
    */
   public final boolean scrollForward() {
      boolean done = false;
      if (pagerAdapter.currentFragment != null) {
         if (pagerAdapter.currentFragment instanceof PdfViewPageFragment) {
            ((PdfViewPageFragment) pagerAdapter.currentFragment).scrollForward();
            done = true;
         }
      }
      return done;
   }

   public final ReaderOverlay getOverlay() {
      return overlay;
   }

   public final boolean isOverlayShown() {
      return (overlay == null) ? false : overlay.isShowing();
   }

   /**
    * Stores the chosen search backend in the static searchAdapter and also returns it. With server
    * search on, the word index from the document directory wins. If that index is unavailable,
    * local search on the document is used only when it is enabled and the document is available.
    * Without server search, local search needs the same two conditions. Every other case leaves
    * null.
    */
   protected final SearchResultAdapter createSearchAdapter(final PdfSource doc2) {
      if (isServerTextSearchEnabled()) {
         searchAdapter = null;
         final WordIndexSearchProvider fsc = new WordIndexSearchProvider(getDirectory(), doc2);

         if (fsc.isAvailable()) {
            searchAdapter = new SearchResultAdapter(fsc);
         } else if (isLocalTextSearchEnabled()) {
            if (doc2.isAvailable()) {
               searchAdapter = new SearchResultAdapter(doc2);
            }
         }
      } else if (isLocalTextSearchEnabled() && doc2.isAvailable()) {
         searchAdapter = new SearchResultAdapter(doc2);
      } else {
         searchAdapter = null;
      }
      return searchAdapter;
   }

   /**
    * A directory with a URL template opens as a PdfDocument and starts a PPD download once open
    * succeeds. Any other path, including a directory without a template, goes to PDFCore. Returns
    * null when open fails.
    */
   protected final PdfSource openDocument(final File f) {
      PdfSource doc = null;

      if (f.isDirectory() && getUrlTemplate() != null) {
         PdfSource doc2 = new PdfDocument(f);
         if (doc2.open()) { 
            PdfPPDService.startPpdDownload(this, getDirectory(), getUrlTemplate(), true);

            doc = doc2;
         }
      } else {
         PdfSource doc2 = new PDFCore(f.getAbsolutePath(), 64);

         if (doc2.open()) {
            doc = doc2;
         }
      }
      return doc;
   }

   public final void exportPages(final int[] logicalIds) {
      // Nothing is exported without bookmarks; the batch callback is created after the progress
      // message is up.
      if (bookmarks != null) {
         showProgressMessage(ResourceStrings.export_pages_message);
         new ThumbnailBatchCallback(this, logicalIds);
      }
   }

   public final void showBitmapTask(final int pageNo, Bitmap bmp) {
      if (bookmarks != null) {
         new ThumbnailTask(this, bmp, pageNo).execute((Void) null);
      }
   }

   protected void onPageLayout(int pagerIdx, int[] rawIds, int[] logicalIds) {
   }

   /**
    * The visible logical pages are saved before the list changes so that reloadPages can return to
    * them. The pager does not see the removal until reloadPages runs.
    */
   public final void removePage(PdfViewPage page) {
      savedPageIds = getVisibleLogicalPages();
      pages.remove(page);
   }
   /**
    * Only a PdfDocument stores the validation flags; for other sources they only reach the
    * runnable. The view update goes through runOnUiThread, so the pager is changed only on the UI
    * thread.
    */
   @Override
   public final void setValidPages(final boolean[] pageValidation) {
      if(document != null && document instanceof PdfDocument) {
         ((PdfDocument)document).setValidPages(pageValidation);
      }
      runOnUiThread(new ValidPagesRunnable(this, pageValidation));
   }
   /**
    * logicalIdx is used as a position in the pages list. It may equal the list size to append;
    * anything larger returns false with nothing inserted, and a negative value makes ArrayList.add
    * throw.
    */
   public final boolean insertPage(int logicalIdx, PdfViewPage newPage) {
      savedPageIds = getVisibleLogicalPages();

      boolean ok = false;
      if (logicalIdx <= pages.size()) {
         pages.add(logicalIdx, newPage);
         ok = true;
      }

      return ok;
   }
   
   /**
    * Acts on the first item only and returns whether it was handled; an empty list makes get(0)
    * throw. Article media return false while PdfFiles has no article index. A GoToPage item jumps,
    * without animation, to its target logical page.
    */
   public final boolean onMediaTap(final List<MediaItem> medien) {
      boolean handled = false;

      final MediaItem i = medien.get(0);

      if (i != null) {
         if (i instanceof VideoMedia) {
            final CharSequence toastText = getText(ResourceStrings.video_toast);

            ((VideoMedia) i).play(this, toastText);
            handled = true;
         } else if (i instanceof ArticleHtmlMedia || i instanceof ArticleJsonMedia) {
            if (PdfFiles.getInstance().articleIndex == null) {
               handled = false;
            } else {
               handled = PdfArticleViewActivity.launchArticle(this, i, mediaList);
            }
         } else if (i instanceof Html5Media) {
            handled = PdfHTML5Activity.launchHtmlArticle(this, (Html5Media) i);
         } else if (i instanceof LinkMedia) {
            ((LinkMedia) i).openLink(this);
            handled = true;
         } else if (i instanceof GoToPageMedia) {
            selectLogicalPage(new int[] { ((GoToPageMedia) i).getTargetPage() }, false);

            handled = true;
         }

      }

      return handled;
   }

   /**
    * True only for a non-empty array in which every id is bookmarked; null or empty gives false.
    * Each logical id also serves as an index into the document's page views.
    */
   protected final boolean areBookmarked(int[] logicalIds) {
      boolean areBookmarked = false;

      if (logicalIds != null && logicalIds.length > 0) {
         boolean allBookmarked = true;

         for (int cnt = 0; cnt < logicalIds.length; cnt++) {
            if (!isPageBookmarked(getPageViews()[logicalIds[cnt]])) {
               allBookmarked = false;
               break;
            }
         }
         areBookmarked = allBookmarked;
      }
      return areBookmarked;
   }

   /**
    * Same search as selectRawPage but on logical ids, with animation as the caller asks. With one
    * id, the first non-custom page that contains it wins. With two ids the second decides, so [1,
    * 2] lands on whichever page holds logical page 2. A custom page is found only by an exact id
    * array that starts with -1000. Returns false and leaves the pager alone when nothing matches.
    */
   public final boolean selectLogicalPage(int[] logicalIds, final boolean animate) {
      boolean ok = false;
      if (logicalIds.length == 1) {
         for (int cnt = 0; cnt < pages.size(); cnt++) {
            PdfViewPage vPage = pages.get(cnt);
            if (!vPage.isCustomPage()) {
               int[] logX = vPage.getLogicalIdx();
               if (logX.length == 1 && logX[0] == logicalIds[0]) {
                  visiblePhysicalPages = vPage.getRawIdx();
                  visibleLogicalPages = vPage.getLogicalIdx();
                  visibleLogicalPageNumbers = vPage.getLogicalNo();
                  viewPager.setCurrentItem(cnt, animate);
                  ok = true;
                  break;
               } else if (logX.length == 2 && (logX[0] == logicalIds[0] || logX[1] == logicalIds[0])) {
                  visiblePhysicalPages = vPage.getRawIdx();
                  visibleLogicalPages = vPage.getLogicalIdx();
                  visibleLogicalPageNumbers = vPage.getLogicalNo();
                  viewPager.setCurrentItem(cnt, animate);
                  ok = true;
                  break;
               }
            }
         }
      } else if (logicalIds.length == 2) {
         for (int cnt = 0; cnt < pages.size(); cnt++) {
            PdfViewPage vPage = pages.get(cnt);
            if (!vPage.isCustomPage()) {
               int[] logX = vPage.getLogicalIdx();
               if (logX.length == 1 && logX[0] == logicalIds[1]) {
                  visiblePhysicalPages = vPage.getRawIdx();
                  visibleLogicalPages = vPage.getLogicalIdx();
                  visibleLogicalPageNumbers = vPage.getLogicalNo();
                  viewPager.setCurrentItem(cnt, animate);
                  ok = true;
                  break;
               } else if (logX.length == 2 && (logX[0] == logicalIds[1] || logX[1] == logicalIds[1])) {
                  visiblePhysicalPages = vPage.getRawIdx();
                  visibleLogicalPages = vPage.getLogicalIdx();
                  visibleLogicalPageNumbers = vPage.getLogicalNo();
                  viewPager.setCurrentItem(cnt, animate);
                  ok = true;
                  break;
               }
            }
         }
      } else if (logicalIds[0] == -1000) {
         for (int cnt = 0; cnt < pages.size(); cnt++) {
            PdfViewPage vPage = pages.get(cnt);
            if (vPage.isCustomPage()) {
               if (Arrays.equals(logicalIds, vPage.getLogicalIdx())) {
                  visiblePhysicalPages = vPage.getRawIdx();
                  visibleLogicalPages = vPage.getLogicalIdx();
                  visibleLogicalPageNumbers = vPage.getLogicalNo();
                  viewPager.setCurrentItem(cnt, animate);
                  ok = true;
                  break;
               }
            }
         }
      }

      return ok;
   }

   protected PageFragment createPageFragment(int pageIdx, PdfViewPage pdfViewPage) {
      return null;
   }

   /**
    * Indexes the pager pages list; values at or past its size give null, and negative values
    * throw.
    */
   public final PdfViewPage getPageAt(int logicIdx) {
      return (logicIdx < pages.size()) ? pages.get(logicIdx) : null;
   }

   /**
    * With firstStart false the activity just finishes. In portrait every page becomes its own
    * pager page, even outside single-page mode; in landscape buildPages decides. The intent's
    * logical start page wins over the raw one. State parked by onRestoreInstanceState is applied
    * last, so a saved position overrides both.
    */
   protected final void setupReader(boolean firstStart) {
      if (!firstStart) {
         finish();
      } else {
         if (portrait) {
            final PdfSource core = document;

            List<PdfViewPage> pg = new ArrayList<PdfViewPage>();

            int logicalPgIdx = 0;
            for (int i = 0; i < core.getPageCount(); i++) {
               final PageView pdfPage = core.getPage(i);

               PdfViewPage vpage = /* single page */new PdfViewPage(pdfPage, logicalPgIdx);
               pg.add(vpage);
               logicalPgIdx = vpage.getLastLogicalIdx();
            }
            pages = pg;
         } else {
            pages = buildPages(document);
         }

         // With a budget of 134,217,728 the second limit is min(44,739,242, 50,331,648) =
         // 44,739,242.
         if (tileManager == null) {
            int budget = computeCacheBudget();
            tileManager = new PdfPageTileManager(getDirectory(), budget, Math.min(budget / 3, 50331648/*
                                                                                                    * = 48MB
                                                                                                    */));
         }

         PdfView.init();

         pagerAdapter = new PageFragmentAdapter(this);
         viewPager.setAdapter(pagerAdapter);

         overlay = new ReaderOverlay();

         tileManager.queueAllThumbs();

         if (getIntent() != null) {
            if (getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX")) {
               selectLogicalPage(new int[] { getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0) }, false);
            } else if (getIntent().hasExtra("PDF_START_RAW_PAGE_IDX")) {
               selectRawPage(new int[] { getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0) }, false);
            }
         }
         // From here on, onRestoreInstanceState applies state directly instead of parking it.
         ready = true;

         if (pendingState != null) { // state that arrived before the reader was ready
            onRestoreInstanceState(pendingState);

            pendingState = null;
         }
      }
   }

   /**
    * delay only decides when the ScrollRunnable runs; the runnable always receives 500. Nothing is
    * scheduled before onCreate has found the pager.
    */
   public final void scheduleScroll(int delay) {
      if (viewPager != null) {
         viewPager.postDelayed(new ScrollRunnable(this, 500), delay);
      }
   }

   /**
    * All alternate ids of each raw page are removed from the bookmarks. The refresh then runs
    * on the UI thread.
    */
   protected final void evictPageCache(int[] rawIds) {
      if (bookmarks != null) {
         for (int cnt = 0; cnt < rawIds.length; cnt++) {
            // rawIds index the document's page views directly.
            PageView pv = getPageViews()[rawIds[cnt]];

            for (int y = 0; y < pv.getPageIdsAlt().length; y++) {
               bookmarks.removeById(pv.getPageIdsAlt()[y]);
            }
         }

         runOnUiThread(new CacheRefreshRunnable(this));
      }
   }

   public void layoutCloseReader(View v) {
      closeScreen();
   }

   public void layoutHideOverlay(View v) {
      hideOverlay();
   }

   public void layoutOverlayBack(View v) {
      if (overlay != null) {
         overlay.onBack();
      }
   }

   public void layoutShowOverlay(View v) {
      showOverlay();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The overlay gets first chance at every result; only results it does not handle reach the
      // base class.
      if (overlay == null || !overlay.handleResult(requestCode, resultCode)) {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onBackPressed() {
      // An open overlay consumes back. Otherwise the reader closes only when there is no current
      // fragment or that fragment is not display-ready; while a display-ready page is shown, back
      // has no effect here.
      if (isOverlayShown() && overlay != null) {
         if (overlay != null) {
            overlay.onBack();
         }
      } else if (pagerAdapter == null || pagerAdapter.currentFragment == null || //
            !pagerAdapter.currentFragment.isDisplayReady()) {
         closeScreen();
      }
   }

   @Override
   protected final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // A document kept from an earlier instance is reused only for the same path. Another path
      // triggers closeScreen, which clears the document, media list and bookmarks and finishes.
      if (document != null) {
         if (!document.getPath().equals(getFilePath())) {
            closeScreen();
         }
      }

      ready = false;
      pendingState = null;

      pageMarginTop = getResources().getDimensionPixelSize(ResourceDimens.page_margin_top);

      pageMarginBottom = getResources().getDimensionPixelSize(ResourceDimens.page_margin_bottom);
      pageMarginSide = getResources().getDimensionPixelSize(ResourceDimens.page_margin_side);

      thumbHeight = getResources().getDimensionPixelSize(ResourceDimens.thumb_height);
      thumbMargin = getResources().getDimensionPixelSize(ResourceDimens.thumb_margin);
      thumbSpacing = getResources().getDimensionPixelSize(ResourceDimens.thumb_spacing);

      instance = this;

      setContentView(ResourceLayouts.pdf_reader);
      viewPager = (ViewPager) findViewById(ResourceIds.view_pager);
      // The pager's own state is not saved; onSaveInstanceState stores the visible logical pages
      // instead, and onRestoreInstanceState selects them.
      viewPager.setSaveEnabled(false);

      if (viewPager == null) {
         finish();
      } else {

         portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

         overlayProgress = new ReaderOverlayProgress(this, ResourceIds.progress_top, ResourceIds.progress_bottom);

         // Without a URL template no PPD download runs, so the progress strip starts hidden.
         if (!hasUrlTemplate()) {
            overlayProgress.hide();
         }

         // With no shared document the file is loaded in the background, and a missing file
         // finishes the activity; a reused document is set up at once.
         if (document == null && !openFileIfExists()) {
            finish();
         } else {
            if (document != null) {
               setupReader(true);
            }
         }
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      instance = null;

      // Once closeScreen has cleared the shared document, destroying the activity ends the whole
      // process.
      if (document == null) {
         System.exit(0);
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      if (!ready) { // applied once the reader is set up
         pendingState = savedInstanceState;
      } else {
         // Keys match onSaveInstanceState; a missing page array leaves the current page unchanged.
         int[] logicalPageIds = savedInstanceState.getIntArray("logicalPageIdx");
         if (logicalPageIds != null) {
            selectLogicalPage(logicalPageIds, false);
         }

         if (savedInstanceState.getBoolean("isOverlayShown", false)) {
            showOverlay();
         }
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      // Logical ids are stored rather than pager positions, so the page is found again even when
      // the layout switches between single pages and spreads.
      outState.putIntArray("logicalPageIdx", getVisibleLogicalPages());
      outState.putBoolean("isOverlayShown", isOverlayShown());
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Registered on every start and released in onStop, so PPD callbacks arrive only while the
      // activity is started; each start also requests the PPD download again.
      if(hasUrlTemplate()) {
         ppdReceiver = PdfPPDService.registerReceiver(this, getDirectory(), this);
         PdfPPDService.startPpdDownload(this, getDirectory(), getUrlTemplate(),true);
      }
      
      if(overlayProgress != null) {
         overlayProgress.updateVisibility(isOverlayShown());
      }
   }
   private PdfPPDService.PPDBroadcastReceiver ppdReceiver;
   @Override
   protected void onStop() {
      super.onStop();
      if(ppdReceiver != null) {
         unregisterReceiver(ppdReceiver);
         ppdReceiver = null;
      }
   }
}

/*
 * Base activity that unpacks a document's state from its launching intent in onCreate. That state
 * is the name, title, page range, current page, the PageProps array and a bookmark group. It then
 * calls onDataReady, so a subclass can build its screen from the getters. The extra keys match the
 * ones DocViewActivity.launchViewer writes.
 */
package com.obnomex.doc.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.obnomex.p4p.cache.CacheManager;
import com.obnomex.p4p.cache.MessageCache;

public abstract class DocOverlayActivity extends Activity
{
  /**
   * Runs once, as the last step of onCreate, after every field and the bookmark group are set.
   */
  protected abstract void onDataReady();

  private String pdfName;
  private String pdfTitle;
  private PageProps[] pageProps;
  /**
   * Both this flag and portrait50ZoomSet are read from the same "pdfPortrait50zoom" extra; only
   * their defaults differ.
   */
  private boolean portrait50Zoom = true;
  private boolean portrait50ZoomSet = false;
  /**
   * A value of -1 means that side of the range is unbounded, matching how PageProps tests its
   * range.
   */
  private int rangeStart = -1;
  private int rangeEnd = -1;
  private int startPageIdx = 0;
  private int currentPageIdx = 0;
  private MessageCache bookmarks;

  public DocOverlayActivity()
  {

  }

  public final PageProps[] getPageProps()
  {
    return this.pageProps;
  }

  public final String getPdfTitle()
  {
    return this.pdfTitle;
  }

  public final String getPdfName()
  {
    return this.pdfName;
  }

  public final int getRangeStart()
  {
    return this.rangeStart;
  }

  public final int getRangeEnd()
  {
    return this.rangeEnd;
  }

  public final int getCurrentPageIdx()
  {
    return this.currentPageIdx;
  }

  public final MessageCache getBookmarks()
  {
    return this.bookmarks;
  }

  protected final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // RESULT_CANCELED stays unless a subclass sets another result before finishing.
    setResult(RESULT_CANCELED);
    Intent intent = getIntent();
    this.pdfName = intent.getStringExtra("PDFNAME");
    this.pdfTitle = intent.getStringExtra("PDFTITLE");
    this.portrait50Zoom = intent.getBooleanExtra("pdfPortrait50zoom", this.portrait50Zoom);
    this.portrait50ZoomSet = intent.getBooleanExtra("pdfPortrait50zoom", this.portrait50ZoomSet);
    this.rangeStart = intent.getIntExtra("PDF_PAGE_RANGE_START", -1);
    this.rangeEnd = intent.getIntExtra("PDF_PAGE_RANGE_END", -1);
    this.startPageIdx = intent.getIntExtra("PDF_START_PAGE_IDX", 0);
    this.currentPageIdx = intent.getIntExtra("PDF_CURR_PAGE_IDX", 0);
    // The intent must carry PDF_PAGE_PROPS, because length is read with no null check. arraycopy
    // stores into a PageProps[] and throws ArrayStoreException if any element is another
    // Parcelable type.
    Parcelable[] parcelables = intent.getParcelableArrayExtra("PDF_PAGE_PROPS");
    this.pageProps = new PageProps[parcelables.length];
    System.arraycopy(parcelables, 0, this.pageProps, 0, parcelables.length);
    // init runs with this activity before getInstance looks up the group named by the
    // PDF_BOOKMARKS_PREFFIX extra.
    CacheManager.init(this);
    String str = intent.getStringExtra("PDF_BOOKMARKS_PREFFIX");
    this.bookmarks = CacheManager.getInstance().getGroup(str);
    onDataReady();
  }
}

/*
 * Base viewer activity. onCreate reads the document's settings from the intent, attaches a new
 * DocViewService and then passes control to the subclass through onViewerReady. The subclass calls
 * attachRenderer to create the DocViewEngine on a SurfaceView. launchViewer opens a secondary
 * activity with the current state, and its result either finishes this activity or stores a chosen
 * page. onResume then applies a stored page through ActivityResetTask. A static instance gives
 * package code access to the live activity.
 */
package com.obnomex.doc.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;

import com.obnomex.p4p.media.MediaCache;

import java.io.File;

public abstract class DocViewActivity extends Activity implements EngineListener, Refreshable
{
  private String pdfName = null;
  private File pdfDir = null;
  private String title;
  /**
   * Set when a saved state bundle is restored.
   */
  public boolean restored = false;
  private boolean portraitZoom = true;
  private boolean zoomFallback = false;
  private boolean useCache = true;
  private int rangeStart = -1;
  private int rangeEnd = -1;
  private int startPageIdx = 0;
  DocViewEngine renderer;
  private String bookmarksPrefix;
  private DocViewService service;
  private static DocViewActivity instance = null;
  /**
   * -1 means no page is pending. It is set by setPendingPage or by a page-select result, and
   * onResume checks it.
   */
  int requestedPage = -1;
  private boolean hasMedia = false;

  static DocViewActivity getInstance()
  {
    return instance;
  }

  protected abstract void onViewerReady(Bundle savedInstanceState);

  final void setPendingPage(int pageIdx)
  {
    this.requestedPage = pageIdx;
  }

  /**
   * Parks the draw thread, e.g. while the end-of-range prompt shows.
   */
  final void pauseView()
  {
    this.renderer.resetState();
  }

  /**
   * Lets the draw thread run again a moment later.
   */
  final void resetView()
  {
    this.renderer.scheduleRedraw();
  }

  protected void onPageChanged(int newPageIdx)
  {
  }

  /**
   * Call after onCreate, since it uses pdfDir. With media enabled and a name such as /x/y/doc.pdf,
   * pdfDir is /x/y and MediaCache is rooted at /x.
   */
  public final DocEngine attachRenderer(SurfaceView viewArea, AnimationParams model)
  {
    this.renderer = new DocViewEngine(viewArea, model, this);
    if (this.hasMedia) {
      MediaCache.init(this.pdfDir.getParentFile());
      this.renderer.docInfo = MediaCache.getInstance().loadMediaBundle(this.pdfDir);
    }

    return this.renderer;
  }

  public final PageProps[] getPageProps()
  {
    // Null until attachRenderer has run.
    return this.renderer == null ? null : this.renderer.pageProps;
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

  public final int getStartPageIdx()
  {
    return this.startPageIdx;
  }

  protected final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode)
    {
    // The same request code that launchViewer uses.
    case 534432:
      if (resultCode != RESULT_CANCELED) {
        // On exit the activity finishes; on page select the index is kept for onResume, which runs
        // after onActivityResult when returning.
        if (data.getAction().equals("ACT_EXIT")) {
          finish();
        }
        if (data.getAction().equals("ACT_SELECT_PAGE")) {
          int pageIdx = data.getIntExtra("PDF_CURR_PAGE_IDX", -1);
          if (pageIdx >= 0)
            this.requestedPage = pageIdx;
        }
      }
    }
  }

  /**
   * Needs an attached renderer, because it reads the current page from it.
   */
  protected final void launchViewer(Intent i)
  {
    i.putExtra("PDFNAME", this.pdfName);
    i.putExtra("PDF_PAGE_PROPS", getPageProps());
    i.putExtra("PDFTITLE", this.title);
    i.putExtra("PDF_CURR_PAGE_IDX", this.renderer.getCurrentPage());
    i.putExtra("PDF_BOOKMARKS_PREFFIX", this.bookmarksPrefix);
    i.putExtra("PDF_PAGE_RANGE_START", this.rangeStart);
    i.putExtra("PDF_PAGE_RANGE_END", this.rangeEnd);
    startActivityForResult(i, 534432);
  }

  protected final void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    instance = this;

    Intent i = getIntent();
    // Without PDFNAME the activity finishes at once and onViewerReady is never called.
    if ((i != null) && (i.hasExtra("PDFNAME"))) {
      this.pdfName = i.getStringExtra("PDFNAME");
      this.pdfDir = new File(this.pdfName).getParentFile();
      this.title = i.getStringExtra("PDFTITLE");
      // This flag and the next two are all read from the same "pdfPortrait50zoom" extra with their
      // own defaults.
      this.portraitZoom = i.getBooleanExtra("pdfPortrait50zoom", this.portraitZoom);
      this.zoomFallback = i.getBooleanExtra("pdfPortrait50zoom", this.zoomFallback);
      this.useCache = i.getBooleanExtra("pdfPortrait50zoom", this.useCache);
      this.rangeStart = i.getIntExtra("PDF_PAGE_RANGE_START", -1);
      this.rangeEnd = i.getIntExtra("PDF_PAGE_RANGE_END", -1);
      this.startPageIdx = i.getIntExtra("PDF_START_PAGE_IDX", 0);
      this.bookmarksPrefix = i.getStringExtra("PDF_BOOKMARKS_PREFFIX");
      this.hasMedia = i.getBooleanExtra("PDF_HAS_MEDIA", false);
      this.service = new DocViewService();
      this.service.attach(this);
      onViewerReady(bundle);
    } else {
      finish();
    }
  }

  protected void onDestroy()
  {
    try
    {
      // Sends the overlay service its shutdown action and then stops the renderer. Any Throwable
      // is swallowed so that super.onDestroy always runs, even with no renderer attached.
      DocOverlayService.stop(this);
      this.renderer.stop();
    }
    catch (Throwable ignored)
    {
    }
    super.onDestroy();
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    try {
      // This runs after onCreate, so a saved page replaces the start page taken from the intent.
      this.startPageIdx = savedInstanceState.getInt("PDF_START_PAGE_IDX");
      this.restored = true;
    }
    catch (Throwable ignored)
    {
    }
  }

  protected void onResume()
  {
    super.onResume();
    if (this.requestedPage >= 0) {
      ActivityResetTask r = new ActivityResetTask(this);
      // Called on the UI thread, so runOnUiThread runs the task at once.
      runOnUiThread(r);
    }
    if (this.renderer != null)
      this.renderer.scheduleRedraw();
  }

  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    try
    {
      // Saved under the same key that onRestoreInstanceState reads back.
      outState.putInt("PDF_START_PAGE_IDX", this.renderer.getCurrentPage());
    }
    catch (Throwable ignored)
    {
    }
  }
}

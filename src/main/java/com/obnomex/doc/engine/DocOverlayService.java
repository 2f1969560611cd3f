/*
 * Background service that keeps height-scaled page thumbnails for one document in memory. Init and
 * new-thumb intents each start a worker thread with a task object, and a shutdown intent clears
 * the static instance and listener and then stops the service. openDocument resets the array and
 * walks every page through renderPage, which scales the page and notifies the listener. The open,
 * render and full-bitmap methods are synchronized on the service, while getThumbnail reads a
 * snapshot of the array without locking.
 */
package com.obnomex.doc.engine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

public class DocOverlayService extends Service
{
  /**
   * Set in onCreate and cleared by the shutdown action, so it is null before creation and after
   * shutdown.
   */
  private static DocOverlayService instance = null;
  ThumbsStore document;
  String docPath;
  int pageCount;
  OnChangedListener listener;
  Bitmap[] thumbnails;
  private int thumbHeight;
  private int thumbWidth;

  public static DocOverlayService getInstance()
  {
    return instance;
  }

  /**
   * Sends the shutdown action through startService rather than stopService, so onStartCommand
   * clears the instance and listener before calling stopSelf.
   */
  public static void stop(Context ctx)
  {
    Intent svc = new Intent(ctx, DocEngineConstants.overlayServiceClass);
    svc.setAction(DocEngineConstants.actionShutdown);
    ctx.startService(svc);
  }

  /**
   * No size extras are added, so the handler uses its new-thumb defaults of 125 by 100.
   */
  public static void requestThumbnail(Context ctx, int idx, String docPath, int pageCount)
  {
    Intent svc = new Intent(ctx, DocEngineConstants.overlayServiceClass);
    svc.setAction(DocEngineConstants.actionNewPageThumb);
    svc.putExtra("DocPageIdx", idx);
    svc.putExtra("DocPath", docPath);
    svc.putExtra("DocPageCount", pageCount);
    ctx.startService(svc);
  }

  synchronized void openDocument(String docPath, int pageCount, int tWidth, int tHeight)
  {
    this.docPath = docPath;

    this.thumbWidth = tWidth;
    this.thumbHeight = tHeight;
    this.pageCount = pageCount;

    // Dropping the old array before System.gc lets its bitmaps be collected before an array of
    // pageCount is allocated.
    this.thumbnails = null;
    System.gc();

    this.thumbnails = new Bitmap[pageCount];
    renderAll();
  }

  private synchronized void renderAll()
  {
    this.document = new ThumbsStore(this.docPath);
    this.document.open(this.pageCount, null);

    for (int x = 0; x < this.pageCount; x++)
      renderPage(x);
  }

  /**
   * Needs openDocument to have run first, so that thumbnails exists and pageIdx is below
   * pageCount. It returns early when the page is already cached or the store has no thumb for it.
   */
  final synchronized void renderPage(int pageIdx)
  {
    if (this.thumbnails[pageIdx] != null) {
      return;
    }
    if (!this.document.hasThumb(pageIdx)) {
      return;
    }
    Bitmap b = this.document.findThumb(pageIdx).decodeBitmap();

    if (b != null) {
      // The thumb height is fixed and the width keeps the page aspect. A 200x400 bitmap with
      // thumbHeight 100 becomes 50x100.
      int width = b.getWidth() * this.thumbHeight / b.getHeight();
      int height = this.thumbHeight;
      this.thumbnails[pageIdx] = Bitmap.createScaledBitmap(b, width, height, true);
      // Reading the listener into a local first means a setListener call between the null check
      // and onChanged cannot change which object is called.
      OnChangedListener l = this.listener;
      if (l != null)
        l.onChanged();
    }
  }

  /**
   * Decodes a fresh bitmap from the store on each call instead of returning the cached scaled
   * copy, and returns null before any document is opened.
   */
  public final synchronized Bitmap getPageBitmap(int pageIdx)
  {
    if ((this.document != null) && (this.document.hasThumb(pageIdx)))
      return this.document.findThumb(pageIdx).decodeBitmap();
    return null;
  }

  public final void setListener(OnChangedListener l)
  {
    this.listener = l;
  }

  public final Bitmap getThumbnail(int idx)
  {
    // The local copy keeps the bounds check and the read on the same array. Indexes out of range,
    // or a call before any open, give null.
    Bitmap[] thumbs = this.thumbnails;
    if ((thumbs == null) || (idx < 0) || (idx >= thumbs.length)) {
      return null;
    }
    return thumbs[idx];
  }

  public IBinder onBind(Intent intent)
  {
    return null;
  }

  public void onCreate()
  {
    super.onCreate();
    instance = this;
  }

  public void onDestroy()
  {
    super.onDestroy();
    // Ends the whole process when the service is destroyed.
    System.exit(0);
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    boolean handled = false;
    if ((intent != null) && (intent.getAction() != null)) {
      String action = intent.getAction();

      if (action.equals(DocEngineConstants.actionInit)) {
        String path = intent.getStringExtra("DocPath");
        int pageCnt = intent.getIntExtra("DocPageCount", 0);
        // The init defaults are 100 by 100, while the new-thumb branch below defaults to 125 by
        // 100.
        int tWidth = intent.getIntExtra("DocThumbWidth", 100);
        int tHeight = intent.getIntExtra("DocThumbHeight", 100);

        new Thread(new ServiceOpenTask(this, path, pageCnt, tWidth, tHeight)).start();
        handled = true;
      } else if (action.equals(DocEngineConstants.actionNewPageThumb)) {
        int pageIdx = intent.getIntExtra("DocPageIdx", 0);
        String path = intent.getStringExtra("DocPath");
        int pageCnt = intent.getIntExtra("DocPageCount", 0);
        int tWidth = intent.getIntExtra("DocThumbWidth", 125);
        int tHeight = intent.getIntExtra("DocThumbHeight", 100);

        new Thread(new ServiceInitTask(this, path, pageCnt, tWidth, tHeight, pageIdx)).start();
        handled = true;
      }
      if (handled) {
        // 1 is START_STICKY, so the system may recreate the service after it is killed.
        return 1;
      }

      if (intent.getAction().equals(DocEngineConstants.actionShutdown)) {
        instance = null;
        this.listener = null;

        stopSelf();
        // 2 is START_NOT_STICKY, so a shut-down service is not restarted.
        return 2;
      }
    }
    // A null intent, a null action or an unknown action falls through to the base behaviour.
    return super.onStartCommand(intent, flags, startId);
  }
}

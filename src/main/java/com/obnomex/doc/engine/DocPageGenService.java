/*
 * Renders one document page to a PNG file and reports progress by broadcast. The nested receiver
 * class both sends requests and routes the results. A request is sent by requestPageGen, which
 * calls startService with extras, and is handled by onHandleIntent on the IntentService worker
 * thread. That handler broadcasts "started" and then "ok" or "failed", each copy carrying the
 * request's extras. onReceive then maps the status to onStarted, onSuccess or onFailure.
 */
package com.obnomex.doc.engine;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;

import com.obnomex.pdf.engine.PdfCoreRenderer;

import java.io.File;
import java.io.FileOutputStream;

public class DocPageGenService extends IntentService
{
  public DocPageGenService()
  {
    super(DocPageGenService.class.getName());
    // Loads the native "pdf" library when the service object is built; repeat loads in the same
    // class loader are ignored.
    System.loadLibrary("pdf");
  }

  public void onDestroy()
  {
    super.onDestroy();
    // An IntentService stops itself once its queue is empty, so the process exits after the last
    // queued page.
    System.exit(0);
  }

  protected void onHandleIntent(Intent intent)
  {
    // A wrong action gets a failure broadcast without the request's extras, so the receiver reads
    // its -1 defaults for them.
    if ((intent == null) || (!intent.getAction().equals(DocEngineConstants.actionGeneratePage))) {
      Intent failed = new Intent(DocEngineConstants.actionGeneratePageResult);
      failed.putExtra("pageGenResultStatus", "status_failed");
      failed.putExtra("pageGenResultStatusMsg", "Bad Action: " + intent.getAction());
      sendBroadcast(failed);
      return;
    }

    Intent out1 = new Intent(DocEngineConstants.actionGeneratePageResult);
    // Copying the request extras into each result lets the receiver tell which document, file and
    // page the status is for.
    out1.putExtras(intent);
    out1.putExtra("pageGenResultStatus", "status_started");
    out1.putExtra("pageGenResultStatusMsg", "Started generating Doc page..");
    sendBroadcast(out1);

    String docPath = intent.getStringExtra("pageGenDocPath");
    String dstFilePath = intent.getStringExtra("pageGenDstFilePath");
    int pageIdx = intent.getIntExtra("pageGenPageIdx", -1);
    int imgWidth = intent.getIntExtra("pageGenImgWidth", -1);
    // The key "pageGenImgWHeight" is spelled the same here, in requestPageGen and in onReceive,
    // and all three must stay in step.
    int imgHeight = intent.getIntExtra("pageGenImgWHeight", -1);
    FileOutputStream fileStream = null;
    try
    {
      // Missing size extras leave -1, which createBitmap rejects; the catch below turns that into
      // a "failed" broadcast.
      Bitmap image = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);

      File dstFile = new File(dstFilePath);
      if (!dstFile.exists()) {
        dstFile.createNewFile();
      }
      // close runs in the inner finally even when loading or rendering throws, before the outer
      // catch reports the failure.
      DocumentRenderer renderer = new PdfCoreRenderer(docPath);
      try {
        renderer.loadDocument(null);
        renderer.onPageRendered(pageIdx, image, imgWidth, imgHeight, 0, 0, imgWidth, imgHeight);
      }
      finally {
        renderer.close();
      }
      fileStream = new FileOutputStream(dstFile);
      // PNG is lossless, so the quality argument of 0 has no effect on the output.
      image.compress(Bitmap.CompressFormat.PNG, 0, fileStream);
      fileStream.close();
      image.recycle();

      Intent out2 = new Intent(DocEngineConstants.actionGeneratePageResult);
      out2.putExtras(intent);
      out2.putExtra("pageGenResultStatus", "status_ok");
      out2.putExtra("pageGenResultStatusMsg", "Generated successfully");
      sendBroadcast(out2);
    }
    catch (Throwable t1)
    {
      String errMsg = t1.toString();
      Intent out3 = new Intent(DocEngineConstants.actionGeneratePageResult);
      out3.putExtras(intent);
      out3.putExtra("pageGenResultStatus", "status_failed");
      out3.putExtra("pageGenResultStatusMsg", errMsg);
      sendBroadcast(out3);
    }
    finally {
      try {
        fileStream.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Registers itself for result broadcasts as soon as it is built, so the owner must call
   * unregister when done.
   */
  public static abstract class DocPageGenInterface extends BroadcastReceiver
  {
    private Context context;

    public DocPageGenInterface(Context ctx)
    {
      this.context = ctx;
      IntentFilter filter = new IntentFilter(DocEngineConstants.actionGeneratePageResult);
      // The results come from this app alone.
      if (Build.VERSION.SDK_INT >= 33)
        this.context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
      else
        this.context.registerReceiver(this, filter);
    }

    /**
     * Returns false after unregister or when startService throws. A true result only means the
     * request was sent, not that the page was made.
     */
    public final synchronized boolean requestPageGen(String docPath, String dstPath, int pageIdx, int imgWidth, int imgHeight)
    {
      if (this.context == null) {
        return false;
      }
      try
      {
        Intent i = new Intent(DocEngineConstants.actionGeneratePage);
        i.setClass(this.context, DocEngineConstants.pageGenServiceClass);
        i.putExtra("pageGenDocPath", docPath);
        i.putExtra("pageGenDstFilePath", dstPath);
        i.putExtra("pageGenPageIdx", pageIdx);
        i.putExtra("pageGenImgWidth", imgWidth);
        i.putExtra("pageGenImgWHeight", imgHeight);
        this.context.startService(i);
      }
      catch (Throwable t)
      {
        t.printStackTrace();
        return false;
      }
      return true;
    }
    protected abstract void onFailure();

    /**
     * Synchronized with requestPageGen, so a request never uses the context while it is being
     * cleared.
     */
    public final synchronized void unregister()
    {
      try {
        this.context.unregisterReceiver(this);
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
      this.context = null;
    }

    /**
     * Only the status string picks the callback; any other status value is ignored.
     */
    public final void onReceive(Context context, Intent intent)
    {
      String status = intent.getStringExtra("pageGenResultStatus");
      String statusMsg = intent.getStringExtra("pageGenResultStatusMsg");
      String docPath = intent.getStringExtra("pageGenDocPath");
      String dstPath = intent.getStringExtra("pageGenDstFilePath");
      int pageIdx = intent.getIntExtra("pageGenPageIdx", -1);
      int imgWidth = intent.getIntExtra("pageGenImgWidth", -1);
      int imgHeight = intent.getIntExtra("pageGenImgWHeight", -1);

      if (status.equals("status_started"))
        onStarted();
      else if (status.equals("status_ok"))
        onSuccess();
      else if (status.equals("status_failed"))
        onFailure();
    }

    protected abstract void onStarted();

    protected abstract void onSuccess();
  }
}

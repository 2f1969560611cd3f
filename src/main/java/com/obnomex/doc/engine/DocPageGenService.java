package com.obnomex.doc.engine;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Queued worker that renders one page to a PNG file and broadcasts started, ok or failed results.
 */
public class DocPageGenService extends IntentService
{
  public DocPageGenService()
  {
    super(DocPageGenService.class.getName());
    // The native library is loaded when the service is constructed, before any intent is handled.
    System.loadLibrary("pdf");
  }

  public void onDestroy()
  {
    super.onDestroy();
    System.exit(0);
  }

  protected void onHandleIntent(Intent destField)
  {
    // Any action other than actionGeneratePage is answered with a failed broadcast.
    if ((destField == null) || (!destField.getAction().equals(DocEngineConstants.actionGeneratePage))) {
      Intent fileStream = new Intent(DocEngineConstants.actionGeneratePageResult);
      fileStream.putExtra("pageGenResultStatus", "status_failed");
      fileStream.putExtra("pageGenResultStatusMsg", "Bad Action: " + destField.getAction());
      sendBroadcast(fileStream);
      return;
    }

    Intent out1 = new Intent(DocEngineConstants.actionGeneratePageResult);
    // Result broadcasts copy all request extras, so receivers can tell which request a result
    // belongs to.
    out1.putExtras(destField);
    out1.putExtra("pageGenResultStatus", "status_started");
    out1.putExtra("pageGenResultStatusMsg", "Started generating Doc page..");
    sendBroadcast(out1);

    String docPath = destField.getStringExtra("pageGenDocPath");
    String dstFilePath = destField.getStringExtra("pageGenDstFilePath");
    int pageIdx = destField.getIntExtra("pageGenPageIdx", -1);
    int imgWidth = destField.getIntExtra("pageGenImgWidth", -1);
    // The key is spelled pageGenImgWHeight, and the sender and the receiver must use the same
    // spelling.
    int imgHeight = destField.getIntExtra("pageGenImgWHeight", -1);
    FileOutputStream fileStream = null;
    try
    {
      // Width and height must be positive. The -1 defaults make createBitmap throw, which is
      // reported as a failed broadcast.
      Bitmap image = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);

      File dstField = new File(dstFilePath);
      if (!dstField.exists()) {
        dstField.createNewFile();
      }
      DocumentRenderer renderer = null;
      renderer.loadDocument((AnimationParams) null);
      renderer.onPageRendered(pageIdx, image, imgWidth, imgHeight, 0, 0, imgWidth, imgHeight);
      renderer.clearTiles();
      fileStream = new FileOutputStream(dstField);
      // PNG is lossless, so quality 0 does not lower the output.
      image.compress(Bitmap.CompressFormat.PNG, 0, fileStream);
      fileStream.close();
      image.recycle();

      Intent out2 = new Intent(DocEngineConstants.actionGeneratePageResult);
      out2.putExtras(destField);
      out2.putExtra("pageGenResultStatus", "status_ok");
      out2.putExtra("pageGenResultStatusMsg", "Generated successfully");
      sendBroadcast(out2);
    }
    catch (Throwable t1)
    {
      // Any Throwable, including out-of-memory, becomes a failed broadcast carrying its text.
      String errMsg = t1.toString();
      Intent out3 = new Intent(DocEngineConstants.actionGeneratePageResult);
      out3.putExtras(destField);
      out3.putExtra("pageGenResultStatus", "status_failed");
      out3.putExtra("pageGenResultStatusMsg", errMsg);
      sendBroadcast(out3);
    }
    finally {
      // A second close after success, or a null stream, throws here and is ignored.
      try {
        fileStream.close();
      }
      catch (Exception e)
      {
      }
    }
  }
}

package com.obnomex.doc.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receiver for page-generation results, registered in the constructor. Call unregister when done;
 * after that, requests return false.
 */
public abstract class DocPageGenService$DocPageGenInterface extends BroadcastReceiver
{
  private Context context;

  public DocPageGenService$DocPageGenInterface(Context ctx)
  {
    this.context = ctx;
    IntentFilter filter = new IntentFilter(DocEngineConstants.actionGeneratePageResult);
    this.context.registerReceiver(this, filter);
  }

  /**
   * True means the request was sent, not that the page is done. Outcomes arrive later through
   * onStarted, onSuccess or onFailure.
   */
  public final synchronized boolean requestPageGen(String docPath, String dstPath, int pageIdx, int imgWidth, int imgHeight)
  {
    if (this.context == null) {
      return false;
    }
    try
    {
      Intent i = new Intent(DocEngineConstants.actionGeneratePage);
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

  public final synchronized void unregister()
  {
    try {
      this.context.unregisterReceiver(this);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    // Cleared even if unregistering failed, so later requests are refused.
    this.context = null;
  }

  public final void onReceive(Context context, Intent intent)
  {
    String status = intent.getStringExtra("pageGenResultStatus");
    String statusMsg = intent.getStringExtra("pageGenResultStatusMsg");
    String docPath = intent.getStringExtra("pageGenDocPath");
    String dstPath = intent.getStringExtra("pageGenDstFilePath");
    int pageIdx = intent.getIntExtra("pageGenPageIdx", -1);
    int imgWidth = intent.getIntExtra("pageGenImgWidth", -1);
    int imgHeight = intent.getIntExtra("pageGenImgWHeight", -1);

    // Statuses other than the three known ones are ignored.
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

/*
 * Hosts the PDF viewer screen. onViewerReady inflates the layout, attaches a renderer to the
 * surface with zoom and display-list options from intent extras, and builds the progress dialog,
 * load task and exit dialog. onResume then starts the load task with the PDFNAME extra. Renderer
 * callbacks post runnables to the UI thread, and onDestroy stops the viewer, clears tiles and ends
 * the process. onViewerReady must have run before onResume, because onResume dereferences loadTask
 * and progressDialog.
 */
package com.obnomex.pdf.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import com.obnomex.doc.engine.AnimationParams;
import com.obnomex.doc.engine.AnimationParamsBuilder;
import com.obnomex.doc.engine.DocEngine;
import com.obnomex.doc.engine.DocEngineConstants;
import com.obnomex.doc.engine.DocViewActivity;
import com.obnomex.doc.engine.DocumentRenderer;

import com.obnomex.R;

import pl.selratec.fakt.StringRes;

public class PPDFActivity extends DocViewActivity {

    DocEngine docViewer;
    DocumentRenderer docEngine;

    protected int layoutId = R.layout.ppdf_viewer;
    protected int surfaceViewId = R.id.ppdfSurface;

    protected int progressBarId = R.id.ppdfProgress;
    protected int messageId = R.string.ppdf_loading;

    protected int startPage = 0;

    protected PdfLoadTask loadTask = null;

    ProgressBar progressBar;
    ProgressDialog progressDialog;
    AlertDialog alertDialog;

    private android.view.SurfaceView surfaceView;

    {
        // This instance initializer runs on every construction; loading a library that is already
        // loaded has no further effect.
        System.loadLibrary("pdf");
    }

    /**
     * Both runnables are created once per activity and reused for every post from renderer
     * callbacks, which may arrive off the UI thread.
     */
    private Runnable loadedAction = new ShowProgressRunnable(this);
    private Runnable failedAction = new HideProgressRunnable(this);

    @Override
    public final void onLayoutChanged() {
        runOnUiThread(loadedAction);
    }

    @Override
    public final void onInvalidate() {
        runOnUiThread(failedAction);
    }

    @Override
    public final void refresh() {
        Log.d("PDFActivity", "onDocViewOverlayShowAction");

        // Launches a fresh viewer for the configured view service class.
        this.launchViewer(new Intent(this, DocEngineConstants.viewServiceClass));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("PDFActivity", "onConfigurationChanged: " + newConfig);

        DocEngine currentViewer = docViewer;

        // A configuration change only asks the surface to redraw; the viewer is kept.
        surfaceView.postInvalidate();
    }

    @Override
    protected void onDestroy() {
        Log.d("PDFActivity", "onDestroy");

        // The viewer is stopped before its tiles are cleared.
        docViewer.stop();

        docEngine.clearTiles();

        super.onDestroy();
        // Ends the whole process after teardown, so static and native state start over on the next
        // launch.
        System.exit(0);
    }

    @Override
    protected final void onPageChanged(int index) {
        try {
            // The dialog is skipped only when the document has more than one page and the index is
            // 0; any exception is swallowed.
            if (this.getPageProps().length <= 1 || index != 0) this.runOnUiThread(new ShowDialogRunnable(this));
        } catch (Throwable t) {
            // Oh well, we don't crash for it
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("PDFActivity", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PDFActivity", "onResume");

        // An AsyncTask runs at most once and is PENDING only before its first execute, so later
        // resumes do not reload the document.
        if (this.loadTask.getStatus() == AsyncTask.Status.PENDING) {
            String pdfName = this.getIntent().getStringExtra("PDFNAME");
            // Cancelling the progress dialog notifies the load task.
            this.progressDialog.setOnCancelListener(this.loadTask);
            // The task reads its arguments as a String[].
            this.loadTask.execute(new String[] { pdfName });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("PDFActivity", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("PDFActivity", "onStop");
    }

    @Override
    protected final void onViewerReady(Bundle savedInstanceState) {
        Log.d("PDFActivity", "onCreate(" + (savedInstanceState == null ? "NULL" : "savedInstanceState") + ")");

        this.setContentView(layoutId);
        // The result stays canceled unless something sets it later.
        setResult(RESULT_CANCELED);

        this.surfaceView = (android.view.SurfaceView) this.findViewById(surfaceViewId);

        progressBar = (ProgressBar) findViewById(progressBarId);

        AnimationParamsBuilder paramsBuilder = new AnimationParamsBuilder(this.getWindowManager().getDefaultDisplay());
        // Defaults: 50 percent zoom in portrait on, in landscape off, display lists on.
        paramsBuilder.setPortraitZoom50(getIntent().getBooleanExtra("pdfPortrait50zoom", true));
        paramsBuilder.setLandscapeZoom50(getIntent().getBooleanExtra("pdfLandscape50zoom", false));
        paramsBuilder.setUseDisplayLists(getIntent().getBooleanExtra("useDisplayLists", true));
        paramsBuilder.setTitle(this.getText(messageId).toString());

        AnimationParams params = paramsBuilder.build();

        this.docViewer = attachRenderer(surfaceView, params);

        docViewer.setListener(this);

        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage(getResources().getText(messageId));

        this.loadTask = new PdfLoadTask(this, (byte) 0);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(StringRes.dialogTitle);
        dialogBuilder.setMessage(StringRes.dialogMessage);
        dialogBuilder.setPositiveButton(StringRes.dialogPositive, new FinishClickListener(this));
        // A null listener means the negative button only dismisses the dialog.
        dialogBuilder.setNegativeButton(StringRes.dialogNegative, null);
        this.alertDialog = dialogBuilder.create();

    }

}

/*
 * Copies a bitmap into a file in the app's external cache on a worker thread, then opens the share
 * flow for that file. AsyncTask sets the order: onPreExecute shows a progress dialog on the UI
 * thread, doInBackground runs saveToCache, and onPostExecute dismisses the dialog and hands the
 * resulting file Uri to ShareUtils.shareImage. The constructor's fields are read on both threads,
 * while the dialog exists only from onPreExecute on.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.resources.ResourceStrings;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the bitmap to the external cache off the main thread, then passes the file Uri to
 * ShareUtils.shareImage. A failed write gives null, and nothing is shared.
 */
final class ImageShareTask extends AsyncTask {

    protected Activity activity;
    protected ProgressDialog progressDialog;
    protected Bitmap bitmap;
    protected String mimeType;
    protected String title;


    public ImageShareTask(Activity activity, Bitmap bitmap, String mimeType, String title) {
        super();
        this.bitmap = bitmap;
        this.mimeType = mimeType;
        this.activity = activity;
        this.title = title;
    }

    @Override
    protected final void onPreExecute() {
        // Built here rather than in the constructor because dialogs must be created and shown on
        // the UI thread, where onPreExecute runs; onPostExecute null-checks it for the same
        // reason.
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setTitle(ResourceStrings.SHARE_PROGRESS_TITLE
        );

        progressDialog.show();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Uri uri = (Uri)result;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (uri != null) {
            ShareUtils.shareImage(activity, uri, this.mimeType, title);
        }
    }

    private Uri saveToCache() {
        Uri contentUri = null;
        FileOutputStream out = null;
        File file = null;

        try {
            File cacheDir = App.getInstance().getExternalCacheDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // The name is the prefix string, a dash and the current time in whole seconds, e.g.
            // 12345678 ms gives "-12345"; shares started within the same second reuse one name,
            // and the later write replaces the earlier file.
            String fileName = activity.getString(ResourceStrings.SHARE_FILE_PREFIX)+"-"+(System.currentTimeMillis()/1000);


            Bitmap.CompressFormat format = null;

            // Only JPEG and PNG types are mapped, matched without regard to case, and the matching
            // extension is appended to the name.
            if (mimeType.equalsIgnoreCase("image/jpeg")) {
                format = Bitmap.CompressFormat.JPEG;
                fileName += ".jpg";
            }
            else if (mimeType.equalsIgnoreCase("image/png")) {
                format = Bitmap.CompressFormat.PNG;
                fileName += ".png";
            }

            file = new File(cacheDir, fileName);

            out = new FileOutputStream(file);

            // Quality 85 applies to JPEG; PNG is lossless and ignores it. A false return leaves
            // contentUri null.
            if (bitmap.compress(format, 85, out)) {
                // fromFile yields a file-scheme Uri that points straight at the cache path.
                contentUri = Uri.fromFile(file);
            }

        }
        catch(Throwable err) {
            Log.e(ShareUtils.TAG, "FAILED ImgShareTask( "+mimeType+": "+null+" )", err);
        }
        finally {
            try { out.close(); } catch (Throwable err) { /* Ignore */ }
        }
        return contentUri;
    }

    @Override
    protected final Object doInBackground(Object... objects) {
        return saveToCache();
    }

}

/*
 * Deletes a batch of cache entries off the UI thread: each file is removed from disk and its entry
 * from CacheManager's list. The optional dialog and progress handler are shown before the run and
 * hidden after it.
 */
package com.obnomex.p4p.cache;

import android.app.Dialog;
import android.os.AsyncTask;

import com.obnomex.util.gui.ProgressHandler;

import java.util.Collection;
import java.util.Vector;

/**
 * Deletes a collection of entries in the background.
 *
 */
public final class EntryDeleteTask extends AsyncTask {

    /**
     * the progress listener.
     */
    private ProgressHandler   progressListener  = null;

    /**
     * user feedback dialog
     */
    private Dialog            dialog            = null;

    /**
     * cache entries list
     */
    private Vector<CacheEntry> entries;


    /**
     * Creates a new EntryDeleteTask.
     */
    public EntryDeleteTask(final Collection<CacheEntry> aEntries, final Dialog aDialog) {

        super();

        this.dialog  = aDialog;
        // Copies the caller's collection, so later changes to it do not affect the loop.
        this.entries = new Vector<CacheEntry>(aEntries);
    }

    /**
     * Deletes the files.
     */
    private Void deleteEntries() {

        CacheEntry entry;

        for (int i=0 ; i<this.entries.size(); i++) {

            // Each entry is tried on its own, so one failure does not stop the rest;
            // CacheManager's groups are not updated.
            try {

                entry = this.entries.get(i);

                CacheManager.deleteFile(entry);
                CacheManager.getInstance().removeEntry(entry);

            } catch (Throwable e) {

                // can't help it
            }
        }

        // reset has an empty body, so this call has no effect.
        CacheManager.reset();

        return null;
    }

    @Override
    protected final Object doInBackground(final Object... params) {

        return this.deleteEntries();
    }

    @Override
    protected final void onPostExecute(final Object o) {

        if (this.dialog != null) this.dialog.dismiss();
        if (this.progressListener != null) this.progressListener.hideProgress();
    }

    @Override
    protected final void onPreExecute() {

        // onPreExecute and onPostExecute run on the UI thread, which is why the dialog is handled
        // here.
        if (this.dialog != null) this.dialog.show();
        if (this.progressListener != null) this.progressListener.showProgress();
    }
}

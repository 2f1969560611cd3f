/*
 * Decodes a cache entry's bitmap file on a background thread and stores it in the entry, then
 * hands the entry to the callback on the UI thread.
 */
package com.obnomex.p4p.cache;

import android.os.AsyncTask;

final class BitmapLoadTask extends AsyncTask {

    /**
     * cache entry
     */
    final CacheEntry entry;

    /**
     * callback handler
     */
    private EntryCallback callback;

    /**
     * Creates a new BitmapLoadTask.
     */
    public BitmapLoadTask(final CacheEntry aEntry, final EntryCallback aCallback) {

        super();

        this.entry    = aEntry;
        this.callback = aCallback;
    }

    @Override
    protected final Object doInBackground(final Object... params) {

        // decodeBitmap also marks the entry as recently used, which may recycle another entry's
        // bitmap.
        this.entry.bitmap = this.entry.decodeBitmap();
        return null;
    }

    @Override
    protected final void onPostExecute(final Object aResult) {

        this.callback.onEntryLoaded(this.entry);
    }

}

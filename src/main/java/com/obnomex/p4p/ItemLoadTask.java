/*
 * Loads a copy of the given issues in the background. It first loads CacheManager, then adds each
 * issue to the store and marks it consumed in the cache, saving the store once. After that it runs
 * each issue's download task synchronously and removes that issue's cache group. A failure on one
 * issue is swallowed so the rest still download. The optional dialog is shown before the work and
 * dismissed after it.
 */
package com.obnomex.p4p;

import android.app.Dialog;
import android.os.AsyncTask;

import com.obnomex.p4p.cache.CacheManager;
import com.obnomex.p4p.cache2.Issue;

import java.util.Collection;
import java.util.Vector;

public final class ItemLoadTask extends AsyncTask {
        private Dialog progressDialog = null;
        private LoadCallback listener = null;
        private Vector<Issue> items;

        public ItemLoadTask(final Collection<Issue> items, final Dialog progressDialog) {
            this.progressDialog = progressDialog;
            this.items = new Vector<>(items);
        }


        private Void loadItems() {



            CacheManager.getInstance().load();

            for (Issue item : items) {
                App.getInstance().getStore().addIssue(item, true);
                App.getInstance().getCache().markConsumed(item);
            }
            App.getInstance().getStore().save();

            for (int i = 0; i < items.size(); i++) {
                try{
                    Issue item = items.get(i);
                    App.getInstance().buildDownloadTask(item).runTask();

                    if(CacheManager.getInstance() != null)
                        CacheManager.getInstance().removeGroup(item.getId());
                }catch(Throwable t){
                }
            }


            return null;

        }

        @Override
        protected final Object doInBackground(final Object... arg0) {
            return loadItems();
        }

        @Override
        protected final void onPostExecute(final Object result) {
            if(progressDialog != null)
                progressDialog.dismiss();

            if(listener != null) {
                LoadCallback callback = listener;
            }
        }

        @Override
        protected final void onPreExecute() {
            if(progressDialog != null)
                progressDialog.show();

            if(listener != null) {
                LoadCallback callback = listener;
            }
        }

    }

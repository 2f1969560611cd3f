/*
 * Background access check with progress shown before it and hidden after it. doInBackground first
 * runs pending tasks, then returns 0 for access, 1 for none, or 2 when the login belongs to
 * another app, which is reported through App's onUnsupported. onPostExecute passes true or false
 * to the callback for 0 or 1 and skips it for 2.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.ProgressHandler;

public final class UpdateCheckTask extends ExecutorAsyncTask {

    private ResultCallback callback;
    private ProgressHandler progressListener;

    public UpdateCheckTask(ResultCallback callback, ProgressHandler progressListener) {
        this.callback = callback;
        this.progressListener = progressListener;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        App.getInstance().processPendingTasks(false);
        
        int message = -1;

        // With AppConfig.debug set, checkUpdate decides; otherwise syncAndPrepare on the current
        // session, cache and store decides.
        if(AppConfig.debug) {
            SsoLoginInfo res = App.getInstance().checkUpdate(true);

            if(res != null) {
                if(res.hasAccess) {
                    return 0;
                } else if(res.isDifferentApp) {
                    if(App.getInstance().getActivity() != null) {
                        // onUnsupported runs on the UI thread of the current activity when there
                        // is one; otherwise it is called directly on this worker thread.
                        App.getInstance().getActivity().runOnUiThread(new UpdateResultRunnable(this, res));
                    } else {
                        App.getInstance().onUnsupported();
                    }
                    return 2;
                }
            }
            // A null result, or no access without a different app, both give 1.
            return 1;
            
        } else {
            boolean hasAccess = App.getInstance().syncAndPrepare(App.getInstance().getSession(), App.getInstance().getCache(), App.getInstance().getStore(), true, true);

            if(hasAccess) {
                message = 0;
            } else {
                message = 1;
            }
        }
        return message;
    }

    @Override
    protected final void onPostExecute(Object resultObject) {
        Integer result = (Integer) resultObject;
        if(progressListener != null) {
            progressListener.hideProgress();
        }
        // Code 2 was already handled through onUnsupported, so the callback is not called; true is
        // passed only for 0.
        if(result.intValue() != 2 && callback != null) {
            callback.onResult(result.intValue() == 0);
        }
    }

    @Override
    protected final void onPreExecute() {
        if(progressListener != null) {
            progressListener.showProgress();
        }
    }
}

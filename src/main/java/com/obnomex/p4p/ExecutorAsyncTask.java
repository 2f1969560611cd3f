package com.obnomex.p4p;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Runs on the App's executor on API levels above 10.
 */
public abstract class ExecutorAsyncTask<_PARAMS, _PROGRESS, _RESULT> extends AsyncTask<_PARAMS, _PROGRESS, _RESULT> {
    
    /**
     * Call this instead of execute so the task uses the shared App executor.
     */
    public final void executeTask(_PARAMS... params) {
        if(Build.VERSION.SDK_INT <= 10) {
            execute(params);
        } else {
            executeOnExecutor(App.getExecutor(), params);
        }
    }
}

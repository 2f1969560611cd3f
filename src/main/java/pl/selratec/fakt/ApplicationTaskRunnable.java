/*
 * Starts a LoadItemTask for the application's session each time it runs; the session is read when
 * run is called, not when the runnable is built.
 */
package pl.selratec.fakt;

import com.obnomex.p4p.LoadItemTask;

final class ApplicationTaskRunnable implements Runnable {
    ApplicationTaskRunnable(final FaktApplication application) {
        super();
        this.application = application;
    }

    final FaktApplication application;

    @Override
    public final void run() {
        new LoadItemTask(application.getSession()).execute((Void)null);
    }
}

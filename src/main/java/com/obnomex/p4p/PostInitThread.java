/*
 * Runs the last start-up steps off the calling thread. It validates cached vouchers against App's
 * current init result, then cancels pending sessions and shows the paywall, in that order.
 */
package com.obnomex.p4p;

final class PostInitThread extends Thread {
    final AppInitTask owner;

    PostInitThread(AppInitTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        long t = System.currentTimeMillis();

        App.getInstance().getCache().validateVouchers(App.getInstance().getSession());

        final long tManager = System.currentTimeMillis();

        App.getInstance().cancelPendingSessions();
        App.getInstance().showPaywall();
    }
}

/*
 * Runnable that shows unread in-app messages on the activity App currently holds; the view
 * argument is passed as null.
 */
package com.obnomex.p4p;

final class NewInappMessagesRunnable implements Runnable {

    final App app;
    

    NewInappMessagesRunnable(App application) {
        this.app = application;
    }

    @Override
    public final void run() {
        app.getActivity().layoutShowNewInappMessages(null);
    }
}

/*
 * Hides the buy screen's progress indicator, then shows an alert carrying the buy alert message.
 */
package pl.selratec.fakt;

final class BuyActivityRunnable implements Runnable {
    BuyActivityRunnable(final BuyActivity activity) {
        super();
        this.activity = activity;
    }

    final BuyActivity activity;

    @Override
    public final void run() {
        activity.hideProgress();
        activity.showAlert(0, Strings.buyAlertMessage, 0, null);
    }
}

/*
 * Sets the push dialog's checkbox to a fixed state when run, so the change can be posted to the
 * checkbox's own thread.
 */
package pl.selratec.fakt;

final class CheckboxUpdater implements Runnable {
    final PushToggleDialog owner;
    private final boolean state;

    CheckboxUpdater(PushToggleDialog dialog, boolean isChecked) {
        this.owner = dialog;
        this.state = isChecked;
    }

    @Override
    public void run() {
        owner.pushCheckBox.setChecked(state);
    }
}

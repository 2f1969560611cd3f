package pl.selratec.fakt;

/**
 * String ids of the buy and bookmark screens and the HTML5 reader, from the generated R.
 */
public final class Strings {
   public static final int buyAlertMessage = R.string.buy_alert_message;
   public static final int confirm = R.string.button_yes;
   public static final int cancel = R.string.button_cancel;
   public static final int errorUnknown = R.string.unknownError;
   public static final int errorLoading = R.string.loadError;
   public static final int buttonClose = R.string.closeButton;
}

package pl.selratec.fakt;

/**
 * String ids of the document viewer's close dialog, from the generated R.
 */
public final class StringRes {
   public static final int dialogTitle = R.string.exitDialogTitle;
   public static final int dialogMessage = R.string.exitDialogMessage;
   public static final int dialogPositive = R.string.exitDialogConfirm;
   public static final int dialogNegative = R.string.exitDialogCancel;
}

/*
 * Exposes string resource ids as public constants, each read from the generated R.string, so
 * screens refer to strings through these field names. Renaming or removing a resource in the XML
 * breaks compilation here.
 */
package pl.selratec.fakt;

/**
 * String resource ids of the app's screens, from the generated R.
 */
public final class StringIdHolder {
   /**
    * Each field holds a resource id, not the text, so a caller resolves it through Resources
    * before showing it. Field names often differ from resource names, so trace a string's use by
    * the field name.
    */
   public static final int initError = R.string.init_error;
   public static final int p4p_perpetual_error = R.string.p4p_perpetual_error;
   public static final int p4p_ok = R.string.p4p_ok;
   public static final int tileDateFormat = R.string.tile_date_format;
   /**
    * Shown for the result of restoring purchases (SettingsActivity.launchRestore).
    */
   public static final int couponRedeemed = R.string.settings_restore_done;
   public static final int couponFailed = R.string.settings_restore_failed;
   public static final int couponInvalid = R.string.settings_coupon_invalid;
   /**
    * Shown for the result of redeeming a coupon (SettingsActivity.sendRedeemCoupon).
    */
   public static final int restoreFound = R.string.settings_coupon_found;
   public static final int restoreNone = R.string.settings_coupon_none;
   public static final int restoreFailed = R.string.settings_coupon_failed;
   public static final int pushDefaultMessage = R.string.push_default_message;
   public static final int appName = R.string.app_name;
   public static final int aboTitle = R.string.abo_title;
   public static final int aboMessage = R.string.abo_message;
   public static final int aboConfirm = R.string.abo_confirm;
   public static final int aboCancel = R.string.abo_cancel;
   public static final int aboRetry = R.string.abo_retry;
   public static final int aboError = R.string.abo_error;
   public static final int aboSuccess = R.string.abo_success;
   /**
    * The field is loadingText, while the resource it reads is named loading.
    */
   public static final int loadingText = R.string.loading;
}

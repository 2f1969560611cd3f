/*
 * String resource ids for use inside pl.selratec.fakt only, since the class and its fields are
 * package-private; each field keeps its resource's name.
 */
package pl.selratec.fakt;

/**
 * String ids of the settings screens and the archive selection, from the generated R.
 */
final class StringIds {
   static final int alert_title = R.string.alert_title;
   /**
    * button_yes and button_cancel are the same resources that Strings.confirm and Strings.cancel
    * expose publicly, so changing their text changes both uses.
    */
   static final int button_yes = R.string.button_yes;
   static final int button_cancel = R.string.button_cancel;
   static final int contact_subject = R.string.contact_subject;
   static final int contact_body = R.string.contact_body;
   static final int no_mail_client = R.string.no_mail_client;
   static final int no_mail_client_title = R.string.no_mail_client_title;
   static final int message_too_short = R.string.message_too_short;
   static final int send_confirm = R.string.send_confirm;
   static final int reset_confirm = R.string.reset_confirm;
   static final int resolve_error = R.string.resolve_error;
   static final int resolve_success = R.string.resolve_success;
   static final int resolve_failed = R.string.resolve_failed;
   static final int check_success = R.string.check_success;
   static final int decision_success = R.string.decision_success;
   static final int list_title = R.string.list_title;
   static final int list_text = R.string.list_text;
}

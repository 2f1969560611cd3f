/*
 * Gathers the view ids used by this package into one package-private holder, one static final int
 * per view, each copied from the same-named field of the generated R.id class.
 */
package pl.selratec.fakt;

/**
 * View ids of the archive rows, bookmark cells and settings screens, from the generated R.
 */
final class ViewIds {
   /**
    * Each constant is a plain copy of its R.id value, so an id renamed or removed in the layouts
    * breaks compilation here rather than at the code that uses it.
    */
   static final int title_text = R.id.title_text;
   /**
    * The five issue ids are separate constants; nothing here puts them into an array, so a caller
    * that wants them by index must build that list itself.
    */
   static final int issue_1 = R.id.issue_1;
   static final int issue_2 = R.id.issue_2;
   static final int issue_3 = R.id.issue_3;
   static final int issue_4 = R.id.issue_4;
   static final int issue_5 = R.id.issue_5;
   static final int cover_image = R.id.cover_image;
   static final int badge_image = R.id.badge_image;
   static final int date_text = R.id.date_text;
   static final int size_text = R.id.size_text;
   static final int download_container = R.id.download_container;
   static final int read_container = R.id.read_container;
   static final int status_view = R.id.status_view;
   static final int owned_view = R.id.owned_view;
   static final int progress_bar = R.id.progress_bar;
   static final int list_button = R.id.list_button;
   static final int info_button = R.id.info_button;
   static final int info_divider = R.id.info_divider;
   static final int feedback_button = R.id.feedback_button;
   static final int push_button = R.id.push_button;
   static final int close_button = R.id.close_button;
   static final int send_button = R.id.send_button;
   static final int contact_button = R.id.contact_button;
   static final int clear_button = R.id.clear_button;
   static final int unsubscribe_button = R.id.unsubscribe_button;
   static final int version_text = R.id.version_text;
   static final int message_edit = R.id.message_edit;
   static final int list_view = R.id.list_view;
   static final int push_checkbox = R.id.push_checkbox;
   static final int thumbnail = R.id.thumbnail;
   /**
    * checkMark keeps the camel-case spelling of its R.id field, unlike the snake-case ids around
    * it.
    */
   static final int checkMark = R.id.checkMark;
   static final int date = R.id.date;
   static final int label = R.id.label;
}

package pl.selratec.fakt;

/**
 * Layout ids of the archive rows and the settings screens, from the generated R.
 */
final class LayoutIds {
   static final int archive_row = R.layout.archive_row;
   static final int settings_menu = R.layout.settings_menu;
   static final int feedback_dialog = R.layout.feedback_dialog;
   static final int info_dialog = R.layout.info_dialog;
   static final int list_dialog = R.layout.list_dialog;
   static final int list_item = R.layout.list_item;
   static final int push_dialog = R.layout.push_dialog;
}

/*
 * A navigation screen with a list and a close button. Its list gets a new IssueListAdapter each
 * time populateList runs.
 */
package pl.selratec.fakt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.obnomex.uilib.clouddialog.NavigationScreen;

final class ListDialog extends NavigationScreen implements View.OnClickListener {

   View closeButton;
   ListView listView;
   View rootView;

   public ListDialog(Context context) {
      super(context);
      rootView = LayoutInflater.from(context).inflate(LayoutIds.list_dialog, null);
      closeButton = rootView.findViewById(ViewIds.close_button);
      closeButton.setOnClickListener(this);
      listView = (ListView) rootView.findViewById(ViewIds.list_view);
   }

   @Override
   public View getView() {
      return rootView;
   }

   /**
    * A new adapter is built from the list_item layout and the two list strings on each call.
    * SettingsMenuDialog calls this every time before it pushes the screen.
    */
   public void populateList() {
      IssueListAdapter adapter = new IssueListAdapter(getContext(), LayoutIds.list_item, StringIds.list_title,
                                                      StringIds.list_text);
      listView.setAdapter(adapter);
   }

   @Override
   public void onClick(View view) {
      // Only the close button is registered, and it pops this screen off the container.
      if (view == closeButton) {
         getContainer().pop(true);
         return;
      }
   }
}

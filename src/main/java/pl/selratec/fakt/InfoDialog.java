/*
 * A navigation screen that shows the info_dialog layout. Its only control is a close button, which
 * pops this screen off its container.
 */
package pl.selratec.fakt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.obnomex.uilib.clouddialog.NavigationScreen;

final class InfoDialog extends NavigationScreen implements View.OnClickListener {
   View closeButton;
   View rootView;

   public InfoDialog(Context context) {
      super(context);
      rootView = LayoutInflater.from(context).inflate(LayoutIds.info_dialog, null);
      closeButton = rootView.findViewById(ViewIds.close_button);
      closeButton.setOnClickListener(this);
   }

   @Override
   public View getView() {
      return rootView;
   }

   @Override
   public void onClick(View view) {
      // Clicks from any other view are ignored. This screen registers itself only on the close
      // button.
      if (view == closeButton) {
         getContainer().pop(true);
         return;
      }
   }
}

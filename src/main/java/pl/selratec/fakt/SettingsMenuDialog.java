/*
 * The root settings screen that opens four sub-screens: feedback, list, info and push. Each
 * sub-screen is created on first use, kept in a field and pushed onto this screen's container
 * again on later clicks. The info entry appears only when AppConfig.enabled is true.
 */
package pl.selratec.fakt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.obnomex.p4p.AppSession;
import com.obnomex.uilib.clouddialog.NavigationScreen;
import com.obnomex.uilib.clouddialog.NavigationViewContainer;

final class SettingsMenuDialog extends NavigationScreen implements View.OnClickListener {
   InfoDialog infoDialog;
   ListDialog listDialog;
   View listButton;
   PushToggleDialog pushDialog;
   View infoButton;
   View feedbackButton;
   FeedbackDialog feedbackDialog;
   View pushButton;
   View rootView;
   View skippedView;

   public SettingsMenuDialog(Context context) {
      super(context);
      rootView = LayoutInflater.from(context).inflate(LayoutIds.settings_menu, null);
      listButton = rootView.findViewById(ViewIds.list_button);
      listButton.setOnClickListener(this);
      infoButton = rootView.findViewById(ViewIds.info_button);
      feedbackButton = rootView.findViewById(ViewIds.feedback_button);
      feedbackButton.setOnClickListener(this);
      // When disabled, the info button and its divider are removed from the layout and get no
      // click listener.
      if (AppConfig.enabled) {
         infoButton.setOnClickListener(this);
      } else {
         infoButton.setVisibility(View.GONE);
         rootView.findViewById(ViewIds.info_divider).setVisibility(View.GONE);
      }
      pushButton = rootView.findViewById(ViewIds.push_button);
      pushButton.setOnClickListener(this);
   }

   @Override
   public View getView() {
      return rootView;
   }

   @Override
   public void onClick(View view) {
      if (view != skippedView) {
         if (view == feedbackButton) {
            NavigationViewContainer container = getContainer();
            if (feedbackDialog == null) {
               // Built lazily and reused, so text typed into the feedback screen stays there
               // across visits.
               feedbackDialog = new FeedbackDialog(getContext());
            }
            // The version text is reset to the stored account on every open, replacing any appId
            // that onResolved put there.
            feedbackDialog.versionText.setText(AppSession.getInstance().getStoredAccount());
            container.push(feedbackDialog, true);
         } else if (view == listButton) {
            NavigationViewContainer container = getContainer();
            if (listDialog == null) {
               listDialog = new ListDialog(getContext());
            }
            // The list gets a new adapter before each push.
            listDialog.populateList();
            container.push(listDialog, true);
         } else if (view == infoButton) {
            NavigationViewContainer container = getContainer();
            if (infoDialog == null) {
               infoDialog = new InfoDialog(getContext());
            }
            container.push(infoDialog, true);
         } else if (view == pushButton) {
            NavigationViewContainer container = getContainer();
            if (pushDialog == null) {
               // Built once, so it reads the push token and state only at its first creation.
               pushDialog = new PushToggleDialog(getContext());
            }
            container.push(pushDialog, true);
         }
      }
   }
}

/*
 * A navigation screen with a checkbox that turns push on or off. When built, it reads whether a
 * push token exists and what the current state is. User toggles go through PushToggleListener to
 * the push store, and state changes reported back are posted onto the checkbox.
 */
package pl.selratec.fakt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obnomex.pushlib.PushStore;

final class PushToggleDialog extends com.obnomex.uilib.clouddialog.NavigationScreen implements View.OnClickListener, com.obnomex.pushlib.PushStateListener {

   CheckBox pushCheckBox;
   private CompoundButton.OnCheckedChangeListener checkListener;
   private View rootView;
   private Button closeButton;

   public PushToggleDialog(Context context) {
      super(context);
      checkListener = new PushToggleListener(this);
      rootView = LayoutInflater.from(getContext()).inflate(LayoutIds.push_dialog, null);
      closeButton = (Button) rootView.findViewById(ViewIds.close_button);
      closeButton.setOnClickListener(this);
      this.pushCheckBox = (CheckBox) rootView.findViewById(ViewIds.push_checkbox);
      // Without a push store, the checkbox stays disabled and no listener is attached.
      if (PushStore.getInstance() != null) {
         this.pushCheckBox.setEnabled(PushStore.getInstance().hasPushToken());
         // The listener is attached only after the initial setChecked. Otherwise setting the
         // current state would be sent back to the store as a user change.
         this.pushCheckBox.setChecked(PushStore.getInstance().queryPushState(this));
         this.pushCheckBox.setOnCheckedChangeListener(checkListener);
      } else {
         this.pushCheckBox.setEnabled(false);
      }
   }

   @Override
   public View getView() {
      return rootView;
   }

   @Override
   public void onClick(View view) {
      if (view == closeButton) {
         getContainer().pop(true);
      }
   }

   @Override
   public void onPushStateChanged(boolean state) {
      // The new state is posted to the checkbox's thread rather than set directly from the
      // caller's thread.
      this.pushCheckBox.post(new CheckboxUpdater(this, state));
   }
}

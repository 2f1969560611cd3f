/*
 * A settings screen for writing a message and for account actions. Contact opens a mail composer.
 * Send checks the message length and runs a ResolveTask. Clear and unsubscribe first ask for
 * confirmation, then run a task through FeedbackSendListener or FeedbackResetListener. Each task
 * is started after showProgress, and its result comes back through one of the callback methods
 * here, each of which hides the progress first. The context must be a CBActivity.
 */
package pl.selratec.fakt;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.DecisionCallback;
import com.obnomex.p4p.FlagCallback;
import com.obnomex.p4p.PaymentsResult;
import com.obnomex.p4p.ResolveCallback;
import com.obnomex.p4p.ResolveTask;
import com.obnomex.uilib.clouddialog.NavigationScreen;

final class FeedbackDialog extends NavigationScreen implements View.OnClickListener, ResolveCallback, FlagCallback, DecisionCallback {
    View closeButton;
    EditText messageEdit;
    View contactButton;
    View clearButton;
    View sendButton;
    View rootView;
    TextView versionText;
    View unsubscribeButton;
    /**
     * Used for alerts, progress, the keyboard and starting activities, here and in the two
     * confirmation listeners.
     */
    CBActivity activity;

    public FeedbackDialog(Context context) {
        super(context);
        this.rootView = LayoutInflater.from(context).inflate(LayoutIds.feedback_dialog, null);
        this.closeButton = this.rootView.findViewById(ViewIds.close_button);
        this.closeButton.setOnClickListener(this);
        this.versionText = (TextView) this.rootView.findViewById(ViewIds.version_text);
        this.messageEdit = (EditText) this.rootView.findViewById(ViewIds.message_edit);
        this.sendButton = this.rootView.findViewById(ViewIds.send_button);
        this.sendButton.setOnClickListener(this);
        this.contactButton = this.rootView.findViewById(ViewIds.contact_button);
        this.contactButton.setOnClickListener(this);
        this.clearButton = this.rootView.findViewById(ViewIds.clear_button);
        this.clearButton.setOnClickListener(this);
        this.unsubscribeButton = this.rootView.findViewById(ViewIds.unsubscribe_button);
        this.unsubscribeButton.setOnClickListener(this);
        // The cast throws ClassCastException if the dialog is built from any other kind of
        // context.
        this.activity = (CBActivity) context;
    }

    @Override
    public View getView() {
        return this.rootView;
    }

    @Override
    public void onClick(View view) {
        if (view == this.closeButton) {
            // Pops this screen off the container and then hides the soft keyboard, which the
            // message field may have opened.
            this.getContainer().pop(true);
            this.activity.hideKeyboard(this.rootView);
        } else if (view == this.contactButton) {
            String subject = this.activity.getString(StringIds.contact_subject);
            // The stored account is passed as the format argument of the contact_body string.
            String contactMessage = this.activity.getString(StringIds.contact_body, new Object[]{AppSession.getInstance().getStoredAccount()});
            String recipient = "";
            // SENDTO with a mailto URI lets mail apps take the request. If no app can handle it,
            // startActivity throws ActivityNotFoundException and an alert is shown instead.
            Intent intent = new Intent("android.intent.action.SENDTO");
            intent.setType("message/rfc822");
            intent.setData(Uri.parse("mailto:" + recipient));
            
            intent.putExtra("android.intent.extra.SUBJECT", subject);
            intent.putExtra("android.intent.extra.TEXT", contactMessage);
            try {
                this.activity.startActivity(intent);
            } catch (ActivityNotFoundException ane) {
                this.activity.showAlert(0, StringIds.no_mail_client, StringIds.no_mail_client_title, null);
            }
        } else if (view == this.sendButton) {
            String message = this.messageEdit.getText().toString();
            // The message must have at least 10 characters. For example, 9 characters shows
            // message_too_short and starts no task, while 10 starts the ResolveTask.
            if (message.length() < 10) {
                this.activity.showAlert(0, StringIds.message_too_short, 0, null);
            } else {
                this.activity.showProgress();
                // This dialog is passed as the callback, so the result arrives in onResolved.
                new ResolveTask(message, this).execute(new Void[]{null});
            }
        } else if (view == this.clearButton) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setMessage(StringIds.send_confirm);
            // The clear button's confirmation runs FeedbackSendListener, and the unsubscribe
            // button's below runs FeedbackResetListener. Cancel only closes the dialog.
            builder.setPositiveButton(StringIds.button_yes, new FeedbackSendListener(this));
            builder.setNegativeButton(StringIds.button_cancel, null);
            builder.create().show();
        } else if (view == this.unsubscribeButton) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setMessage(StringIds.reset_confirm);
            builder.setPositiveButton(StringIds.button_yes, new FeedbackResetListener(this));
            builder.setNegativeButton(StringIds.button_cancel, null);
            builder.create().show();
        }
    }

    @Override
    public void onResolved(PaymentsResult result) {
        this.activity.hideProgress();
        if (result == null) {
            this.activity.showAlert(0, StringIds.resolve_error, StringIds.alert_title, null);
        } else if (result.ok) {
            this.messageEdit.clearComposingText();
            this.messageEdit.setText("");
            this.versionText.setText(result.appId);
            this.activity.showAlert(0, StringIds.resolve_success, StringIds.alert_title, null);
        } else {
            this.activity.showAlert(0, StringIds.resolve_failed, StringIds.alert_title, null);
        }
    }

    @Override
    public void onChecked(boolean ok) {
        this.activity.hideProgress();
        this.messageEdit.clearComposingText();
        this.messageEdit.setText("");
        if (ok) {
            this.activity.showAlert(0, StringIds.check_success, 0, null);
        }
    }

    @Override
    public void onDecision(boolean ok) {
        this.activity.hideProgress();
        this.messageEdit.clearComposingText();
        this.messageEdit.setText("");
        if (ok) {
            this.versionText.setText(AppSession.getInstance().getStoredAccount());
            this.activity.showAlert(0, StringIds.decision_success, 0, null);
        }
    }
}

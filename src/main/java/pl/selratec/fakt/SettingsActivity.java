/*
 * Settings screen whose navigation container starts at SettingsMenuDialog. Its button handlers
 * start a restore check and a coupon task, passing this activity as both task arguments. Results
 * come back through the two onResult overloads, which show alerts. The greeting messages can also
 * be shown again from here.
 */
package pl.selratec.fakt;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ApiResult;
import com.obnomex.p4p.DocumentsListener;
import com.obnomex.p4p.LoadDocumentsTask;
import com.obnomex.p4p.PdfDocumentEntry;
import com.obnomex.p4p.ResultCallback;
import com.obnomex.p4p.UpdateCheckTask;
import com.obnomex.p4p.cache2.MessageManager;
import com.obnomex.uilib.HelpDialog;
import com.obnomex.uilib.clouddialog.NavigationViewContainer;

import java.util.Vector;

public class SettingsActivity extends CBActivity implements ResultCallback, DocumentsListener {
    NavigationViewContainer navigationView;

    @Override
    public final void onResult(ApiResult<Vector<PdfDocumentEntry>> result) {
        // A non-empty document list shows restoreFound with a confirm listener. An empty list
        // shows restoreNone, and a failed call shows restoreFailed.
        if (result.success && result.value.size() > 0) {
            showAlert(0, StringIdHolder.restoreFound, 0, new SettingsConfirmListener(this));
        } else {
            int text = result.success ? StringIdHolder.restoreNone : StringIdHolder.restoreFailed;
            showAlert(0, text, 0, null);
        }
    }

    @Override
    public final void onResult(boolean result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The boolean chooses between the redeemed and failed texts; the OK button only closes the
        // dialog.
        builder.setMessage(result ? StringIdHolder.couponRedeemed : StringIdHolder.couponFailed);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog alert = builder.create();

        alert.show();
    }

    public void launchRestore(View root0) {
        UpdateCheckTask task = new UpdateCheckTask(this, this);
        // The task is started with true as its only argument.
        task.execute(new Boolean[]{true});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ScreenLayoutHolder.settings);

        this.navigationView = (NavigationViewContainer) this.findViewById(ViewIdHolder.navigationContainer);

        this.navigationView.push(new SettingsMenuDialog(this), false);
    }

    public void sendRedeemCoupon(View root0) {
        final EditText text = (EditText) root0.getRootView().findViewById(ViewIdHolder.couponInput);
        final String couponId = text.getText().toString();

        // Codes shorter than eight characters are rejected locally without starting a task, so a
        // 7-character code only shows couponInvalid.
        if (couponId.length() < 8) {
            showAlert(0, StringIdHolder.couponInvalid, 0, null);
        } else {
            final LoadDocumentsTask task = new LoadDocumentsTask(this, this);
            task.execute(new String[]{couponId});
        }
    }

    public void showHelloMsg(View root0) {
        MessageManager mm = App.getInstance().getSession().getMainJson().getHelloMessages();

        if (mm != null) {
            // Unlike MainActivity.onResult, the messages are read without the has checks, so they
            // can be shown again after being dismissed. The dialog appears only if at least one of
            // them is non-null.
            String normalMsg = MessageManager.getNormalMessage();
            mm.dismissNormal();
            String updateMsg = MessageManager.getUpdateMessage();
            mm.dismissUpdate();

            if (updateMsg != null || normalMsg != null) {
                HelpDialog help = new HelpDialog(this, normalMsg, updateMsg, ScreenLayoutHolder.helloDialog);
                help.show();

            }
        }
    }
}

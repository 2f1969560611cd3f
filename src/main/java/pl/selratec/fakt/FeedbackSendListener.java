/*
 * Handles the clear confirmation. It shows progress and runs a FetchTask for the stored account,
 * with the feedback dialog as the callback that later hides the progress. The pressed button's id
 * is ignored.
 */
package pl.selratec.fakt;

import android.content.DialogInterface;

import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.FetchTask;

final class FeedbackSendListener implements DialogInterface.OnClickListener {
    final FeedbackDialog feedbackDialog;

    FeedbackSendListener(FeedbackDialog dialog) {
        this.feedbackDialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.feedbackDialog.activity.showProgress();
        new FetchTask(AppSession.getInstance().getStoredAccount(), this.feedbackDialog).execute(new Void[]{null});
    }
}

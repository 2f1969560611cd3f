/*
 * Handles the unsubscribe confirmation. On any button that reaches it, it shows progress and runs
 * a CheckTask for the stored account, with the feedback dialog as the callback that later hides
 * the progress.
 */
package pl.selratec.fakt;

import android.content.DialogInterface;

import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.CheckTask;

final class FeedbackResetListener implements DialogInterface.OnClickListener {
    final FeedbackDialog feedbackDialog;

    FeedbackResetListener(FeedbackDialog dialog) {
        this.feedbackDialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.feedbackDialog.activity.showProgress();
        new CheckTask(AppSession.getInstance().getStoredAccount(), this.feedbackDialog).execute(new Void[]{null});
    }
}

/*
 * Switches the archive between normal mode and selection mode and tracks the selected issues. The
 * edit and cancel buttons swap the two sets of views and refresh the adapter so the badges redraw.
 * Confirm shows a yes/cancel dialog, and yes starts an ItemLoadTask for the selection and then
 * leaves selection mode.
 */
package pl.selratec.fakt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.obnomex.p4p.ItemLoadTask;
import com.obnomex.p4p.cache2.Issue;

import java.util.HashSet;

final class SelectionModeController implements DialogInterface.OnClickListener, View.OnClickListener {
    final ArchiveActivity activity;
    private boolean selectionMode;
    /**
     * Filled by toggleSelection and emptied on cancel. Its size decides whether the confirm button
     * is enabled.
     */
    private HashSet<Issue> selected;
    private View editButton;
    private View cancelButton;
    private View confirmButton;
    private View[] normalViews;
    private View[] selectionViews;
    private AlertDialog confirmDialog;
    private ProgressDialog progressDialog;

    public SelectionModeController(ArchiveActivity activity, View editButton, View cancelButton, View confirmButton, View[] selectionViews, View[] normalViews, CharSequence confirmMessage, ProgressDialog progress) {
        this.activity = activity;
        this.selectionMode = false;
        this.selected = new HashSet<>();
        this.editButton = editButton;
        this.editButton.setOnClickListener(this);
        this.cancelButton = cancelButton;
        this.cancelButton.setOnClickListener(this);
        this.confirmButton = confirmButton;
        this.confirmButton.setOnClickListener(this);
        this.normalViews = normalViews;
        this.selectionViews = selectionViews;
        this.confirmDialog = new AlertDialog.Builder(activity).setMessage(confirmMessage).setPositiveButton(StringIds.button_yes, this).setNegativeButton(StringIds.button_cancel, this).create();
        this.progressDialog = progress;
    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    /**
     * Returns true when the issue is added and false when it is removed. The confirm button is
     * disabled only when removing the last selected issue, and enabled on any add.
     */
    public boolean toggleSelection(Issue issue) {
        if (this.selected.remove(issue)) {
            if (this.selected.size() == 0) {
                this.confirmButton.setEnabled(false);
                this.confirmButton.postInvalidate();
            }
            return false;
        }
        this.selected.add(issue);
        this.confirmButton.setEnabled(true);
        this.confirmButton.postInvalidate();
        return true;
    }

    /**
     * Takes an Object because IssueViewHolder passes its MergedIssue, and lookup uses the set's
     * equals and hashCode.
     */
    public boolean isSelected(Object object) {
        return this.selected.contains(object);
    }

    @Override
    public void onClick( android.content.DialogInterface dialogInterface, int i) {
        // A value of -1 is DialogInterface.BUTTON_POSITIVE. Cancel does nothing here, and the
        // selection is kept.
        if (i == -1) {
            if (this.selected.size() > 0) {
                new ItemLoadTask(this.selected, this.progressDialog).execute(new Void[]{null});
            }
            // Reuses the cancel path to leave selection mode, clear the set and refresh the list.
            onClick( this.cancelButton);
        }
    }

    @Override
    public void onClick( View view) {
        if (view == this.editButton) {
            for (int i = 0; i < this.normalViews.length; i++) {
                this.normalViews[i].setVisibility(View.GONE);
            }
            for (int i = 0; i < this.selectionViews.length; i++) {
                this.selectionViews[i].setVisibility(View.VISIBLE);
            }
            // No issue is selected on entry through the paths shown, so confirm starts disabled
            // until toggleSelection adds one.
            this.confirmButton.setEnabled(false);
            this.selectionMode = true;
            // The list is refreshed after the mode flag changes so that bind reads the new mode.
            this.activity.refreshAdapter();
        } else if (view == this.cancelButton) {
            for (int i = 0; i < this.selectionViews.length; i++) {
                this.selectionViews[i].setVisibility(View.GONE);
            }
            for (int i = 0; i < this.normalViews.length; i++) {
                this.normalViews[i].setVisibility(View.VISIBLE);
            }
            this.selectionMode = false;
            this.selected.clear();
            this.activity.refreshAdapter();
        } else if (view == this.confirmButton) {
            this.confirmDialog.show();
        }
    }
}

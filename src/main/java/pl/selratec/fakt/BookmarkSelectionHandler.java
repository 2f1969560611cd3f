/*
 * Runs edit mode on the bookmarks screen: the edit button hides the normal views, shows the edit
 * views and starts selection, and toggleSelection tracks the chosen entries, enabling delete while
 * at least one is selected. Delete opens a confirm dialog whose positive button starts an
 * EntryDeleteTask on the selection and then leaves edit mode through the cancel path. Cancel
 * restores the normal views and clears the selection. Each change of the editing flag invalidates
 * the activity's grid so rows redraw their check marks.
 */
package pl.selratec.fakt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.p4p.cache.EntryDeleteTask;

import java.util.HashSet;

final class BookmarkSelectionHandler implements DialogInterface.OnClickListener,
        android.view.View.OnClickListener {
    public BookmarkSelectionHandler(final BookmarksActivity activity,
            final View editButton, final View cancelButton, final View deleteButton,
            final View[] editViews, final View[] normaViews, final CharSequence confirmMessage,
            final ProgressDialog progressDialog) {
        super();
        this.activity = activity;
        editing = false;
        selected = new HashSet<CacheEntry>();
        this.editButton = editButton;
        this.editButton.setOnClickListener(this);
        this.cancelButton = cancelButton;
        this.cancelButton.setOnClickListener(this);
        this.deleteButton = deleteButton;
        this.deleteButton.setOnClickListener(this);
        normalViews = normaViews;
        this.editViews = editViews;
        // This handler answers both dialog buttons; only the positive one acts, so the negative
        // one just dismisses the dialog.
        confirmDialog = new AlertDialog.Builder(activity).setMessage(confirmMessage)
                .setPositiveButton(Strings.confirm, this).setNegativeButton(Strings.cancel, this).create();
        this.progressDialog = progressDialog;
    }

    final BookmarksActivity activity;

    private View editButton, cancelButton, deleteButton;

    private View[] normalViews, editViews;

    private boolean editing;

    private AlertDialog confirmDialog;

    private ProgressDialog progressDialog;

    private HashSet<CacheEntry> selected;

    private void setEditing(final boolean editing) {
        this.editing = editing;
        // Redraws the grid so each holder rebinds and shows or hides its check mark for the new
        // mode.
        activity.gridView.invalidateViews();
    }

    public final boolean isEditing() {
        return editing;
    }

    /**
     * Returns true when entry is now selected and false when it was removed; delete is disabled
     * only when the last selected entry is removed.
     */
    public final boolean toggleSelection(final CacheEntry entry) {
        if (selected.remove(entry)) {
            if (selected.size() == 0) {
                deleteButton.setEnabled(false);
                deleteButton.postInvalidate();
            }
            return false;
        } else {
            selected.add(entry);
            deleteButton.setEnabled(true);
            deleteButton.postInvalidate();
            return true;
        }
    }

    public final boolean isSelected(final Object bookmark) {
        return selected.contains(bookmark);
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (selected.size() > 0) {
                new EntryDeleteTask(selected, progressDialog).execute((Void) null);
            }
            // Leaves edit mode and clears the selection whether or not anything was deleted.
            onClick(cancelButton);
        }
    }

    @Override
    public final void onClick(final View v) {
        if (v == deleteButton) {
            // The delete runs after the confirmation dialog's positive button.
            confirmDialog.show();
        } else if (v == cancelButton) {
            for (int c = 0; c < editViews.length; c++) {
                editViews[c].setVisibility(View.GONE);
            }
            for (int c = 0; c < normalViews.length; c++) {
                normalViews[c].setVisibility(View.VISIBLE);
            }
            setEditing(false);
            selected.clear();
        } else if (v == editButton) {
            for (int c = 0; c < normalViews.length; c++) {
                normalViews[c].setVisibility(View.GONE);
            }
            for (int c = 0; c < editViews.length; c++) {
                editViews[c].setVisibility(View.VISIBLE);
            }
            // Delete starts disabled; the selection is empty here because setEditing(false) is
            // only reached through the cancel branch, which clears it.
            deleteButton.setEnabled(false);
            setEditing(true);
        }
    }
}

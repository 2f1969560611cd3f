package pl.selratec.fakt;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Each row is one IssueGroup, with its issues spread across the row's issue slots.
 */
final class ArchiveAdapter extends BaseAdapter {
    final ArchiveActivity activity;
    List<IssueGroup> issues;

    public ArchiveAdapter(ArchiveActivity activity, List<IssueGroup> issues) {
        this.activity = activity;
        this.issues = issues;
    }

    @Override
    public int getCount() {
        return this.issues.size();
    }

    @Override
    public Object getItem(int position) {
        return this.issues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change whenever the list contents shift.
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        // Rows are recycled. The holder is built once per inflated view and kept in its tag. The
        // activity inflates them, so the slots' layout clicks reach ArchiveActivity.itemClicked.
        if (result == null) {
            result = LayoutInflater.from(this.activity).inflate(LayoutIds.archive_row, parent, false);
            result.setTag(new RowViewHolder(this.activity, result));
        }
        RowViewHolder viewHolder = (RowViewHolder) result.getTag();
        IssueGroup issue = this.issues.get(position);
        // A recycled row keeps its earlier visibility, so both branches set it. GONE frees the
        // title's space, so the layout is requested again.
        if (issue.title == null) {
            viewHolder.titleText.setVisibility(View.GONE);
            viewHolder.rowView.requestLayout();
            viewHolder.rowView.postInvalidate();
        } else {
            viewHolder.titleText.setText(issue.title);
            viewHolder.titleText.setVisibility(View.VISIBLE);
            viewHolder.titleText.postInvalidate();
            viewHolder.rowView.requestLayout();
            viewHolder.rowView.postInvalidate();
        }
        
        viewHolder.issues = issue.issues;
        int i = 0;
        // Slots beyond the group size are hidden but keep their space. For example, 5 slots and 3
        // issues leave slots 4 and 5 invisible.
        for (int k = 0; k < viewHolder.holders.size(); k++) {
            IssueViewHolder holder = viewHolder.holders.get(k);
            if (i < issue.issues.size()) {
                holder.bind(issue.issues.get(i));
                holder.setVisible(true);
            } else {
                holder.setVisible(false);
            }
            i++;
        }
        return result;
    }
}

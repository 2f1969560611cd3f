/*
 * Holds the title and up to five issue slots of one archive row. A holder is created for each of
 * issue_1 to issue_5 that exists in the row layout, so holders has as many entries as the layout
 * has slots, in that order. ArchiveAdapter binds them in order and hides any slot beyond the
 * group's issues.
 */
package pl.selratec.fakt;

import android.view.View;
import android.widget.TextView;

import com.obnomex.p4p.cache2.MergedIssue;

import java.util.ArrayList;
import java.util.List;

final class RowViewHolder {
    View rowView;
    TextView titleText;
    List<MergedIssue> issues;
    final ArchiveActivity activity;
    List<IssueViewHolder> holders;

    public RowViewHolder(ArchiveActivity activity, View view) {
        this.activity = activity;
        holders = new ArrayList<>();
        rowView = view;
        IssueViewHolder holder;

        View issueView = view.findViewById(ViewIds.issue_1);
        if (issueView != null) {
            holder = new IssueViewHolder(activity, issueView);
            // The slot view's tag keeps its holder, so code that receives only the clicked view
            // can reach the bound issue.
            issueView.setTag(holder);
            holders.add(holder);
        }

        issueView = view.findViewById(ViewIds.issue_2);
        if (issueView != null) {
            holder = new IssueViewHolder(activity, issueView);
            issueView.setTag(holder);
            holders.add(holder);
        }

        issueView = view.findViewById(ViewIds.issue_3);
        if (issueView != null) {
            holder = new IssueViewHolder(activity, issueView);
            issueView.setTag(holder);
            holders.add(holder);
        }

        issueView = view.findViewById(ViewIds.issue_4);
        if (issueView != null) {
            holder = new IssueViewHolder(activity, issueView);
            issueView.setTag(holder);
            holders.add(holder);
        }

        issueView = view.findViewById(ViewIds.issue_5);
        if (issueView != null) {
            holder = new IssueViewHolder(activity, issueView);
            issueView.setTag(holder);
            holders.add(holder);
        }
        titleText = (TextView) view.findViewById(ViewIds.title_text);
    }
}

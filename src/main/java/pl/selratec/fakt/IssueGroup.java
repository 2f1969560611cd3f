/*
 * Collects up to activity.columns issues under an optional title, forming one archive row.
 * ArchiveAdapter hides the title when it is null.
 */
package pl.selratec.fakt;

import com.obnomex.p4p.cache2.MergedIssue;

import java.util.ArrayList;
import java.util.List;

final class IssueGroup {
    final ArchiveActivity activity;
    String title;
    List<MergedIssue> issues;

    IssueGroup(ArchiveActivity activity, String title) {
        this.activity = activity;
        this.title = null;
        this.issues = new ArrayList<>();
        this.title = title;
    }

    /**
     * Returns false and drops the issue once the group is full. For example, with columns at 3,
     * the first three calls return true and the fourth returns false, so the caller must start a
     * new group.
     */
    final boolean addIssue(MergedIssue issue) {
        if (this.issues.size() >= this.activity.columns) {
            return false;
        }
        this.issues.add(issue);
        return true;
    }
}

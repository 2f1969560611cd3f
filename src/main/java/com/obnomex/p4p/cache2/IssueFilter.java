/*
 * Decides which issues IssueStore.filterIssues keeps, and supplies labels for a given issue.
 */
package com.obnomex.p4p.cache2;

public interface IssueFilter {
  public boolean accepts(Issue issue);

  public String[] getLabels(Issue issue);
}

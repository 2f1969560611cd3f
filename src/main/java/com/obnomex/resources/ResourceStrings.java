/*
 * Maps string resource ids from the generated R class to constants, so code reads strings through
 * this class rather than through R. Most fields keep the resource name as it stands, but a few use
 * a different name, so a field name is not always the resource name to search for.
 */
package com.obnomex.resources;

import com.obnomex.R;

/**
 * Ids of string resources, from the generated R.
 */
public final class ResourceStrings
{
  /**
   * These two keep their upper-case resource names, and their R references change if the strings
   * are renamed.
   */
  public static final int SHARE_FILE_PREFIX = R.string.SHARE_FILE_PREFIX;
  public static final int SHARE_PROGRESS_TITLE = R.string.SHARE_PROGRESS_TITLE;
  /**
   * The five rate_dialog strings hold the title, the message and the three answers of one dialog.
   */
  public static final int rate_dialog_title = R.string.rate_dialog_title;
  public static final int rate_dialog_message = R.string.rate_dialog_message;
  public static final int rate_dialog_yes = R.string.rate_dialog_yes;
  public static final int rate_dialog_later = R.string.rate_dialog_later;
  public static final int rate_dialog_no = R.string.rate_dialog_no;
  public static final int app_name = R.string.app_name;
  /**
   * pull_to_refresh, release_to_refresh and refreshing keep their snake-case resource names,
   * unlike the camel-case group that follows.
   */
  public static final int pull_to_refresh = R.string.pull_to_refresh;
  public static final int release_to_refresh = R.string.release_to_refresh;
  public static final int refreshing = R.string.refreshing;
  /**
   * The camel-case group runs in alphabetical order from here down to warningMessage, so a new
   * entry can go in its sorted place.
   */
  public static final int aboBuy = R.string.aboBuy;
  public static final int aboCancel = R.string.aboCancel;
  public static final int aboMessage = R.string.aboMessage;
  public static final int aboMonth = R.string.aboMonth;
  public static final int aboTitle = R.string.aboTitle;
  public static final int aboWeek = R.string.aboWeek;
  public static final int aboYear = R.string.aboYear;
  public static final int accessDenied = R.string.accessDenied;
  public static final int alertButton = R.string.alertButton;
  public static final int bitmapSavedMessage = R.string.bitmapSavedMessage;
  /**
   * Each field holds an id only; the text itself lives in the string resources and can differ per
   * locale.
   */
  public static final int bookmarksTitle = R.string.bookmarksTitle;
  public static final int closeButton = R.string.closeButton;
  public static final int confirmExit = R.string.confirmExit;
  public static final int confirmMessage = R.string.confirmMessage;
  public static final int confirmRetry = R.string.confirmRetry;
  public static final int connectionError = R.string.connectionError;
  public static final int defaultErrorDescription = R.string.defaultErrorDescription;
  public static final int downloadErrorMessage = R.string.downloadErrorMessage;
  public static final int errorDialogButton = R.string.errorDialogButton;
  public static final int errorMessage = R.string.errorMessage;
  public static final int exitDialogCancel = R.string.exitDialogCancel;
  public static final int exitDialogConfirm = R.string.exitDialogConfirm;
  public static final int exitDialogMessage = R.string.exitDialogMessage;
  public static final int exitDialogTitle = R.string.exitDialogTitle;
  /**
   * export_pages_message and video_toast also keep snake case, so naming in this class follows
   * each resource rather than a single pattern.
   */
  public static final int export_pages_message = R.string.export_pages_message;
  public static final int firstRunMessage = R.string.firstRunMessage;
  public static final int invalidItemMessage = R.string.invalidItemMessage;
  public static final int loadError = R.string.loadError;
  public static final int loading = R.string.loading;
  public static final int okButton = R.string.okButton;
  public static final int openUpdate = R.string.openUpdate;
  public static final int pageFormat = R.string.pageFormat;
  public static final int pageLoadError = R.string.pageLoadError;
  public static final int pageRangeFormat = R.string.pageRangeFormat;
  public static final int processing = R.string.processing;
  public static final int progressMessage = R.string.progressMessage;
  public static final int savingBitmapMessage = R.string.savingBitmapMessage;
  public static final int searchInProgress = R.string.searchInProgress;
  public static final int searchResultCount = R.string.searchResultCount;
  public static final int selectItemTitle = R.string.selectItemTitle;
  public static final int selectionInfo = R.string.selectionInfo;
  public static final int supportBody = R.string.supportBody;
  public static final int supportRecipient = R.string.supportRecipient;
  public static final int supportSubject = R.string.supportSubject;
  public static final int unknownError = R.string.unknownError;
  public static final int video_toast = R.string.video_toast;
  public static final int warningMessage = R.string.warningMessage;
  /**
   * These two map to pdftest_read and pdftest_update; their field names drop the underscore, so
   * searching for the resource name finds only this line.
   */
  public static final int pdftestRead = R.string.pdftest_read;
  public static final int pdftestUpdate = R.string.pdftest_update;
}

/*
 * Base activity for the app's screens. Each resumed instance moves to the top of a static stack,
 * and the top instance is published to App as the current activity; onStop pops it only when on
 * top, and onDestroy removes it from anywhere and ends the process if exitApp was called. It also
 * builds PDF viewers for issues from cached download files and shows alert, error, warning,
 * first-run and URL message dialogs whose listeners finish or exit. Once a fresh session exists,
 * it shows hello and in-app messages in a pager. The item and progress dialogs are created in
 * onCreate.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.cache.CacheManager;
import com.obnomex.p4p.cache2.Download;
import com.obnomex.p4p.cache2.Entry;
import com.obnomex.p4p.cache2.Group;
import com.obnomex.p4p.cache2.Issue;
import com.obnomex.p4p.cache2.MessageManager;
import com.obnomex.p4p.cache2.Token;
import com.obnomex.p4p.inapp.InappManager;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfFiles;
import com.obnomex.pdf.PdfViewer;
import com.obnomex.resources.Display;
import com.obnomex.resources.LayoutIds;
import com.obnomex.resources.ResourceStrings;
import com.obnomex.uilib.PagerDialog;
import com.obnomex.util.download.cache.CacheEntry;
import com.obnomex.util.gui.ProgressHandler;
import com.obnomex.util.gui.UiTask;

import java.io.File;
import java.util.Stack;

public class P4PActivity extends FragmentActivity implements ItemCallback, ProgressHandler {

    public static final String TAG = P4PActivity.class.getSimpleName();
    /**
     * Shared by all instances and changed only in lifecycle callbacks, which run on the UI thread.
     * Example: A resumed, then B started over it gives [A, B]; when B finishes, A's onResume moves
     * A to the top as [B, A], and B's onDestroy removes B, leaving [A] with App pointing at A.
     */
    private static final Stack<P4PActivity> activityStack = new Stack<P4PActivity>();

    /**
     * Static, so once the first-run alert has been shown, later calls from any activity in the
     * same process skip it.
     */
    protected static boolean firstRun = true;

    /** Dialog to select an action */
    private AlertDialog itemDialog;
    /**
     * Fetched in onCreate; hideKeyboard depends on it, so it must not be called before onCreate.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Built in onCreate; showProgress and hideProgress check it for null, so calls made before
     * that do nothing.
     */
    private ProgressDialog progressDialog;
    private boolean resumed = false; // only valid if value is updated in onPause and onResume
    /**
     * Set only by exitApp and read in onDestroy, where true makes the process exit after the stack
     * is updated.
     */
    private boolean exitRequested = false;

    /**
     * Issue the item dialog's choices act on; ItemSelectListener reads it, so it must be set
     * before that dialog is used.
     */
    Issue currentIssue;
    Object pendingObject;
    
    /**
     * Re-fetches an issue: adds it to the store with the flag true and saves, commits the issue's
     * download task, removes the cache group keyed by the issue id when a cache manager exists,
     * then starts the download. Any failure is logged and skips the remaining steps, while steps
     * already done, such as the saved store, stay in place.
     */
    protected static void processIssueUpdate(Issue issue) {
        try {
            App.getInstance().getStore().addIssue(issue, true);
            App.getInstance().getStore().save();
            
            App.buildDownloadTask(issue).commit();
            if(CacheManager.getInstance() != null) {
                CacheManager.getInstance().removeGroup(issue.getId());
            }
            App.getInstance().downloadIssue(issue);
        } catch(Throwable t) {
            Log.e(P4PActivity.class.getSimpleName(), "Error in default onIssueUpdatePopupOptUpdate", t);
        }
    }
    
    /**
     * Stretches the dialog's window to fill the screen in both directions; called before the
     * dialog is shown.
     */
    private static void maximizeDialog(final PagerDialog dialog) {
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
    
    /**
     * True only when the hello layout is the dedicated popup layout; that is the case where the
     * pager is maximized.
     */
    private static boolean isHelloPopupEnabled() {
        return AppConfig.helloPopupLayout == Display.POPUP_HELLO;
    }
    
    /**
     * Same test for the in-app message layout.
     */
    private static boolean isInappPopupEnabled() {
        return AppConfig.inappPopupLayout == Display.POPUP_INAPP;
    }
    
    /**
     * A zero message resource leaves the dialog without a message, and a zero button resource uses
     * the platform OK label; a null listener only closes the dialog on click. The dialog is
     * already showing when it is returned.
     */
    public final AlertDialog showAlert(int iconId, int msgResId, int btnResId, DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder ab = new AlertDialog.Builder(this);
        if(msgResId != 0) {
            ab.setMessage(msgResId);
        }
        if(btnResId == 0) {
            ab.setPositiveButton(android.R.string.ok, listener);   
        } else {
            ab.setPositiveButton(btnResId, listener);
        }
        final AlertDialog alert = ab.create();
        alert.show();
        return alert;
    }
    
    /**
     * Empty hook for subclasses; ShowMessageTask calls it on the UI thread with a non-null result
     * posted by showMessageOnUi.
     */
    @Override
    public void onResult(InitResult result) {
    }
    
    /**
     * Each call starts its own thread, which sleeps delayMs and then runs the task on the UI
     * thread; a delay of 500, for example, runs the task about half a second later.
     */
    public final void runAfterDelay(UiTask action, int delayMs) {
        action.attach(this);
        new Thread(new DelayedUiRunnable(this, delayMs, action)).start();
    }

    /**
     * The OK button goes through OpenUrlClickListener, so confirming opens actionUrl when it is
     * non-empty and then finishes this activity. Any error while building or showing the dialog is
     * swallowed.
     */
    protected void showMessageDialog(String title, String message, String actionUrl) {
        try {
            final AlertDialog.Builder la = new AlertDialog.Builder(this);
            la.setMessage(message);
            
            la.setPositiveButton(android.R.string.ok, new OpenUrlClickListener(this, actionUrl));
            
            la.setCancelable(false); // dialog may be dismissed only by performing an action
            
            final AlertDialog alert = la.create();
            alert.show();
        } catch(Throwable t) {
            // catch all to make sure process does not crash while showing message
        }
    }
    
    /**
     * The address is the feedback email for the session's country code, then the "de" entry, then
     * App's default suffix when still null or empty. Returns false without a session or when no
     * email app is found, and true once the email activity starts.
     */
    protected final boolean sendSupportEmail(int resPn, int resTitle, int resEmailBody) {
        boolean success = false;
        if(App.getInstance().getSession() == null) {
            return success;
        }
        com.obnomex.p4p.cache2.AppConfig cfg = App.getInstance().getSession().getMainJson();
        if(cfg == null) {
            return true;
        }
        String email = cfg.getFeedbackEmail().get(AppSession.getInstance().getCountryCode());

        if(email == null) {
            email = cfg.getFeedbackEmail().get("de");
        }

        if(email == null || email.length() == 0) {
            email = App.getDefaultSuffix();
        }
        
        String emailBody = "";

        // A zero body resource sends empty text. Otherwise the template gets five arguments in
        // order: app version, Android version, device info, account and the string for resPn.
        if(resEmailBody != 0) {
            StringBuilder sb = new StringBuilder();
            // The account is the display id, plus " / " and the stored account when
            // AppConfig.debug is set; display id 1234 with account a gives "1234 / a".
            sb.append(AppSession.getInstance().getDisplayId());
            if(AppConfig.debug) {
                sb.append(" / ").append(AppSession.getInstance().getStoredAccount());
            }

            String account = sb.toString();
            String template = getResources().getText(resEmailBody).toString();

            emailBody = String.format(template, AppConfig.instance.getVersion(), AppConfig.getAndroidVersion(), AppConfig.instance.getDeviceInfo(), account, getString(resPn));
        }

        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:" + email));
        // A zero title resource leaves the subject out.
        if(resTitle != 0) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(resTitle));
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        
        // success turns true only after startActivity returns; ActivityNotFoundException leaves it
        // false.
        try {
            startActivity(emailIntent);
            success = true;
        } catch (ActivityNotFoundException ex) {
            // no standard email app installed
        }
        return success;
    }
    
    /**
     * True only when a viewer was built and the reader started; false when no file of the issue
     * is found.
     */
    public final boolean tryOpenIssue(Issue issue, int startPage, boolean demo) {
        // open() is called only when a viewer was built, and its result becomes the return value.
        final PdfViewer viewer = buildIssueViewer(issue, startPage, demo);
        return viewer != null && viewer.open();
    }
    
    /** default implementation creates document viewer according to parameters */
    public final PdfViewer buildIssueViewer(Issue issue, int startPage, boolean demo) {
        final Group g = issue.getPublication();
        
        // A demo needs review pages: with zero, null is returned before any download entry or file
        // is touched.
        if(demo && g.getProperties().getReviewPages() == 0) {
            return null;    
        }
        
        CacheEntry resourceEntry;
        // A demo reads from the supplement download entry, a full read from the issue's main
        // download entry.
        if(demo) {
            resourceEntry = App.buildSupplementDownloadTask(issue);
        } else {
            resourceEntry = App.buildDownloadTask(issue);
        }
        
        PdfViewer viewer = null;
        // The directory is opened as a whole only for a full read of a page-by-page issue whose
        // group allows page-by-page download and while sandboxMode is on; the parts pattern goes
        // with it as the ppdUrlTemplate extra.
        if(!demo && issue.isPageByPage() && g.getProperties().isPageByPageDownload() && AppConfig.sandboxMode == true) {
            viewer = PdfFiles.open(this, resourceEntry.getDir());
            viewer.getIntent().putExtra("ppdUrlTemplate", issue.getPartsPattern());

        } else {
            // Otherwise the files are scanned in listing order and the first match wins: the
            // issue's own PDF, named from its id (id 4711 gives 4711.pdf), opens that file, while
            // PagesMap.json opens the directory page by page. A null listing counts as empty, so
            // with no match the viewer stays null.
            File[] files = resourceEntry.listFiles();
            if(files == null) {
                files = new File[0];
            }
            final String fileName = Integer.toString(issue.getId()) + ".pdf";
            
            File f = null;
            for(int idx = 0; idx < files.length; ++idx) {
                f = files[idx];
                if(f.getName().equals(fileName)) {
                    viewer = PdfFiles.open(this, f);
                    break;
                } else if(f.getName().equals("PagesMap.json")) {
                    // Instant-View page-by-page
                    viewer = PdfFiles.open(this, resourceEntry.getDir());
                    viewer.getIntent().putExtra("ppdUrlTemplate", issue.getPartsPattern());
                    break;
                }
            }
        }
        
        // Group defaults are applied first so the per-call settings below can override them.
        if(viewer != null) {
            viewer.setPageCount(g.getProperties().getPageCount());
            viewer.setStartPage(g.getProperties().getStartPage());
            
            viewer.setHasMedia(issue.hasMedia());
            
            viewer.setDisplayFlag(g.getProperties().getDisplayFlag());
            
            // cache key from group, issue and release time
            viewer.setCacheKey(CacheManager.buildFileName(issue.getGroupId(), issue.getId(), issue.getReleaseDate().getTime()));
            
            // A negative startPage keeps the group's start page; openIssue passes 0.
            if(startPage >= 0) {
                viewer.setStartPage(startPage);
                
            }
            // In a demo the page count is cut to the review page count; a negative count resets it
            // instead, and zero never reaches here.
            if(demo) {
                int dp = g.getProperties().getReviewPages();
                
                if(dp > 0) {
                    viewer.setPageCount(dp);
                } else {
                    viewer.resetPageCount();
                }
            }
            // The title is the group name and the release date joined by a space, the date in
            // AppConfig's dotted date format.
            viewer.setTitle(g.getName() + " " + AppConfig.dotDateFormat.format(issue.getReleaseDate()));
            // The AV template path extra is added only when the group has a template zip URL.
            if(g.getAvTemplateZipUrl() != null) {
                viewer.getIntent().putExtra("pdfAVCustomTemplatePath", PdfFiles.avTemplatePath(g.getId()));
            }
        }
        return viewer;
    }

    /** Opens the issue from page 0. Uses {@link #buildIssueViewer(Issue, int, boolean)} */
    protected final void openIssue(Issue issue) {
        // The boolean result is dropped, so when no file is found nothing further happens here.
        tryOpenIssue(issue, 0, false);
    }
    
    /**
     * Posting to the window's decor view makes onResult run on the UI thread even when this is
     * called from a worker thread; a null result is ignored by the task.
     */
    final void showMessageOnUi(final InitResult result) {
        final UiTask t = new ShowMessageTask(this, result);
        t.attach(this);
        getWindow().getDecorView().post(t);   // post(Runnable) runs on UI-Thread if available

        // Requests a redraw of the decor view; postInvalidate may be called from any thread.
        getWindow().getDecorView().postInvalidate();
    }

    /**
     * Pressing Ok and cancelling both call exitApp, so closing this dialog that way ends the
     * process; errors while showing it are swallowed.
     */
    protected final void showErrorDialog() {
        try {
            final AlertDialog.Builder la = new AlertDialog.Builder(this);
            la.setMessage(getText(ResourceStrings.errorMessage).toString());

            la.setNegativeButton("Ok", new ExitClickListener(this));
            la.setOnCancelListener(new ExitCancelListener(this));

            final AlertDialog alert = la.create();
            alert.show();
        } catch(Throwable t) {
        }
    }


    /**
     * Same exit behaviour as showErrorDialog, with the download error text and a close button.
     */
    protected final void showDownloadErrorDialog() {
        try {
            final AlertDialog.Builder la = new AlertDialog.Builder(this);
            la.setMessage(ResourceStrings.downloadErrorMessage);

            la.setNegativeButton(ResourceStrings.closeButton, new ExitNegativeClickListener(this));
            la.setOnCancelListener(new ExitNegativeCancelListener(this));

            final AlertDialog alert = la.create();
            alert.show();
        } catch(Throwable t) {
        }
    }

    /**
     * Closing or cancelling this warning only finishes the activity; the process keeps running.
     */
    protected final void showWarningDialog() {
        try {
            final AlertDialog.Builder la = new AlertDialog.Builder(this);
            la.setMessage(ResourceStrings.warningMessage);

            la.setNegativeButton(ResourceStrings.closeButton, new FinishClickListener(this));
            la.setOnCancelListener(new FinishCancelListener(this));

            final AlertDialog alert = la.create();
            alert.show();
        } catch(Throwable t) {
        }
    }

    /**
     * The flag is cleared only after showAlert returns, so if showing fails the next call tries
     * again.
     */
    protected final void showFirstRunDialog() {
        try {
            if(firstRun) {
                showAlert(0, ResourceStrings.firstRunMessage, ResourceStrings.okButton, null);
                firstRun = false;
            }
        } catch(Throwable t) {
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; onCreate must have run
     * first.
     */
    public void hideKeyboard(View view) {
        inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * True between onResume and onPause, false otherwise.
     */
    protected final boolean isActivityResumed() {
        return this.resumed;
    }
    
    /**
     * The flag is set before finish so that onDestroy, which runs later, sees it and ends the
     * process.
     */
    public final void exitApp() {
        exitRequested = true;
        finish();
    }

    /**
     * Does nothing before onCreate has built the dialog.
     */
    @Override
    public void showProgress() {
        if(progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * Dismisses only a dialog that is showing, so repeated calls do nothing extra.
     */
    @Override
    public void hideProgress() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Does nothing when helloPopupLayout is 0 or the session is missing or not fresh. Normal and update
     * messages are read and then dismissed.
     */
    public void layoutShowAllHelloMessages(View v) {
        // A layout value of 0 turns hello messages off.
        if(AppConfig.helloPopupLayout == 0) {
            return;
        }
        final InitResult res = App.getInstance().getSession();
        if(res == null || !res.isFresh()) {
            return;
        }
        // The message texts come from static getters on MessageManager, and each dismiss follows
        // its read, so normal and update messages are shown here whether or not they are new.
        final MessageManager hellos = App.getInstance().getSession().getMainJson().getHelloMessages();
        if(hellos != null) {
            String normalMessage = MessageManager.getNormalMessage();
            hellos.dismissNormal();
            String updateMessage = MessageManager.getUpdateMessage();
            hellos.dismissUpdate();

            // The end-of-life message is kept only if some active Token or Download entry belongs
            // to a group in the session's places data; only then is it dismissed. An error during
            // the scan keeps what was found before it.
            String eolMessage = MessageManager.getEolMessage();
            if(eolMessage != null) {
                boolean notify = false;
                try {
                    for(final Entry e : App.getInstance().getCache().getActiveEntries(AppSession.currentDate())) {
                        if (e instanceof Token || e instanceof Download) {
                            if (App.getInstance().getSession().getPlacesJson().findGroup(e.getId()) != null) {// only entries valid for the current app
                                notify = true;
                            }
                        }
                    }
                } catch (Throwable t) {
                    // ignore
                }
                if(!notify) {
                    eolMessage = null;
                } else {
                    hellos.dismissEol();
                }
            }

            // The pager is built only when at least one message is left.
            if(normalMessage != null || updateMessage != null || eolMessage != null) {
                final PagerDialog pagerDialog = new PagerDialog(this, normalMessage, updateMessage, eolMessage, AppConfig.helloPopupLayout);
                if(isHelloPopupEnabled()) {
                    maximizeDialog(pagerDialog);    
                }
                pagerDialog.show();
            }
        }
    }
    
    /**
     * Does nothing when inappPopupLayout is 0 or the session is missing or not fresh. Otherwise shows
     * all pending in-app messages.
     */
    public void layoutShowAllInappMessages(View v) {
        if(AppConfig.inappPopupLayout == 0) {
            return;
        }
        final InitResult res = App.getInstance().getSession();
        if(res == null || !res.isFresh()) {
            return;
        }
        // Pending messages are shown only when the list exists and is not empty.
        if(InappManager.getInstance().getPendingMessages() != null && InappManager.getInstance().getPendingMessages().size() > 0) {
            final PagerDialog pagerDialog = new PagerDialog(this, InappManager.getInstance().getPendingMessages(), AppConfig.inappPopupLayout);
            if(isInappPopupEnabled()) {
                maximizeDialog(pagerDialog);    
            }
            pagerDialog.show();
        }
    }

    /**
     * Like layoutShowAllHelloMessages, but each message is read and dismissed only when the
     * manager reports it as present, so only messages not yet dismissed appear. Messages are read
     * as normal, end-of-life, update, but passed to the pager as normal, update, end-of-life.
     */
    public void layoutShowNewHelloMessages(View v) {
        if(AppConfig.helloPopupLayout == 0) {
            return;
        }
        final InitResult res = App.getInstance().getSession();
        if(res == null || !res.isFresh()) {
            return;
        }
        final MessageManager hellos = res.getMainJson().getHelloMessages();
        if(hellos != null) {
            String normalMessage = null;
            String eolMessage = null;
            String updateMessage = null;

            if(hellos.hasNormalMessage()) {
                normalMessage = MessageManager.getNormalMessage();
                hellos.dismissNormal();
            }

            // The end-of-life message follows the same active-entry rule as in
            // layoutShowAllHelloMessages.
            if(hellos.hasEolMessage()) {
                eolMessage = MessageManager.getEolMessage();
                if(eolMessage != null) {
                    boolean notify = false;
                    try {
                        for(final Entry e : App.getInstance().getCache().getActiveEntries(AppSession.currentDate())) {
                            if (e instanceof Token || e instanceof Download) {
                                if (App.getInstance().getSession().getPlacesJson().findGroup(e.getId()) != null) {// only entries valid for the current app
                                    notify = true;
                                }
                            }
                        }
                    } catch(Throwable t) {
                        // ignore
                    }
                    if(!notify) {
                        eolMessage = null;
                    } else {
                        hellos.dismissEol();
                    }
                }
            }

            if(hellos.hasUpdateMessage()) {
                updateMessage = MessageManager.getUpdateMessage();
                hellos.dismissUpdate();
            }

            if(normalMessage != null || updateMessage != null || eolMessage != null) {
                final PagerDialog pagerDialog = new PagerDialog(P4PActivity.this, normalMessage, updateMessage, eolMessage, AppConfig.helloPopupLayout);
                if(isHelloPopupEnabled()) {
                    maximizeDialog(pagerDialog);    
                }
                pagerDialog.show();
            }
        }
    }
    
    /**
     * Shows only unread in-app messages, with the same layout and session checks as
     * layoutShowAllInappMessages; NewInappMessagesRunnable calls it with a null view.
     */
    public void layoutShowNewInappMessages(View v) {
        if(AppConfig.inappPopupLayout == 0) {
            return;
        }
        final InitResult res = App.getInstance().getSession();
        if(res == null || !res.isFresh()) {
            return;
        }
        if(InappManager.getInstance().getUnread() != null && InappManager.getInstance().getUnread().size() > 0) {
            final PagerDialog pagerDialog = new PagerDialog(P4PActivity.this,
                    InappManager.getInstance().getUnread(), AppConfig.inappPopupLayout);
            if(isInappPopupEnabled()) {
                maximizeDialog(pagerDialog);    
            }
            pagerDialog.show();
        }
    }
    
    /**
     * PayLib sees each result first; the default handling runs only when PayLib does not consume
     * it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(!PayLib.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The item dialog is created here but not shown; its entries come from
        // LayoutIds.pageLayout, and ItemSelectListener maps index 0 to an update and index 1 to
        // opening currentIssue.
        builder.setItems(LayoutIds.pageLayout, new ItemSelectListener(this));
        builder.setTitle(ResourceStrings.selectItemTitle);
        itemDialog = builder.create();

        // The progress dialog spins without a percentage and ignores touches outside it;
        // showProgress and hideProgress drive it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getText(ResourceStrings.progressMessage));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removal works from any stack position; App's current activity is updated only when this
        // instance was still in the stack, to the new top or to null when the stack is empty.
        if(activityStack.remove(this)) {
            App.getInstance().setActivity(activityStack.isEmpty() ? null : activityStack.peek());
        }
        // Only after exitApp; the whole process then ends with status 0.
        if(exitRequested) {
            System.exit(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps isActivityResumed accurate.
        this.resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;

        // Moved to the top on every resume, so an activity that is paused and resumed without
        // stopping appears only once.
        activityStack.remove(this);
        activityStack.push(this);
        // App now reports this activity as current.
        App.getInstance().setActivity(this);
    }

    /**
     * Disables the search button.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pops only when this activity is on top; a covered one stays in the stack until it
        // resumes again or onDestroy removes it.
        if(!activityStack.isEmpty() && activityStack.peek() == this) {
            activityStack.pop();
            App.getInstance().setActivity(activityStack.isEmpty() ? null : activityStack.peek());
        }
    }
    
}

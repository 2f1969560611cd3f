/*
 * Dialog with two modes, chosen by constructor. The three-string constructor builds up to three
 * tabs, each tied to a WebView loaded with base64-encoded HTML, and the Pager*TabListener classes
 * switch which WebView is visible as a tab becomes checked. The message-list constructor hides the
 * tab bar and shows InappMessage objects one at a time through index, currentPage and
 * showCurrentPage, in either the first WebView or a scrolling TextView. It attaches
 * NavClickListener to the previous and next buttons, and isPageAvailable checks an index against
 * the list. Both constructors pick the WebView background color by whether the compact layout is
 * used.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.resources.AnimIds;
import com.obnomex.resources.ViewIds;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.inapp.InappManager;
import com.obnomex.p4p.inapp.InappMessage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a simple pager dialog which is used to display both text and html content.
 *
 */
public class PagerDialog extends Dialog {
    private static final String TAG = PagerDialog.class.getSimpleName();
    private View closeButton;
    private RadioButton firstRadio, secondRadio, thirdRadio;

    private View firstPanel;
    private View navPanel;
    private TextView textView;

    /**
     * Assigned only by the message-list constructor when it gets more than one message; otherwise
     * these stay null.
     */
    ImageButton prevButton, nextButton;
    /**
     * Looked up under the same more-than-one-message condition that showCurrentPage checks before
     * writing to it.
     */
    private TextView pageIndicator;
    /**
     * Message list from the second constructor; it stays null in tab mode, which isPageAvailable
     * treats as having no pages.
     */
    List<InappMessage> pages = null;
    InappMessage currentPage = null;
    /**
     * Zero-based position of currentPage in pages; the indicator shows it plus one.
     */
    int index;
    private View.OnClickListener dismissListener = new PagerDismissListener(this);

    private CompoundButton.OnCheckedChangeListener firstTabListener = new PagerFirstTabListener(this);
    private CompoundButton.OnCheckedChangeListener secondTabListener = new PagerSecondTabListener(this);
    private CompoundButton.OnCheckedChangeListener thirdTabListener = new PagerThirdTabListener(this);
    private final View.OnClickListener navListener = new NavClickListener(this);
    /**
     * webView1 also serves as the HTML page view in message-list mode.
     */
    WebView firstWebView, secondWebView, thirdWebView;

    /**
     * @param context
     */
    public PagerDialog(Context context, String firstText, String secondText, String thirdText, int layoutId) {
        super(context, AnimIds.animDuration);
        setContentView(layoutId);

        // In tab mode the tab bar is shown, and the nav panel is invisible but keeps its space.
        firstPanel = findViewById(R.id.tabBar);
        navPanel = findViewById(R.id.navPanel);
        firstPanel.setVisibility(View.VISIBLE);
        navPanel.setVisibility(View.INVISIBLE);

        // Tab mode shows content only in WebViews, so the text view takes no space.
        textView = (TextView) findViewById(R.id.messageText);
        textView.setVisibility(View.GONE);

        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(dismissListener);

        firstRadio = (RadioButton) findViewById(R.id.tab1);
        firstRadio.setOnCheckedChangeListener(firstTabListener);

        secondRadio = (RadioButton) findViewById(R.id.tab2);
        secondRadio.setOnCheckedChangeListener(secondTabListener);

        thirdRadio = (RadioButton) findViewById(R.id.tab3);
        thirdRadio.setOnCheckedChangeListener(thirdTabListener);

        // Every WebView starts invisible; the text checks below reveal the one belonging to the
        // checked tab.
        firstWebView = (WebView) findViewById(R.id.webView1);
        firstWebView.setVisibility(View.INVISIBLE);
        InappBrowserActivity.attachClient(firstWebView, null, true);

        secondWebView = (WebView) findViewById(R.id.webView2);
        secondWebView.setVisibility(View.INVISIBLE);
        InappBrowserActivity.attachClient(secondWebView, null, true);

        thirdWebView = (WebView) findViewById(R.id.webView3);
        InappBrowserActivity.attachClient(thirdWebView,null,true);
        thirdWebView.setVisibility(View.INVISIBLE);

        // setLayerType exists only from Honeycomb (API 11), so older platforms skip this block.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            firstWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            secondWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            thirdWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        // The first non-null string picks the checked tab: first if present, else second, else
        // third. Listeners are already attached, so setChecked also toggles the WebViews, and the
        // explicit setVisibility repeats that result. A tab with no text is disabled.
        if (firstText == null) {
            firstRadio.setEnabled(false);
        } else {
            firstRadio.setChecked(true);
            firstWebView.setVisibility(View.VISIBLE);
        }

        // E.g. first null and second present: the second tab is checked and the third, even with
        // text, stays unchecked.
        if (secondText == null) {
            secondRadio.setEnabled(false);
        } else if (firstText == null) {
            secondRadio.setChecked(true);
            secondWebView.setVisibility(View.VISIBLE);
        }

        // The third tab is checked only when both earlier strings are null.
        if (thirdText == null) {
            thirdRadio.setEnabled(false);
        } else if ((firstText == null) && (secondText == null)) {
            thirdRadio.setChecked(true);
            thirdWebView.setVisibility(View.VISIBLE);
        }

        // Collects the radios that have content, in tab order, so backgrounds below can be chosen
        // by count and position.
        ArrayList<RadioButton> items = new ArrayList<RadioButton>(5);

        // A tab without text is GONE, so the remaining buttons close up.
        if (firstText == null) {
            firstRadio.setVisibility(View.GONE);
        } else {
            try {
                // The UTF-8 bytes are base64-encoded and loaded with "base64" encoding, so
                // characters such as '%' and '#' need no escaping. UTF-8 is a charset every Java
                // platform must support, so the catch only satisfies the checked exception.
                String strData = Base64.encodeToString(firstText.getBytes("UTF-8"),Base64.DEFAULT);
                firstWebView.loadData(strData, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            items.add(firstRadio);
        }
        if (secondText == null) {
            secondRadio.setVisibility(View.GONE);
        } else {
            try {
                String strData = Base64.encodeToString(secondText.getBytes("UTF-8"),Base64.DEFAULT);
                secondWebView.loadData(strData, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            items.add(secondRadio);
        }
        if (thirdText == null) {
            thirdRadio.setVisibility(View.GONE);
        } else {
            try {
                String strData = Base64.encodeToString(thirdText.getBytes("UTF-8"),Base64.DEFAULT);
                thirdWebView.loadData(strData, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            items.add(thirdRadio);
        }

        // The compact layout drops the nav panel entirely and does not style the tabs by position.
        if (layoutId == R.layout.compactDialog) {
            navPanel.setVisibility(View.GONE);

            // A single tab has nothing to switch to, so its button is made invisible, keeping its
            // space and checked state.
            if (items.size() == 1) {
                // hide the radio button
                RadioButton radio = items.get(0);
                radio.setVisibility(View.INVISIBLE);
            }

            // The compact layout colors all three WebViews with ViewIds.thumbnailView; the other
            // branch uses ViewIds.progressBar.
            firstWebView.setBackgroundColor(this.getContext().getResources().getColor(ViewIds.thumbnailView));
            secondWebView.setBackgroundColor(this.getContext().getResources().getColor(ViewIds.thumbnailView));
            thirdWebView.setBackgroundColor(this.getContext().getResources().getColor(ViewIds.thumbnailView));
        } else {
            firstWebView.setBackgroundColor(this.getContext().getResources().getColor(ViewIds.progressBar));
            secondWebView.setBackgroundColor(this.getContext().getResources().getColor(ViewIds.progressBar));
            thirdWebView.setBackgroundColor(this.getContext().getResources().getColor(ViewIds.progressBar));

            // Backgrounds follow position among the tabs with content. E.g. only the first and
            // third texts give first_stack on tab1 and last_stack on tab3. With zero tabs the
            // default branch changes nothing.
            switch (items.size()) {
                case 1:
                    // hide the radio button
                    RadioButton radio = items.get(0);
                    radio.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    items.get(0).setBackgroundResource(R.drawable.first_stack);
                    items.get(1).setBackgroundResource(R.drawable.last_stack);
                    break;
                case 3:
                    items.get(0).setBackgroundResource(R.drawable.first_stack);
                    items.get(1).setBackgroundResource(R.drawable.mid_stack);
                    items.get(2).setBackgroundResource(R.drawable.last_stack);
                    break;
                default:
            }
        }

    }

    /**
     * @param context
     */
    public PagerDialog(Context context, List<InappMessage> messageList, int layoutId) {
        super(context, AnimIds.animDuration);
        setContentView(layoutId);

        firstPanel = findViewById(R.id.tabBar);
        navPanel = findViewById(R.id.navPanel);

        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(dismissListener);

        // Only webView1 displays pages here; the other two are GONE but still get background
        // colors below.
        firstWebView = (WebView) findViewById(R.id.webView1);
        firstWebView.setVisibility(View.INVISIBLE);
        InappBrowserActivity.attachClient(firstWebView,null,true);

        secondWebView = (WebView) findViewById(R.id.webView2);
        InappBrowserActivity.attachClient(secondWebView,null,true);
        secondWebView.setVisibility(View.GONE);

        thirdWebView = (WebView) findViewById(R.id.webView3);
        InappBrowserActivity.attachClient(thirdWebView,null,true);
        thirdWebView.setVisibility(View.GONE);
        textView = (TextView) findViewById(R.id.messageText);
        textView.setVisibility(View.INVISIBLE);
        // ScrollingMovementMethod lets a long plain-text message scroll inside the TextView.
        textView.setMovementMethod(new ScrollingMovementMethod());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            firstWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            secondWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            thirdWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        // Message-list mode has no tabs, so the tab bar takes no space.
        firstPanel.setVisibility(View.GONE);

        // A null, empty or single-message list keeps the nav panel invisible and leaves
        // prevButton, nextButton and pageIndicator null.
        if (messageList == null || messageList.size() <= 1) {
            navPanel.setVisibility(View.INVISIBLE);

        } else {
            navPanel.setVisibility(View.VISIBLE);

            prevButton = (ImageButton) findViewById(R.id.prevButton);
            prevButton.setOnClickListener(navListener);

            nextButton = (ImageButton) findViewById(R.id.nextButton);
            nextButton.setOnClickListener(navListener);

            pageIndicator = (TextView) findViewById(R.id.pageIndicator);
        }

        // Stores the caller's list reference directly and starts at the first message.
        pages = messageList;
        index = 0;

        // An empty or null list leaves currentPage null, so nothing is shown or confirmed.
        if (pages != null && pages.size() > 0) {
            currentPage = pages.get(index);
            showCurrentPage();
        }

        if (layoutId == R.layout.compactDialog) {
            firstWebView.setBackgroundColor(this.getContext().getResources().getColor(ViewIds.thumbnailView));
            secondWebView.setBackgroundColor(this.getContext().getResources().getColor(ViewIds.thumbnailView));
            thirdWebView.setBackgroundColor(this.getContext().getResources().getColor(ViewIds.thumbnailView));
        } else {
            firstWebView.setBackgroundColor(this.getContext().getResources().getColor(ViewIds.progressBar));
            secondWebView.setBackgroundColor(this.getContext().getResources().getColor(ViewIds.progressBar));
            thirdWebView.setBackgroundColor(this.getContext().getResources().getColor(ViewIds.progressBar));
        }

    }

    /**
     * Renders currentPage and reports it through InappManager.confirm; callers set index and
     * currentPage together before calling. The indicator is written only when pages holds more
     * than one message, matching when it was looked up; e.g. index 1 of 3 reads "2 / 3".
     */
    final void showCurrentPage() {
        if (currentPage != null) {
            if (pages.size() > 1) {
                pageIndicator.setText(new StringBuilder().append(index + 1).append(" / ").append(pages.size()).toString());
            }

            // Only the exact string "HTML" selects the WebView; any other format is shown as plain
            // text.
            if (currentPage.getFormat().equals("HTML")) {
                textView.setVisibility(View.INVISIBLE);
                firstWebView.setVisibility(View.VISIBLE);

                try {
                    // Prefers the HTML URL and falls back to the message text, which is then
                    // loaded as a URL. confirm runs only if loadUrl returns, since any exception
                    // ends the step silently.
                    String url = currentPage.getHtmlUrl();
                    if(url == null) {
                        url = currentPage.getMessageText();
                    }
                    firstWebView.loadUrl(url);
                    InappManager.getInstance().confirm(null, currentPage);
                } catch (Exception e) {
                }
            } else {
                try {
                    // Plain text swaps the views and sets the text; any exception likewise skips
                    // confirm without a trace.
                    textView.setVisibility(View.VISIBLE);
                    firstWebView.setVisibility(View.INVISIBLE);
                    textView.setText(currentPage.getMessageText());
                    InappManager.getInstance().confirm(null, currentPage);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Whether the given index points at a message in the page list.
     */
    static boolean isPageAvailable(PagerDialog dialog, int pageIndex) {
        // E.g. with 3 pages, indices 0 to 2 are available, while -1, 3 or a null list are not.
        return dialog.pages != null && pageIndex >= 0 && pageIndex < dialog.pages.size();
    }
}

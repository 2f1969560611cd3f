/*
 * Builds a two-tab help dialog from a layout resource: a close view, two radio tabs and two
 * WebViews, one for each string. The constructor attaches DialogDismissListener and both tab
 * listeners before any tab is checked, so its setChecked calls immediately swap the WebViews'
 * visibility. Which tabs and views stay visible depends on which of the two strings is non-null,
 * and each non-null string is then loaded as HTML into its own WebView.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.obnomex.R;
import com.obnomex.resources.AnimIds;

/**
 * This class implements a simple help dialog which is used to display both text and html content.
 *
 */
public final class HelpDialog extends Dialog {
    private View closeButton;
    private RadioButton firstRadio, secondRadio;
    private View.OnClickListener dismissListener = new DialogDismissListener(this);
    private CompoundButton.OnCheckedChangeListener firstRadioListener = new FirstTabListener(this);
    private CompoundButton.OnCheckedChangeListener secondRadioListener = new SecondTabListener(this);
    WebView firstView, secondView;

    /**
     * @param context
     * @param helpText
     * @param helpContent
     * @param layoutId
     */
    public HelpDialog(Context context, String helpText, String helpContent, int layoutId) {
        super(context, AnimIds.animDuration);
        setContentView(layoutId);
        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(dismissListener);
        firstRadio = (RadioButton) findViewById(R.id.tab1);
        firstRadio.setOnCheckedChangeListener(firstRadioListener);
        secondRadio = (RadioButton) findViewById(R.id.tab2);
        secondRadio.setOnCheckedChangeListener(secondRadioListener);
        firstView = (WebView) findViewById(R.id.webView1);
        secondView = (WebView) findViewById(R.id.webView2);
        // With both strings, the tabs stay visible and checking the first fires FirstTabListener,
        // which shows webView1 and hides webView2.
        if ((helpText != null) && (helpContent != null)) {
            firstRadio.setVisibility(View.VISIBLE);
            secondRadio.setVisibility(View.VISIBLE);
            firstRadio.setChecked(true);
        } else if (helpText != null) {
            // display only text, hide radio buttons and the content view
            firstRadio.setVisibility(View.INVISIBLE);
            secondRadio.setVisibility(View.INVISIBLE);
            firstRadio.setChecked(true);
            secondView.setVisibility(View.INVISIBLE);
        } else if (helpContent != null) {
            firstRadio.setVisibility(View.INVISIBLE);
            secondRadio.setVisibility(View.INVISIBLE);
            secondRadio.setChecked(true);
            firstView.setVisibility(View.INVISIBLE);
        } else {
            firstRadio.setVisibility(View.INVISIBLE);
            secondRadio.setVisibility(View.INVISIBLE);
            secondView.setVisibility(View.INVISIBLE);
            firstView.setVisibility(View.INVISIBLE);
        }
        if (helpText != null) {
            // Without a base64 encoding argument, loadData treats the data as URL-encoded. '%' is
            // escaped first so the '%' introduced by '%23' is not escaped again, and '#' is
            // escaped so it is not read as a fragment start; e.g. "50% #1" becomes "50%25 %231".
            firstView.loadData(helpText.replace("%", "%25").replace("#", "%23"), "text/html; charset=UTF-8", null);
        }
        if (helpContent != null) {
            secondView.loadData(helpContent.replace("%", "%25").replace("#", "%23"), "text/html; charset=UTF-8", null);
        }
    }

}

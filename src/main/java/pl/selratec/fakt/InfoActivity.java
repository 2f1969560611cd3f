/*
 * Shows the impressum page in a WebView and reloads it on every resume. It uses the text from the
 * app's file helper when present, and the bundled asset file otherwise.
 */
package pl.selratec.fakt;

import android.os.Bundle;
import android.webkit.WebView;

import com.obnomex.p4p.App;

public class InfoActivity extends CBActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ScreenLayoutHolder.info);
        webView = (WebView) findViewById(ViewIdHolder.webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String rtf = App.getInstance().getFileHelper().getText("impressum.html");

        if (rtf == null) webView.loadUrl("file:///android_asset/impressum.html");
        else {
            // "%" is escaped before "#", so the "%23" produced for "#" is not escaped again.
            // loadData would otherwise read a raw "%" as the start of an escape and "#" as the
            // start of a fragment.
            webView.loadData(rtf.replace("%", "%25").replace("#", "%23"), "text/html; charset=UTF-8", null);
        }
    }
}

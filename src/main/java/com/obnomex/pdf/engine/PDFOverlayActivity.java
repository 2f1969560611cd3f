/*
 * Overlay shown over a document: title, a horizontal strip of page thumbnails, a bookmark toggle,
 * two page buttons and optional close and export buttons. The base class calls onDataReady once
 * document data is available, and views are found through the protected resource-id fields so a
 * subclass can swap them. While resumed, the activity is the overlay service's listener; if no
 * service exists, one is started with the init action, and onChanged posts a refresh to the UI
 * thread. Results go back to the caller only through finishWithExit and finishWithPage, told apart
 * by the intent action.
 */
package com.obnomex.pdf.engine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnomex.doc.engine.DocOverlayActivity;
import com.obnomex.doc.engine.DocOverlayService;
import com.obnomex.doc.engine.DocPageGenService;
import com.obnomex.uilib.HorizontalListView;
import com.obnomex.R;

import pl.selratec.fakt.TextIdHolder;
import pl.selratec.fakt.StringIdHolder;

public class PDFOverlayActivity extends DocOverlayActivity implements com.obnomex.doc.engine.OnChangedListener {

    /**
     * Resource ids of the overlay layout and its page row; a subclass may assign others before
     * onDataReady runs.
     */
    protected int layoutRes = R.layout.pdf_overlay;
    protected String titlePageLabel = "Strona tytu\ufffdowa";
    /**
     * Page labels; pageRangeFormat takes the first and last page of a spread as its two arguments,
     * and pageFormat takes one page.
     */
    protected String lastPageLabel = "Ostatnia strona";
    protected String pageRangeFormat = "Strony %1$s-%2$s";
    protected String pageFormat = "Strona %s";
    protected String loadingText;
    protected int optionButtonRes = R.id.overlayClose;
    protected int extraButtonRes = R.id.overlayExport;
    protected int menuRes = R.layout.pdf_overlay_page;
    protected int titleRes = R.id.overlayTitle;
    protected int counterRes = R.id.overlayPageSpread;
    /**
     * Created in onDataReady as an indeterminate dialog showing loadingText.
     */
    protected ProgressDialog progressDialog;
    protected Button extraButton;
    protected int overlayRes = R.id.overlayBackground;
    protected int listRes = R.id.overlayPages;
    protected int bookmarkButtonRes = R.id.overlayBookmark;
    protected int prevButtonRes = R.id.overlayAddBookmark;
    protected int nextButtonRes = R.id.overlayRemoveBookmark;
    protected int topPanelRes = R.id.overlayAddPanel;
    protected int bottomPanelRes = R.id.overlayRemovePanel;
    protected int spinnerRes = R.id.overlayPageMarker;
    protected int toolbarRes = R.id.overlayPageTitle;
    protected int dividerRes = R.id.overlayPageThumb;
    protected int bookmarkOffRes = R.drawable.bookmark_off;
    protected int bookmarkOnRes = R.drawable.bookmark_on;
    protected Button optionButton;
    protected TextView title;
    protected View overlayView;
    protected HorizontalListView pageStrip;
    protected PageListAdapter pageAdapter;
    protected ImageButton bookmarkButton;
    protected Button prevButton;
    protected Button nextButton;
    protected View topPanel;
    protected View bottomPanel;
    /**
     * Null until onDataReady builds it; onDestroy unregisters it.
     */
    protected DocPageGenService.DocPageGenInterface pageGen = null;

    // Closes the overlay and tells the caller to leave the document.
    static void finishWithExit(PDFOverlayActivity activity) {
        // The intent action tells the caller which outcome occurred.
        activity.setResult(RESULT_OK, new Intent("ACT_EXIT"));
        activity.finish();
    }

    // Closes the overlay and tells the caller which page was picked.
    static void finishWithPage(PDFOverlayActivity activity, int pageIdx) {
        Intent intent = new Intent("ACT_SELECT_PAGE");
        // The chosen page index travels in the PDF_CURR_PAGE_IDX extra, read by the caller from
        // the result intent.
        intent.putExtra("PDF_CURR_PAGE_IDX", pageIdx);
        activity.setResult(RESULT_OK, intent);
        activity.finish();
    }

    @Override
    protected final void onDataReady() {
        setContentView(layoutRes);
        loadingText = getString(StringIdHolder.loadingText);
        optionButton = (Button) findViewById(optionButtonRes);
        // The option and extra buttons may be absent from a layout, so they are null-checked; the
        // other views are used as found.
        if (optionButton != null) {
            optionButton.setOnClickListener(clickListener);
        }
        title = (TextView) findViewById(titleRes);
        title.setText(getPdfTitle());
        overlayView = findViewById(overlayRes);
        overlayView.setOnClickListener(clickListener);
        pageStrip = (HorizontalListView) findViewById(listRes);
        pageAdapter = new PageListAdapter(this, getPageProps());
        pageStrip.attachAdapter(pageAdapter);
        pageStrip.setOnItemClickListener(itemClickListener);
        bookmarkButton = (ImageButton) findViewById(bookmarkButtonRes);
        // The bookmark toggle is live only when neither range bound is set (both -1). Otherwise it
        // is hidden with INVISIBLE, so it keeps its place in the layout.
        if (getRangeStart() == -1 && getRangeEnd() == -1) {
            bookmarkButton.setOnClickListener(clickListener);
        } else {
            bookmarkButton.setVisibility(View.INVISIBLE);
        }
        prevButton = (Button) findViewById(prevButtonRes);
        prevButton.setOnClickListener(clickListener);
        nextButton = (Button) findViewById(nextButtonRes);
        nextButton.setOnClickListener(clickListener);
        topPanel = findViewById(topPanelRes);
        bottomPanel = findViewById(bottomPanelRes);
        // The icon starts out showing whether the current page is already bookmarked.
        if (getBookmarks().hasId(getCurrentPageIdx())) {
            bookmarkButton.setImageResource(bookmarkOnRes);
        } else {
            bookmarkButton.setImageResource(bookmarkOffRes);
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(loadingText);
        progressDialog.setIndeterminate(true);
        pageGen = new PageGenCallback(this, this);
        extraButton = (Button) findViewById(extraButtonRes);
        if (extraButton != null) {
            extraButton.setOnClickListener(clickListener);
        }
    }

    @Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		pageGen.unregister();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		DocOverlayService os = DocOverlayService.getInstance();
		if (os != null) {
			// Detaches on pause so the service stops calling onChanged while the activity is not
			// in front.
			os.setListener((com.obnomex.doc.engine.OnChangedListener) null);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DocOverlayService os = DocOverlayService.getInstance();
		if (os != null)  {
			os.setListener(this);
		} else {
			// The init intent carries the document name, page count and thumbnail size: width
			// unbounded (Integer.MAX_VALUE) and height taken from a dimension resource.
			Intent i = new Intent(getBaseContext(), com.obnomex.doc.engine.DocEngineConstants.overlayServiceClass);
			i.setAction(com.obnomex.doc.engine.DocEngineConstants.actionInit);
			i.putExtra("DocPath", getPdfName());
			i.putExtra("DocThumbWidth", Integer.MAX_VALUE);
			i.putExtra("DocThumbHeight", getResources().getDimensionPixelSize(TextIdHolder.buttonId));
			i.putExtra("DocPageCount", getPageProps().length);
			startService(i);
		}
	}
	
	/**
	 * Field initialisers run during construction, so both listeners exist before onDataReady
	 * attaches them.
	 */
	private View.OnClickListener clickListener = new OverlayClickListener(this);
	
	@Override
	public final void onChanged() {
		// Service callbacks may arrive off the UI thread, so the view refresh is posted to it.
		runOnUiThread(new DataSetChangedRunnable(this));
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new OverlayItemClickListener(this);
	
}

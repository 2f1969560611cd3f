/*
 * Holds the screens for one registration. The constructor takes the context and the reader screen,
 * and the optional index, article and HTML5 screens are set before register(). register() passes
 * all of them to PdfFiles, then writes fixed engine classes into static fields of
 * DocEngineConstants. The setters must run before register(), which reads the fields once. Any
 * screen that was not set is passed as null.
 */
package com.obnomex.pdf;

import android.content.Context;

import com.obnomex.doc.engine.DocEngineConstants;
import com.obnomex.doc.engine.DocOverlayService;
import com.obnomex.doc.engine.DocPageGenService;
import com.obnomex.pdf.engine.Html5Activity;
import com.obnomex.pdf.engine.PDFArticleViewActivity;
import com.obnomex.pdf.engine.PDFOverlayActivity;

/**
 * Collects the app's reader screens; register() hands them to PdfFiles and names the doc-engine
 * viewer's screens and services in DocEngineConstants.
 */
public final class ReaderRouter {

	final Context context;
	final Class readerClass;
	Class indexClass;
	Class articleClass;
	Class html5Class;

	public ReaderRouter(final Context context, final Class readerClass) {
		this.context = context;
		this.readerClass = readerClass;
	}

	public final void setIndexActivity(final Class indexClass) {
		this.indexClass = indexClass;
	}

	public final void setArticleActivity(final Class articleClass) {
		this.articleClass = articleClass;
	}

	public final void setHtml5Activity(final Class html5Class) {
		this.html5Class = html5Class;
	}

	/**
	 * The DocEngineConstants writes ignore the collected classes. Every call sets the same five
	 * engine classes, so a second call only repeats them.
	 */
	public final void register() {
		PdfFiles.getInstance().register(context, readerClass, indexClass, articleClass, html5Class);
		DocEngineConstants.overlayServiceClass = DocOverlayService.class;
		DocEngineConstants.viewServiceClass = PDFOverlayActivity.class;
		DocEngineConstants.pageGenServiceClass = DocPageGenService.class;
		DocEngineConstants.articleActivityClass = PDFArticleViewActivity.class;
		DocEngineConstants.htmlActivityClass = Html5Activity.class;
	}
}

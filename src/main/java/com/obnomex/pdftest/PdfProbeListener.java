/*
 * Receives a current-date result and passes its value to the app, together with the group's newest
 * document, to activate the probe subscription; the last argument is false here.
 */
package com.obnomex.pdftest;

import com.obnomex.p4p.ApiResult;
import com.obnomex.p4p.CurrentDateListener;
import com.obnomex.p4p.CurrentDateResult;
import com.obnomex.p4p.cache2.Group;

final class PdfProbeListener implements CurrentDateListener {

	final PdfTestApp app;
	private final Group product;

	PdfProbeListener( PdfTestApp a, Group group ) {
		app = a;
		product = group;
	}

	@Override
	public final void onResult( ApiResult<CurrentDateResult> entity ) {
		app.activateProbeAbo( product.getNewestDocument(), entity.value, false );
	}

}

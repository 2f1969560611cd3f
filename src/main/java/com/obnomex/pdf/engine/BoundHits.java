/*
 * Carries four edge flags (left, top, right and bottom), all false when constructed, together with
 * the PdfView it was created for.
 */
package com.obnomex.pdf.engine;

final class BoundHits {
	final PdfView pdfView;
	boolean left;
	boolean top;
	boolean right;
	boolean bottom;

	BoundHits(PdfView pdfView) {
		left = false;
		top = false;
		right = false;
		bottom = false;
		this.pdfView = pdfView;
	}

	@Override
	public final String toString() {
		return "BoundHits [left=" + left + ", top=" + top + ", right=" + right
				+ ", bottom=" + bottom + "]";
	}

}

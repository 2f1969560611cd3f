/*
 * Document key lookup entry; pdfDocument stays -1 when the reply names only a place.
 */
package com.obnomex.p4p;

import java.util.Date;

public final class PdfDocumentEntry {
	
	public String documentKey;
	public int pdfPlace;
	public int days;
	public int pdfDocument = -1;
	
	public Date date;

}

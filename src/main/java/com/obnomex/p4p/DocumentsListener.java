/*
 * Callback that receives the document entries loaded for a document key.
 */
package com.obnomex.p4p;

import java.util.Vector;

public interface DocumentsListener {

	public void onResult(ApiResult<Vector<PdfDocumentEntry>> result); 
	
}

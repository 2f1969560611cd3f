package com.obnomex.pdftest;

import android.content.Intent;
import android.view.View;

import com.obnomex.p4p.cache.CacheManager;
import com.obnomex.pdf.engine.PPDFActivity;

/**
 * The open button: shows the chosen file in the doc-engine viewer, with the two option boxes as
 * its portrait and landscape 50% zoom flags.
 */
final class FileOpenClickListener implements View.OnClickListener {

	final FileOpenerActivity activity;

	FileOpenClickListener( FileOpenerActivity activity ) {
		this.activity = activity;
	}

	@Override
	public final void onClick( View v ) {
		Intent intent = new Intent( activity, PPDFActivity.class );
		intent.putExtra( "PDFNAME", activity.file.getAbsolutePath() );
		intent.putExtra( "PDFTITLE", activity.file.getName() );
		intent.putExtra( "pdfPortrait50zoom", activity.firstOptionBox.isChecked() );
		intent.putExtra( "pdfLandscape50zoom", activity.secondOptionBox.isChecked() );
		// The file's bookmarks are grouped under its modification time, in row 0, which is no
		// issue's id: the Bookmarks tab lists only issues' bookmarks, and these stay in this viewer.
		intent.putExtra( "PDF_BOOKMARKS_PREFFIX", CacheManager.buildFileName( 0, 0, activity.file.lastModified() ) );
		activity.startActivity( intent );
	}
}

/*
 * Shows the path of the file given as the launching intent's data URI, and wires an open button
 * and two option checkboxes. The button's listener is built with this activity, which gives it
 * access to file and to the package-visible checkboxes.
 */
package com.obnomex.pdftest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnomex.resources.ResourceIds;
import com.obnomex.resources.ResourceLayouts;

import java.io.File;

public class FileOpenerActivity extends Activity {

	File file;

	private TextView pathView;
	private Button openButton;

	CheckBox secondOptionBox;
	CheckBox firstOptionBox;

	/**
	 * Created during field initialization, before onCreate runs, and attached to the open button
	 * there.
	 */
	private View.OnClickListener buttonClickListener = new FileOpenClickListener( this );

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		Intent intent = getIntent();
		if ( intent != null ) {
			Uri uri = intent.getData(); // assume IntentType=File
			if ( uri != null ) {
				// Only the URI's path part is used, so the data is read as a file path; the views
				// are looked up only after setContentView, because findViewById needs the layout.
				file = new File( uri.getPath() );
				setContentView( ResourceLayouts.fileOpener );
				pathView = (TextView) findViewById( ResourceIds.filePath );
				pathView.setText( file.getAbsolutePath() );
				openButton = (Button) findViewById( ResourceIds.openButton );
				openButton.setOnClickListener( buttonClickListener );
				secondOptionBox = (CheckBox) findViewById( ResourceIds.secondOption );
				firstOptionBox = (CheckBox) findViewById( ResourceIds.firstOption );
			}
		}
	}
}

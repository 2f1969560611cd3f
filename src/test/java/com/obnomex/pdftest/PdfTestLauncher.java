package com.obnomex.pdftest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.PublisherServer;

/**
 * Launcher of the test app: starts the publisher server stand-in, builds PdfTestMainActivity
 * under Robolectric with PdfTestApp as application, runs the main looper until the archive grid
 * has loaded, prints the texts on screen and saves the window as target/pdftest-main.png.
 * Run: mvn -B test -Dtest=PdfTestLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith( RobolectricTestRunner.class )
@Config( application = PdfTestApp.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class PdfTestLauncher {

	@After
	public void tearDown() {
		PublisherServer.stop();
	}

	private static boolean hasCover( View cell ) {
		Drawable cover = ( (ArchivItemHolder) cell.getTag() ).coverView.getDrawable();
		return cover instanceof BitmapDrawable && ( (BitmapDrawable) cover ).getBitmap() != null;
	}

	@Test
	public void launch() throws Exception {
		// the first native image decode sets up the graphics natives; the app's image loader
		// threads must not do it at the same moment
		BitmapFactory.decodeFile( "src/main/res/drawable/notification_icon.png" );
		PdfTestHost.setUp();
		PdfTestMainActivity main = PdfTestHost.startMain();
		final PdfTestArchivFragment archive = PdfTestHost.archive( main );
		try {
			PdfTestHost.await( () -> archive.gridView.getChildCount() > 0 && hasCover( archive.gridView.getChildAt( 0 ) ) );
		} catch ( AssertionError noCover ) {
			System.out.println( "(the covers have not loaded)" );
		}

		View window = main.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		PdfTestHost.collectTexts( window, texts );
		System.out.println( "---- " + main.getClass().getSimpleName() + " shows:" );
		for ( String text : texts ) {
			System.out.println( text );
		}

		Bitmap bitmap = Bitmap.createBitmap( window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888 );
		window.draw( new Canvas( bitmap ) );
		File png = new File( "target/pdftest-main.png" );
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream( png );
		try {
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		} finally {
			out.close();
		}
		System.out.println( "---- window saved to " + png.getAbsolutePath() );
	}
}

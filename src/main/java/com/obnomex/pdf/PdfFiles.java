package com.obnomex.pdf;

import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * The reader's registry: the screen classes handed in by ReaderRouter, the files of the article
 * templates, and the last page read of each document.
 */
public final class PdfFiles {

	private static final PdfFiles instance = new PdfFiles();

	private Context context;
	private File baseDir;

	public Class readerActivityClass;
	/** The page index screen; article media open only while it is set. */
	public Class articleIndex;
	public Class articleActivityClass;
	public Class html5ActivityClass;

	public static PdfFiles getInstance() {
		return instance;
	}

	final void register(final Context context, final Class reader, final Class index,
			final Class article, final Class html5) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.baseDir = this.context.getFilesDir();
		readerActivityClass = reader;
		articleIndex = index;
		articleActivityClass = article;
		html5ActivityClass = html5;
	}

	/**
	 * Remembers the raw page last shown of the document.
	 */
	public final void saveLastPage(final int docId, final int rawPage) {
		if (context != null) {
			context.getSharedPreferences("pdfLastPage", Context.MODE_PRIVATE).edit()
					.putInt(Integer.toString(docId), rawPage).apply();
		}
	}

	/**
	 * Where the shared article templates are unpacked.
	 */
	public static File getDefaultTemplateDirectory() {
		return new File(instance.baseDir, "pdfAV");
	}

	/**
	 * Where the shared article templates zip is downloaded.
	 */
	public static File getTemplatesZipFile() {
		return new File(instance.baseDir, "pdfAV.zip");
	}

	/**
	 * The article template folder of a publication group.
	 */
	public static String avTemplatePath(final int groupId) {
		return new File(getDefaultTemplateDirectory(), Integer.toString(groupId)).getAbsolutePath();
	}

	/**
	 * A viewer that opens the file (a PDF, or the folder of a page-per-download document) in the
	 * registered reader.
	 */
	public static PdfViewer open(final Context context, final File file) {
		final Intent intent = new Intent(context, instance.readerActivityClass);
		intent.putExtra("PDF_FILE_PATH", file.getAbsolutePath());
		return new PdfViewer(context, intent);
	}
}

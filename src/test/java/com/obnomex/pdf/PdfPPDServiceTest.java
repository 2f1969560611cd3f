/*
 * Tests page-per-download reading, where a folder holds PagesMap.json describing two pages and
 * only the first page's PDF is present. The first test serves the second page as a zip from a
 * local HTTP server and opens the reader with a URL template. It then runs the PdfPPDService that
 * the reader started and waits for the progress bar to read 2 / 2. The second test checks that
 * setValidPages decides whether a page file that is present gets opened.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.res.ResourceIds;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfPPDServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ReaderFixture.register();
	}

	/** A page-per-download folder "55" of two pages whose first page is already there. */
	private File ppdDir() throws Exception {
		File dir = new File(tmp.getRoot(), "55");
		dir.mkdirs();
		// Each page entry gives its number, its real page number and an A4-sized Box as a string.
		// format fills both numbers, so key "1" maps to page 1 and key "2" to page 2.
		String page = "{\"PageNumber\":%d,\"RealPageNumber\":%d,\"DoublePage\":false,\"Box\":\"{0, 0, 595, 842}\"}";
		Files.write(new File(dir, "PagesMap.json").toPath(), ("{\"1\":" + String.format(page, 1, 1) + ",\"2\":"
				+ String.format(page, 2, 2) + "}").getBytes(StandardCharsets.UTF_8));
		// Page files are named folder.page.pdf, here 55.1.pdf; 55.2.pdf is left out so page 2 is
		// missing.
		ReaderFixture.writePdf(new File(dir, "55.1.pdf"), ReaderFixture.A4);
		return dir;
	}

	/** Pages missing on opening are downloaded and shown as they arrive, with an "n / max" bar. */
	@Test
	public void pagesAppearAsTheyArrive() throws Exception {
		File dir = ppdDir();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		// The zip entry carries the same name that the page file must have in the folder.
		out.putNextEntry(new ZipEntry("55.2.pdf"));
		out.write(Files.readAllBytes(ReaderFixture.writePdf(new File(tmp.getRoot(), "p2.pdf"), ReaderFixture.A4).toPath()));
		out.close();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/parts/55.2.zip", exchange -> {
			exchange.sendResponseHeaders(200, zip.size());
			exchange.getResponseBody().write(zip.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			PdfViewer viewer = PdfFiles.open(app, dir);
			viewer.getIntent().putExtra("ppdUrlTemplate",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/parts/55.%s.zip");
			PdfReaderActivity reader = ReaderFixture.open(viewer);
			final PdfDocument doc = (PdfDocument) PdfReaderActivity.getDocument();
			assertEquals(2, doc.getPageCount());
			assertNotNull(doc.getPageCore(0));
			// Page index 1 has no file yet, so it has no page core before the download.
			assertNull(doc.getPageCore(1));

			// Opening the reader with a missing page is expected to have started PdfPPDService.
			// The test runs the service itself because started services are not run on their own
			// here.
			Intent start = shadowOf(app).getNextStartedService();
			assertEquals(PdfPPDService.class.getName(), start.getComponent().getClassName());
			Robolectric.buildService(PdfPPDService.class, start).create().startCommand(0, 1);

			final TextView bar = (TextView) reader.findViewById(ResourceIds.progress_top).findViewById(ResourceIds.progress_text);
			// The bar is expected to read 2 / 2 once the second page has arrived, and only then is
			// that page's core checked.
			ReaderFixture.waitFor(() -> "2 / 2".equals(bar.getText().toString()));
			assertNotNull(doc.getPageCore(1));
		} finally {
			server.stop(0);
		}
	}

	/** A page marked invalid is not opened even when its file is there. */
	@Test
	public void invalidPagesAreNotOpened() throws Exception {
		File dir = ppdDir();
		// Here both page files exist, so only the valid-page flags decide whether page 2 opens.
		ReaderFixture.writePdf(new File(dir, "55.2.pdf"), ReaderFixture.A4);
		PdfDocument doc = new PdfDocument(dir);
		doc.open();
		doc.setValidPages(new boolean[] { true, false });
		assertNotNull(doc.getPageCore(0));
		assertNull(doc.getPageCore(1));
		doc.setValidPages(new boolean[] { true, true });
		assertNotNull(doc.getPageCore(1));
	}
}

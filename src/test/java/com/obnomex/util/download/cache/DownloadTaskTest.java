package com.obnomex.util.download.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obnomex.p4p.AppConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private volatile String rangeSeen;
    private byte[] zip;
    // The task keeps its listeners in a weak map: the test holds this one, as App and IssueDownload hold theirs.
    private CompletionListener onDone;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void resumesFromPartialFileAndUnpacks() throws Exception {
        byte[] pdf = new byte[200000];
        new Random(7).nextBytes(pdf);
        String url = serve(pdf);
        CacheEntry entry = DownloadManager.getInstance().createEntry("42", url, "v1", zip.length);
        int half = zip.length / 2;
        entry.getDir().mkdirs();
        try (FileOutputStream out = new FileOutputStream(entry.getPackFile())) {
            out.write(zip, 0, half);
        }

        assertEquals(3, download(entry));
        assertEquals("bytes=" + half + "-", rangeSeen);
        assertFalse(entry.getPackFile().exists());
        assertTrue(Arrays.equals(pdf, Files.readAllBytes(new File(entry.getDir(), "42.pdf").toPath())));
        assertEquals(1, entry.listFiles().length);
    }

    /** A finished issue whose version changed downloads again once the update is committed, as the archive's update does. */
    @Test
    public void changedEntryDownloadsAgainAfterCommit() throws Exception {
        String url = serve(new byte[] { 1, 2, 3 });
        assertEquals(3, download(DownloadManager.getInstance().createEntry("42", url, "v1", zip.length)));
        // the next start finds the finished first version and is asked for the second
        DownloadManager.init(RuntimeEnvironment.getApplication(), tmp.getRoot());
        CacheEntry entry = DownloadManager.getInstance().createEntry("42", url, "v2", zip.length);
        assertEquals(3, entry.getStatus());
        entry.commit();
        assertEquals(0, entry.getStatus());
        assertEquals(3, download(entry));
        assertTrue(new File(entry.getDir(), "42.pdf").isFile());
    }

    /**
     * Serves a zip holding pdf as 42.pdf, from the Range header's offset when one is sent, and sets
     * up the config and download manager a download needs. Returns the zip's url.
     */
    private String serve(byte[] pdf) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ZipOutputStream zo = new ZipOutputStream(bo);
        zo.putNextEntry(new ZipEntry("42.pdf"));
        zo.write(pdf);
        zo.closeEntry();
        zo.close();
        zip = bo.toByteArray();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/42.zip", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            rangeSeen = range;
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
            exchange.sendResponseHeaders(range == null ? 200 : 206, zip.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip, from, zip.length - from);
            }
        });
        server.start();

        AppConfig.instance = new AppConfig("app", "1.0", "App", "k1", "user", "pass", "http://127.0.0.1", 900,
                null, null, "k2", "k3", null, null, null);
        // The user agent is built from the running App; this test runs a plain Application.
        Field agent = AppConfig.class.getDeclaredField("cachedUserAgent");
        agent.setAccessible(true);
        agent.set(AppConfig.instance, "test-agent");
        DownloadManager.init(RuntimeEnvironment.getApplication(), tmp.getRoot());
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/42.zip";
    }

    /** Starts the entry's task, waits until it ends and returns the entry's status then. */
    private int download(CacheEntry entry) throws Exception {
        final boolean[] completed = new boolean[1];
        DownloadScheduler task = entry.getTask(true);
        onDone = s -> completed[0] = true;
        task.addCompletionListener(onDone);
        assertTrue(task.start());
        for (long end = System.currentTimeMillis() + 60000; !completed[0] && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(completed[0]);
        return entry.getStatus();
    }
}

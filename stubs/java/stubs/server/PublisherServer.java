package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the publisher's server, which can't be had: a small HTTP server on 127.0.0.1
 * (JDK com.sun.net.httpserver) that serves every endpoint the two apps call. Each answer is
 * computed from the data folder (stubs/server-data, see its server.properties) and from the
 * requests the server got: the companies list with this server's URLs, the catalog built from
 * the issue folders, covers, issue zips (Range answered with 206), page-by-page parts, media,
 * the article template,
 * App-IDs per device, payments, purchase verification, coupons, the trial date from its own
 * clock, download reports, in-app and hello messages, and the push server's opcodes.
 *
 * <p>Tests and launchers call {@link #start(int)} and {@link #stop()}; {@link #main} runs it alone.
 */
public final class PublisherServer {

    /** The port of the server.properties in the data folder; the apps' settings name the same. */
    public static final int DEFAULT_PORT = 18765;

    private static PublisherServer running;

    private final HttpServer http;
    private final ExecutorService executor;
    private final File dataDir;
    private final int port;
    private final Accounts accounts = new Accounts();
    private volatile Publication cached;

    private PublisherServer(int port, File dataDir) throws IOException {
        this.port = port;
        this.dataDir = dataDir;
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "publisher-server");
                t.setDaemon(true);
                return t;
            }
        });
        this.http.setExecutor(executor);
        this.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
    }

    /** Starts the server on the port of its data folder's settings. */
    public static synchronized void start() throws IOException {
        File dir = findDataDir();
        start(Integer.parseInt(Publication.load(new File(dir, "server.properties"))
                .getProperty("port", Integer.toString(DEFAULT_PORT)).trim()));
    }

    /** Starts the server on 127.0.0.1:port, unless it already runs there. */
    public static synchronized void start(int port) throws IOException {
        if (running != null) {
            if (running.port == port) {
                return;
            }
            stop();
        }
        PublisherServer s = null;
        // another test run on this machine may hold the port for a while: wait up to a minute
        for (int tries = 0; s == null; tries++) {
            try {
                s = new PublisherServer(port, findDataDir());
            } catch (java.net.BindException e) {
                if (tries >= 240) {
                    throw e;
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        s.http.start();
        running = s;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            start(Integer.parseInt(args[0]));
        } else {
            start();
        }
        System.out.println("Publisher server stand-in on http://127.0.0.1:" + running.port
                + "/ with data from " + running.dataDir.getAbsolutePath());
    }

    /** The data folder: system property server.data, else stubs/server-data of this project. */
    private static File findDataDir() {
        String p = System.getProperty("server.data");
        if (p != null) {
            return new File(p);
        }
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server-data");
            if (new File(f, "server.properties").isFile()) {
                return f;
            }
        }
        throw new IllegalStateException("stubs/server-data not found; set -Dserver.data=<folder>");
    }

    // ------------------------------------------------------------------ helpers

    /** The server's own clock. */
    private static long now() {
        return new Date().getTime();
    }

    private static String dateTime(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    private static String day(long t) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t));
    }

    private String base() {
        return "http://127.0.0.1:" + port;
    }

    private Publication publication() throws IOException {
        Publication p = new Publication(dataDir, now());
        Publication old = cached;
        // keep the made zips while the data and the day stay the same
        if (old != null && old.catalogStamp() == p.catalogStamp()) {
            return old;
        }
        cached = p;
        return p;
    }

    private Properties settings() throws IOException {
        return publication().settings;
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        parse(ex.getRequestURI().getRawQuery(), m);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bos.write(buf, 0, n);
            }
            parse(new String(bos.toByteArray(), StandardCharsets.ISO_8859_1), m);
        }
        return m;
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.length() == 0) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }

    private static int intParam(Map<String, String> p, String name, int def) {
        try {
            return Integer.parseInt(p.get(name).trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
        ex.close();
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** The usual reply: an array whose first object carries the status. */
    private static void reply(HttpExchange ex, Map<String, Object> first) throws IOException {
        json(ex, Json.arr(first));
    }

    private static void error(HttpExchange ex, String status, String message) throws IOException {
        reply(ex, Json.obj("status", status, "error", message));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", ("not found: " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
    }

    /** A file; a Range request (bytes=a- or bytes=a-b) gets 206 with that part. */
    private static void file(HttpExchange ex, String type, byte[] data) throws IOException {
        if (data == null) {
            notFound(ex);
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            send(ex, 200, type, data);
            return;
        }
        long from;
        long to;
        if (m.group(1).isEmpty()) {
            from = Math.max(0, data.length - Long.parseLong(m.group(2)));
            to = data.length - 1;
        } else {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        }
        if (from >= data.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(data, (int) from, part, 0, part.length);
        send(ex, 206, type, part);
    }

    // ------------------------------------------------------------------ routing

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            Matcher m;
            if (path.equals("/pdf/companies_v2.json")) {
                json(ex, companies());
            } else if ((m = Pattern.compile("/pdf/([a-z]{2})/(places\\.json|places\\.zip|categories\\.json|ads\\.json)").matcher(path)).matches()) {
                countryList(ex, m.group(1), m.group(2));
            } else if (path.equals("/pdf/products.json")) {
                json(ex, products());
            } else if (path.equals("/pdf/richmedia/icons.zip")) {
                file(ex, "application/zip", publication().iconsZip());
            } else if (path.equals("/pdf/av/template.zip")) {
                File template = new File(dataDir, "article-template");
                file(ex, "application/zip", Publication.folderZip(template, Publication.newest(template) / 1000 * 1000));
            } else if ((m = Pattern.compile("/pdf/published/company/(\\d+)/pdfplace/(\\d+)/(files|pages)/(\\d+)/([^/]+)").matcher(path)).matches()) {
                issueFile(ex, m);
            } else if ((m = Pattern.compile("/hello/(\\w+)\\.([a-z]{2})\\.(html|zip)").matcher(path)).matches()) {
                hello(ex, m.group(1), m.group(2), m.group(3));
            } else if ((m = Pattern.compile("/inapp/(\\d+)\\.html").matcher(path)).matches()) {
                inappPage(ex, Integer.parseInt(m.group(1)));
            } else if (path.equals("/api/appid")) {
                appId(ex, p);
            } else if (path.equals("/api/register")) {
                register(ex, p);
            } else if (path.equals("/api/unregister")) {
                unregister(ex, p);
            } else if (path.equals("/api/resetappid")) {
                adopt(ex, p);
            } else if (path.equals("/api/setresetflag")) {
                clearResetFlag(ex, p);
            } else if (path.equals("/api/payments")) {
                payments(ex, p);
            } else if (path.equals("/api/verify")) {
                verify(ex, p);
            } else if (path.equals("/api/coupon")) {
                coupon(ex, p);
            } else if (path.equals("/api/probeabo")) {
                probeAbo(ex, p);
            } else if (path.equals("/api/report")) {
                report(ex, p);
            } else if (path.equals("/api/inapp")) {
                inappMessages(ex, p);
            } else if (path.equals("/api/inapp/confirm")) {
                inappConfirm(ex, p);
            } else if (path.equals("/api/voucher")) {
                voucher(ex, p);
            } else if (path.equals("/api/crash")) {
                send(ex, 200, "text/plain; charset=utf-8", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/push")) {
                push(ex, p);
            } else {
                notFound(ex);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------ publication

    private List<Object> companies() throws IOException {
        Publication pub = publication();
        Properties s = pub.settings;
        String b = base();
        String catalogStamp = Publication.stamp(pub.catalogStamp());
        String dataStamp = Publication.stamp(Publication.newest(dataDir) / 1000 * 1000);
        Map<String, Object> countries = new LinkedHashMap<String, Object>();
        Map<String, Object> mails = new LinkedHashMap<String, Object>();
        for (String cc : Publication.words(s.getProperty("countries", "de"))) {
            countries.put(cc, Json.arr(Json.obj(
                    "pubPdfPlacesJSON", b + "/pdf/" + cc + "/places.json",
                    "pubPdfPlacesJSONZIP", b + "/pdf/" + cc + "/places.zip",
                    "categoriesJSON", b + "/pdf/" + cc + "/categories.json",
                    "advertisementsJSON", b + "/pdf/" + cc + "/ads.json")));
            mails.put(cc, s.getProperty("feedback.email"));
        }
        String first = Publication.words(s.getProperty("countries", "de")).get(0);
        Map<String, Object> minVersions = new TreeMap<String, Object>();
        for (String key : s.stringPropertyNames()) {
            if (key.startsWith("android.min.version.")) {
                minVersions.put(key.substring("android.min.version.".length()), s.getProperty(key).trim());
            }
        }
        List<Object> apps = new ArrayList<Object>();
        for (String appId : Publication.words(s.getProperty("apps", ""))) {
            Map<String, Object> e = Json.obj(
                    "appId", appId,
                    "companyId", Integer.parseInt(s.getProperty("company.id").trim()),
                    "companyName", s.getProperty("company.name"),
                    "minVersion", s.getProperty("min.app.version"),
                    "minAndroidAppVersion", s.getProperty("min.app.version"),
                    "settings", Json.obj("Android", Json.obj("minVersion", minVersions)),
                    "ratePopup", Boolean.valueOf(s.getProperty("rate.popup", "false").trim()),
                    "androidStoreLink", "market://details?id=" + appId,
                    "updateText", s.getProperty("update.text"),
                    "renderTimeout", Integer.parseInt(s.getProperty("render.timeout", "30").trim()),
                    "topTitleLimit", Integer.parseInt(s.getProperty("top.title.limit", "5").trim()),
                    "pdfPlacesJSONUpdate", catalogStamp,
                    "pubPdfPlacesJSON", b + "/pdf/" + first + "/places.json",
                    "pubPdfPlacesJSONZIP", b + "/pdf/" + first + "/places.zip",
                    "categoriesJSON", b + "/pdf/" + first + "/categories.json",
                    "categoriesJSONUpdate", catalogStamp,
                    "advertisementsJSON", b + "/pdf/" + first + "/ads.json",
                    "advertisementsJSONUpdate", dataStamp,
                    "productsJSON", b + "/pdf/products.json",
                    "productsJSONUpdate", catalogStamp,
                    "countryPdfPlaceJSON", countries,
                    "feedbackEmailAndroid", mails,
                    "getAppIdUrl", b + "/api/appid",
                    "registerDeviceUrl", b + "/api/register",
                    "unregisterDeviceUrl", b + "/api/unregister",
                    "resetAppIdUrl", b + "/api/resetappid",
                    "setResetFlagUrl", b + "/api/setresetflag",
                    "paymentsList", b + "/api/payments?udid=%@",
                    "paymentsBuyV2", b + "/api/verify",
                    "paymentsProbeAbo", b + "/api/probeabo",
                    "couponCheck", b + "/api/coupon?udid=%@&code=%@",
                    "downloadsReportUrl", b + "/api/report",
                    "crashreportURL", b + "/api/crash",
                    "pushServerUrl", b + "/push",
                    "inAppMsg", Boolean.TRUE,
                    "inAppMessages", b + "/api/inapp",
                    "inAppMessagesConfirm", b + "/api/inapp/confirm",
                    "messageActive", 1,
                    "helloMessages", helloMessages(s));
            if (pub.mediaStamp() > 0) {
                e.put("richmediaIconsZipUrl", b + "/pdf/richmedia/icons.zip");
                e.put("richmediaIconsZipModified", Publication.stamp(pub.mediaStamp()));
            }
            File template = new File(dataDir, "article-template");
            if (template.isDirectory()) {
                e.put("avTemplateZipUrl", b + "/pdf/av/template.zip");
                e.put("avTemplateZipModified", Publication.stamp(Publication.newest(template) / 1000 * 1000));
            }
            apps.add(e);
        }
        return apps;
    }

    /** Hello messages from hello/&lt;Type&gt;.&lt;lang&gt;.html; a Tutorial is served as a zip. */
    private Map<String, Object> helloMessages(Properties s) {
        Map<String, Object> types = new TreeMap<String, Object>();
        File[] files = new File(dataDir, "hello").listFiles();
        if (files != null) {
            for (File f : files) {
                Matcher m = Pattern.compile("(\\w+)\\.([a-z]{2})\\.html").matcher(f.getName());
                if (!m.matches()) {
                    continue;
                }
                String type = m.group(1);
                String url = base() + "/hello/" + type + "." + m.group(2) + (type.equals("Tutorial") ? ".zip" : ".html");
                Map<String, Object> entry = Json.obj("messageUrl", url,
                        "messageModified", Publication.stamp(f.lastModified() / 1000 * 1000),
                        "minVersion", s.getProperty("min.app.version"));
                @SuppressWarnings("unchecked")
                Map<String, Object> byScreen = (Map<String, Object>) types.get(type);
                if (byScreen == null) {
                    byScreen = Json.obj("androidSm", new TreeMap<String, Object>(), "androidTab", new TreeMap<String, Object>());
                    types.put(type, byScreen);
                }
                for (Object langs : byScreen.values()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> l = (Map<String, Object>) langs;
                    l.put(m.group(2), entry);
                }
            }
        }
        return types;
    }

    private void hello(HttpExchange ex, String type, String lang, String kind) throws IOException {
        File f = new File(new File(dataDir, "hello"), type + "." + lang + ".html");
        if (!f.isFile()) {
            notFound(ex);
            return;
        }
        byte[] html = Files.readAllBytes(f.toPath());
        if (kind.equals("zip")) {
            Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
            entries.put("index.html", html);
            file(ex, "application/zip", FileMaker.zip(entries, f.lastModified()));
        } else {
            send(ex, 200, "text/html; charset=utf-8", html);
        }
    }

    private void countryList(HttpExchange ex, String cc, String name) throws IOException {
        Publication pub = publication();
        if (!Publication.words(pub.settings.getProperty("countries", "de")).contains(cc)) {
            notFound(ex);
            return;
        }
        if (name.equals("places.json")) {
            json(ex, pub.catalog(base()));
        } else if (name.equals("places.zip")) {
            Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
            entries.put("places.json", Json.write(pub.catalog(base())).getBytes(StandardCharsets.UTF_8));
            file(ex, "application/zip", FileMaker.zip(entries, pub.catalogStamp()));
        } else if (name.equals("categories.json")) {
            List<Object> cats = new ArrayList<Object>();
            for (Publication.Place pl : pub.places) {
                cats.add(Json.obj("id", pl.id, "name", pl.name(), "parentId", -1, "pdfPlaces", Json.arr(pl.id)));
            }
            json(ex, cats);
        } else {
            // advertisements: the data holds none
            json(ex, new ArrayList<Object>());
        }
    }

    private List<Object> products() throws IOException {
        List<Object> list = new ArrayList<Object>();
        for (Publication.Place pl : publication().places) {
            for (Map.Entry<String, Integer> e : pl.products().entrySet()) {
                list.add(Json.obj("productId", e.getKey(), "subscriptionPeriod", e.getValue(), "available", 1,
                        "pdfPlaces", Json.arr(pl.id)));
            }
        }
        return list;
    }

    private void issueFile(HttpExchange ex, Matcher m) throws IOException {
        Publication pub = publication();
        Publication.Issue issue = pub.findIssue(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(4)));
        if (issue == null || Integer.parseInt(m.group(1)) != Integer.parseInt(pub.settings.getProperty("company.id").trim())) {
            notFound(ex);
            return;
        }
        String name = m.group(5);
        String zipBase = issue.zipName().substring(0, issue.zipName().length() - 4);
        Matcher part = Pattern.compile(Pattern.quote(zipBase) + "\\.(\\d+)\\.zip").matcher(name);
        if (m.group(3).equals("pages")) {
            if (name.equals("pdf-" + issue.id + "-page-0-cover.jpg")) {
                file(ex, "image/png", pub.cover(issue, false));
            } else if (name.equals("pdf-" + issue.id + "-page-0-cover-big.jpg")) {
                file(ex, "image/png", pub.cover(issue, true));
            } else {
                notFound(ex);
            }
        } else if (name.equals(issue.zipName())) {
            file(ex, "application/zip", pub.issueZip(issue, base()));
        } else if (name.equals(issue.zipName() + ".preview.zip")) {
            file(ex, "application/zip", pub.previewZip(issue));
        } else if (part.matches()) {
            file(ex, "application/zip", pub.pagePart(issue, Integer.parseInt(part.group(1))));
        } else {
            notFound(ex);
        }
    }

    // ------------------------------------------------------------------ App-IDs

    /** The device's App-ID: new=1 on first contact, reset=1 after it got another one. */
    private void appId(HttpExchange ex, Map<String, String> p) throws IOException {
        String udid = p.get("udid");
        if (udid == null || udid.length() == 0) {
            error(ex, "error", "udid missing");
            return;
        }
        synchronized (accounts) {
            Accounts.Device d = accounts.devices.get(udid);
            boolean isNew = d == null;
            if (isNew) {
                d = new Accounts.Device();
                d.appId = accounts.newAppId();
                accounts.devices.put(udid, d);
            }
            reply(ex, Json.obj("status", "ok", "appId", d.appId, "new", isNew ? 1 : 0, "reset", d.reset ? 1 : 0));
        }
    }

    /** The device whose App-ID the request names, or null after an error reply. */
    private Accounts.Device ownDevice(HttpExchange ex, Map<String, String> p) throws IOException {
        Accounts.Device d = p.get("udid") == null ? null : accounts.devices.get(p.get("udid"));
        if (d == null) {
            error(ex, "error", "unknown device");
            return null;
        }
        if (!d.appId.equals(p.get("appid"))) {
            error(ex, "error", "App-ID does not belong to this device");
            return null;
        }
        return d;
    }

    /** Registers the device anew: it gets a new App-ID, which it learns as a reset. */
    private void register(HttpExchange ex, Map<String, String> p) throws IOException {
        synchronized (accounts) {
            Accounts.Device d = ownDevice(ex, p);
            if (d != null) {
                d.appId = accounts.newAppId();
                d.reset = true;
                reply(ex, Json.obj("status", "ok"));
            }
        }
    }

    /** Unregisters the device: the server forgets it, so its next contact is a first one. */
    private void unregister(HttpExchange ex, Map<String, String> p) throws IOException {
        synchronized (accounts) {
            Accounts.Device d = ownDevice(ex, p);
            if (d != null) {
                accounts.devices.remove(p.get("udid"));
                reply(ex, Json.obj("status", "ok"));
            }
        }
    }

    /** The app read the reset: clear the flag. */
    private void clearResetFlag(HttpExchange ex, Map<String, String> p) throws IOException {
        synchronized (accounts) {
            Accounts.Device d = ownDevice(ex, p);
            if (d != null) {
                d.reset = false;
                reply(ex, Json.obj("status", "ok"));
            }
        }
    }

    /** The device adopts a typed App-ID: known ones answer with their payments. */
    private void adopt(HttpExchange ex, Map<String, String> p) throws IOException {
        String appId = p.get("appid") == null ? null : p.get("appid").trim();
        String udid = p.get("udid");
        synchronized (accounts) {
            if (!accounts.knowsAppId(appId)) {
                error(ex, "error", "unknown App-ID");
                return;
            }
            if (udid == null || udid.length() == 0) {
                error(ex, "error", "udid missing");
                return;
            }
            Accounts.Device d = accounts.devices.get(udid);
            if (d == null) {
                d = new Accounts.Device();
                accounts.devices.put(udid, d);
            }
            d.appId = appId;
            d.reset = false;
            reply(ex, Json.obj("status", "ok", "payments", paymentList(appId)));
        }
    }

    // ------------------------------------------------------------------ payments

    /**
     * The account's payments, then its redeemed coupons: one entry per place of a coupon for whole
     * places, one per issue (with its issueID) of a coupon for issues.
     */
    private List<Object> paymentList(String appId) throws IOException {
        List<Object> list = new ArrayList<Object>();
        List<Accounts.Payment> payments = appId == null ? null : accounts.payments.get(appId);
        if (payments != null) {
            for (Accounts.Payment pay : payments) {
                list.add(Json.obj("product", Json.obj("productId", pay.productId, "subscriptionPeriod", pay.period),
                        "groupID", pay.groupId,
                        "purchases", Json.arr(Json.obj("date", pay.date, "days", pay.days))));
            }
        }
        Map<String, Long> redeemed = appId == null ? null : accounts.coupons.get(appId);
        if (redeemed != null) {
            for (Map.Entry<String, Long> c : redeemed.entrySet()) {
                String[] parts = couponSpec(c.getKey());
                int days = Integer.parseInt(parts[2].trim());
                Map<String, Object> product = Json.obj("productId", c.getKey(), "subscriptionPeriod", days);
                List<Object> purchases = Json.arr(Json.obj("date", day(c.getValue()), "days", days));
                String[] places = parts[0].split(",");
                if (parts[1].trim().equals("*")) {
                    for (String pl : places) {
                        list.add(Json.obj("product", product, "groupID", Integer.parseInt(pl.trim()), "purchases", purchases));
                    }
                } else {
                    for (String d : parts[1].split(",")) {
                        list.add(Json.obj("product", product, "groupID", Integer.parseInt(places[0].trim()),
                                "issueID", Integer.parseInt(d.trim()), "purchases", purchases));
                    }
                }
            }
        }
        return list;
    }

    /** The parts (places, documents, days) of a code of coupons.properties, or null. */
    private String[] couponSpec(String code) throws IOException {
        String spec = Publication.load(new File(dataDir, "coupons.properties")).getProperty(code);
        return spec == null ? null : spec.trim().split(":");
    }

    private void payments(HttpExchange ex, Map<String, String> p) throws IOException {
        synchronized (accounts) {
            String account = accounts.accountOf(p.get("udid"), p.get("appid"));
            if (account == null) {
                error(ex, "error", "unknown device");
                return;
            }
            reply(ex, Json.obj("status", "ok", "payments", paymentList(account)));
        }
    }

    /**
     * Verifies a purchase: active only when this server recorded that product, or redeemed that
     * coupon code, for the account. Store purchases can't be checked here, so they stay unverified.
     */
    private void verify(HttpExchange ex, Map<String, String> p) throws IOException {
        synchronized (accounts) {
            String account = accounts.accountOf(p.get("udid"), p.get("appid"));
            String productId = p.get("product_id");
            Accounts.Payment pay = accounts.findPayment(account, productId);
            Map<String, Long> redeemed = account == null ? null : accounts.coupons.get(account);
            Long couponAt = redeemed == null ? null : redeemed.get(productId);
            if (pay == null && couponAt == null) {
                error(ex, "notverified", "no purchase of " + productId + " recorded");
                return;
            }
            reply(ex, Json.obj("status", "ok", "currentDate", dateTime(now()),
                    "startDate", pay != null ? pay.date : day(couponAt),
                    "days", pay != null ? pay.days : Integer.parseInt(couponSpec(productId)[2].trim()), "verify", "yes"));
        }
    }

    /**
     * The trial's date: the first request of a device for a trial product of a place starts it
     * (recorded as a payment); later requests answer with that start.
     */
    private void probeAbo(HttpExchange ex, Map<String, String> p) throws IOException {
        Publication pub = publication();
        Publication.Place place = pub.findPlace(intParam(p, "pdf_place_id", -1));
        String productId = p.get("product_id");
        if (place == null || productId == null || !productId.startsWith("probeAbo.")
                || !place.products().containsKey(productId) || place.probeDays() <= 0) {
            error(ex, "error", "no trial for " + productId);
            return;
        }
        synchronized (accounts) {
            String account = accounts.accountOf(p.get("udid"), p.get("appid"));
            if (account == null) {
                error(ex, "error", "unknown device");
                return;
            }
            Accounts.Payment pay = accounts.findPayment(account, productId);
            if (pay == null) {
                pay = new Accounts.Payment();
                pay.productId = productId;
                pay.period = place.products().get(productId);
                pay.groupId = place.id;
                pay.startedAt = now();
                pay.date = day(pay.startedAt);
                pay.days = place.probeDays();
                accounts.payments.get(account).add(pay);
            }
            reply(ex, Json.obj("status", "ok", "currentDate", dateTime(pay.startedAt)));
        }
    }

    /**
     * Coupon codes of coupons.properties: CODE=places:documents:days, documents one id, several
     * (comma) or * for whole places.
     */
    private void coupon(HttpExchange ex, Map<String, String> p) throws IOException {
        String code = p.get("code") == null ? "" : p.get("code").trim();
        String[] parts = couponSpec(code);
        if (parts == null) {
            reply(ex, Json.obj("status", "notexists", "currentDate", dateTime(now())));
            return;
        }
        String[] places = parts[0].split(",");
        String[] docs = parts[1].split(",");
        int days = Integer.parseInt(parts[2].trim());
        Map<String, Object> r = Json.obj("status", "ok", "currentDate", dateTime(now()));
        if (parts[1].trim().equals("*")) {
            List<Object> list = new ArrayList<Object>();
            for (String pl : places) {
                list.add(Json.obj("pdfPlace", Integer.parseInt(pl.trim()), "days", days));
            }
            r.put("multiplePdfPlaces", list);
        } else if (docs.length > 1) {
            List<Object> list = new ArrayList<Object>();
            for (String d : docs) {
                list.add(Json.obj("pdfDocument", Integer.parseInt(d.trim()), "days", days));
            }
            r.put("pdfPlace", Integer.parseInt(places[0].trim()));
            r.put("multiplePdfDocuments", list);
        } else {
            r.put("pdfPlace", Integer.parseInt(places[0].trim()));
            r.put("pdfDocument", Integer.parseInt(docs[0].trim()));
            r.put("days", days);
        }
        synchronized (accounts) {
            String account = accounts.accountOf(p.get("udid"), p.get("appid"));
            String key = account != null ? account : p.get("udid");
            if (!accounts.coupons.containsKey(key)) {
                accounts.coupons.put(key, new TreeMap<String, Long>());
            }
            if (!accounts.coupons.get(key).containsKey(code)) {
                accounts.coupons.get(key).put(code, now());
            }
        }
        reply(ex, r);
    }

    /** Print-subscription voucher of vouchers.properties (codeA/codeB=printAboId): "ok" or "denied". */
    private void voucher(HttpExchange ex, Map<String, String> p) throws IOException {
        Properties vouchers = Publication.load(new File(dataDir, "vouchers.properties"));
        String op = vouchers.getProperty(p.get("token") + "/" + p.get("sysid"));
        boolean valid = op != null && op.trim().equals(p.get("op"));
        send(ex, 200, "text/plain; charset=utf-8", (valid ? "ok" : "denied").getBytes(StandardCharsets.UTF_8));
    }

    /** Download reports: counts the downloads per issue. */
    private void report(HttpExchange ex, Map<String, String> p) throws IOException {
        String report = p.get("report");
        if (report == null || !report.trim().startsWith("{") || !report.contains("\"editions\"")) {
            json(ex, Json.obj("status", "error", "errorMessage", "no report"));
            return;
        }
        Matcher m = Pattern.compile("\"document_id\"\\s*:\\s*(\\d+)").matcher(report);
        synchronized (accounts) {
            while (m.find()) {
                int id = Integer.parseInt(m.group(1));
                Integer n = accounts.downloads.get(id);
                accounts.downloads.put(id, n == null ? 1 : n + 1);
            }
        }
        json(ex, Json.obj("status", "ok"));
    }

    // ------------------------------------------------------------------ messages and push

    /** In-app messages of inapp/&lt;id&gt;.html (HTML page) or inapp/&lt;id&gt;.txt (text). */
    private Map<Integer, File> inappFiles() {
        Map<Integer, File> m = new TreeMap<Integer, File>();
        File[] files = new File(dataDir, "inapp").listFiles();
        if (files != null) {
            for (File f : files) {
                Matcher n = Pattern.compile("(\\d+)\\.(html|txt)").matcher(f.getName());
                if (n.matches()) {
                    m.put(Integer.parseInt(n.group(1)), f);
                }
            }
        }
        return m;
    }

    private void inappMessages(HttpExchange ex, Map<String, String> p) throws IOException {
        String udid = p.get("udid");
        if (udid == null || udid.length() == 0 || p.get("applicationId") == null) {
            error(ex, "error", "MISSING_PARAMETER");
            return;
        }
        List<Object> messages = new ArrayList<Object>();
        synchronized (accounts) {
            for (Map.Entry<Integer, File> e : inappFiles().entrySet()) {
                if (accounts.confirmedBy(udid).contains(e.getKey())) {
                    continue;
                }
                boolean html = e.getValue().getName().endsWith(".html");
                String msg = html ? base() + "/inapp/" + e.getKey() + ".html"
                        : new String(Files.readAllBytes(e.getValue().toPath()), StandardCharsets.UTF_8).trim();
                String format = html ? "HTML" : "TEXT";
                messages.add(Json.obj("id", e.getKey(), "msg", msg, "format", format, "type", format));
            }
        }
        reply(ex, Json.obj("status", "ok", "messages", messages));
    }

    private void inappConfirm(HttpExchange ex, Map<String, String> p) throws IOException {
        String udid = p.get("udid");
        int id = intParam(p, "msgId", -1);
        if (udid == null || udid.length() == 0 || !inappFiles().containsKey(id)) {
            error(ex, "error", "unknown message");
            return;
        }
        synchronized (accounts) {
            accounts.confirmedBy(udid).add(id);
        }
        reply(ex, Json.obj("status", "ok"));
    }

    private void inappPage(HttpExchange ex, int id) throws IOException {
        File f = inappFiles().get(id);
        if (f == null || !f.getName().endsWith(".html")) {
            notFound(ex);
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(f.toPath()));
    }

    /**
     * The push server: register keeps the token of a device (push on at first), getpushstate and
     * setpushstateon/off read and set the state of the device's token.
     */
    private void push(HttpExchange ex, Map<String, String> p) throws IOException {
        String op = p.get("opcode");
        String device = p.get("udid") + "/" + p.get("appid");
        synchronized (accounts) {
            Accounts.PushToken t = accounts.pushByDevice.get(device);
            if ("register".equals(op)) {
                String token = p.get("token");
                if (token == null || token.length() == 0) {
                    json(ex, Json.obj("errorCode", "MISSING_TOKEN"));
                    return;
                }
                if (t == null || !t.token.equals(token)) {
                    Accounts.PushToken n = new Accounts.PushToken();
                    n.token = token;
                    n.enabled = t == null || t.enabled;
                    t = n;
                    accounts.pushByDevice.put(device, t);
                }
            } else if ("getpushstate".equals(op) || "setpushstateon".equals(op) || "setpushstateoff".equals(op)) {
                if (t == null) {
                    json(ex, Json.obj("errorCode", "NOT_REGISTERED"));
                    return;
                }
                if (!"getpushstate".equals(op)) {
                    t.enabled = "setpushstateon".equals(op);
                }
            } else {
                json(ex, Json.obj("errorCode", "UNKNOWN_OPCODE"));
                return;
            }
            json(ex, Json.obj("errorCode", "OK", "state", Boolean.toString(t.enabled)));
        }
    }
}

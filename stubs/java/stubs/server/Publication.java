package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in part: the publisher's data as the publisher-server stand-in (see PublisherServer)
 * reads it from its data folder: places (folders place-&lt;groupId&gt;) with their issues (folders
 * issue-&lt;issueId&gt;), release dates counted back from the server's clock, update stamps from the
 * files' times. Builds the catalog JSON and the issue files from it.
 */
final class Publication {

    static final SimpleDateFormat STAMP = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final SimpleDateFormat RELEASE = new SimpleDateFormat("dd/MM/yy");

    final File dir;
    final Properties settings;

    final List<Place> places = new ArrayList<Place>();

    static final class Place {
        int id;
        Properties props;
        File dir;
        final List<Issue> issues = new ArrayList<Issue>();

        String name() {
            return props.getProperty("name", "Place " + id);
        }

        /** productId:subscriptionPeriod pairs. */
        Map<String, Integer> products() {
            Map<String, Integer> m = new LinkedHashMap<String, Integer>();
            for (String p : words(props.getProperty("products", ""))) {
                int colon = p.lastIndexOf(':');
                m.put(p.substring(0, colon), Integer.parseInt(p.substring(colon + 1)));
            }
            return m;
        }

        int probeDays() {
            return Integer.parseInt(props.getProperty("property.probeaboDays", "0").trim());
        }
    }

    static final class Issue {
        int id;
        Place place;
        Properties props;
        File dir;
        Date release;
        long stamp;

        int pages() {
            return Integer.parseInt(props.getProperty("pages", "4").trim());
        }

        String name() {
            return props.getProperty("name", place.name());
        }

        boolean pageByPage() {
            return "1".equals(props.getProperty("page.by.page", "0").trim());
        }

        String zipName() {
            return id + ".zip";
        }

        File mediaJson() {
            return new File(dir, "media.json");
        }

        boolean hasMedia() {
            return mediaJson().isFile();
        }

        List<String> pictures() {
            return words(props.getProperty("pictures", ""));
        }
    }

    Publication(File dir, long now) throws IOException {
        this.dir = dir;
        this.settings = load(new File(dir, "server.properties"));
        File[] placeDirs = list(dir, "place-");
        for (File pd : placeDirs) {
            Place place = new Place();
            place.id = Integer.parseInt(pd.getName().substring("place-".length()));
            place.dir = pd;
            place.props = load(new File(pd, "place.properties"));
            for (File idir : list(pd, "issue-")) {
                Issue issue = new Issue();
                issue.id = Integer.parseInt(idir.getName().substring("issue-".length()));
                issue.place = place;
                issue.dir = idir;
                issue.props = load(new File(idir, "issue.properties"));
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(now);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                c.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(issue.props.getProperty("days.ago", "0").trim()));
                issue.release = c.getTime();
                issue.stamp = newest(idir) / 1000 * 1000;
                place.issues.add(issue);
            }
            // newest issue first: the app shows the first one as the current issue
            Collections.sort(place.issues, new Comparator<Issue>() {
                @Override
                public int compare(Issue a, Issue b) {
                    int r = b.release.compareTo(a.release);
                    return r != 0 ? r : b.id - a.id;
                }
            });
            places.add(place);
        }
    }

    static Properties load(File f) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(f);
        try {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        return p;
    }

    private static File[] list(File dir, final String prefix) {
        File[] files = dir.listFiles();
        List<File> result = new ArrayList<File>();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() && f.getName().startsWith(prefix)) {
                    result.add(f);
                }
            }
        }
        Collections.sort(result);
        return result.toArray(new File[0]);
    }

    static List<String> words(String s) {
        List<String> r = new ArrayList<String>();
        for (String w : s.trim().split("\\s+")) {
            if (w.length() > 0) {
                r.add(w);
            }
        }
        return r;
    }

    /** Newest modification time of a file or of anything in a folder. */
    static long newest(File f) {
        long t = f.lastModified();
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                t = Math.max(t, newest(c));
            }
        }
        return t;
    }

    static String stamp(long time) {
        synchronized (STAMP) {
            return STAMP.format(new Date(time));
        }
    }

    Place findPlace(int id) {
        for (Place p : places) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    Issue findIssue(int placeId, int issueId) {
        Place p = findPlace(placeId);
        if (p != null) {
            for (Issue i : p.issues) {
                if (i.id == issueId) {
                    return i;
                }
            }
        }
        return null;
    }

    /** Stamp of the catalog: it changes with the data and with each new day of the clock. */
    long catalogStamp() {
        long t = 0;
        for (Place p : places) {
            t = Math.max(t, newest(p.dir));
            for (Issue i : p.issues) {
                t = Math.max(t, i.release.getTime());
            }
        }
        return t / 1000 * 1000;
    }

    long mediaStamp() {
        long t = 0;
        for (Place p : places) {
            for (Issue i : p.issues) {
                if (i.hasMedia()) {
                    t = Math.max(t, i.mediaJson().lastModified());
                }
            }
        }
        return t / 1000 * 1000;
    }

    /** The places JSON (Catalog.parse): one group per place, its issues newest first. */
    List<Object> catalog(String base) {
        List<Object> groups = new ArrayList<Object>();
        for (Place p : places) {
            Map<String, Object> props = new LinkedHashMap<String, Object>();
            for (String key : new TreeSet<String>(p.props.stringPropertyNames())) {
                if (key.startsWith("property.")) {
                    props.put(key.substring("property.".length()), typed(p.props.getProperty(key).trim()));
                }
            }
            List<Object> products = new ArrayList<Object>();
            for (Map.Entry<String, Integer> e : p.products().entrySet()) {
                products.add(Json.obj("productId", e.getKey(), "subscriptionPeriod", e.getValue(), "available", 1));
            }
            List<Object> documents = new ArrayList<Object>();
            for (Issue i : p.issues) {
                List<Object> single = new ArrayList<Object>();
                for (String id : words(i.props.getProperty("products", ""))) {
                    single.add(Json.obj("productId", id, "available", 1));
                }
                String release;
                synchronized (RELEASE) {
                    release = RELEASE.format(i.release);
                }
                documents.add(Json.obj(
                        "id", i.id,
                        "groupId", p.id,
                        "name", i.name(),
                        "filetype", "pdf",
                        "compression", "zip",
                        "release_date_full", release,
                        "pages", i.pages(),
                        "pageByPage", i.pageByPage() ? 1 : null,
                        "akamai", 0,
                        "issue_zip", i.zipName(),
                        "pdf_size", issueZip(i, base).length,
                        "pdf_update", stamp(i.stamp),
                        "hasMedia", i.hasMedia(),
                        "media_size", i.hasMedia() ? mediaSize(i, base) : 0,
                        "media_json_update", i.hasMedia() ? stamp(i.mediaJson().lastModified() / 1000 * 1000) : null,
                        "products", single));
            }
            groups.add(Json.obj(
                    "groupId", p.id,
                    "groupName", p.name(),
                    "shortname", p.props.getProperty("shortname"),
                    "fullname", p.props.getProperty("fullname"),
                    "order", Integer.parseInt(p.props.getProperty("order", "1").trim()),
                    "groupPicUpdate", stamp(newest(p.dir) / 1000 * 1000),
                    "groupProperties", props,
                    "products", products,
                    "documents", documents));
        }
        return groups;
    }

    private static Object typed(String v) {
        if (v.equals("true") || v.equals("false")) {
            return Boolean.valueOf(v);
        }
        if (v.matches("-?\\d+")) {
            return Integer.valueOf(v);
        }
        return v;
    }

    /** media.json, with ${base} standing for this server's address. */
    private byte[] mediaJsonBytes(Issue i, String base) {
        String s = new String(read(i.mediaJson()), StandardCharsets.UTF_8);
        return s.replace("${base}", base).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The issue's media files: media.json, the pictures it names (made from the data), the files of
     * the issue folder that issue.properties lists (files=) and its HTML5 folders (html5=). Each
     * HTML5 folder goes in as &lt;name&gt;.zip inside media.zip: the app's download unpacks a zip
     * inside a zip into &lt;name&gt;_zip/, where the reader looks for its index.html.
     */
    private Map<String, byte[]> mediaFiles(Issue i, String base) {
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        if (i.hasMedia()) {
            files.put("media.json", mediaJsonBytes(i, base));
            for (String pic : i.pictures()) {
                files.put(pic, FileMaker.png(320, 240, 0x3A6EA5 ^ (pic.hashCode() & 0x3F3F3F), 0xF0F0F0));
            }
            for (String name : words(i.props.getProperty("files", ""))) {
                files.put(name, read(new File(i.dir, name)));
            }
            Map<String, byte[]> html5 = new LinkedHashMap<String, byte[]>();
            for (String name : words(i.props.getProperty("html5", ""))) {
                html5.put(name + ".zip", folderZip(new File(i.dir, name), i.stamp));
            }
            if (!html5.isEmpty()) {
                files.put("media.zip", FileMaker.zip(html5, i.stamp));
            }
        }
        return files;
    }

    /** The files of a folder, zipped with the given time. */
    static byte[] folderZip(File dir, long time) {
        Map<String, byte[]> folder = new LinkedHashMap<String, byte[]>();
        File[] inFolder = dir.listFiles();
        Arrays.sort(inFolder);
        for (File f : inFolder) {
            folder.put(f.getName(), read(f));
        }
        return FileMaker.zip(folder, time);
    }

    private static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private int mediaSize(Issue i, String base) {
        int n = 0;
        for (byte[] b : mediaFiles(i, base).values()) {
            n += b.length;
        }
        return n;
    }

    private final Map<String, byte[]> zips = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

    /**
     * The issue zip: &lt;id&gt;.pdf at top level, the word index of its pages (wordindex/&lt;page&gt;.json)
     * and the media files when the issue has them.
     */
    byte[] issueZip(Issue i, String base) {
        String key = i.id + "@" + i.stamp + "@" + base;
        byte[] z = zips.get(key);
        if (z == null) {
            Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
            entries.put(i.id + ".pdf", FileMaker.pdf(i.name() + " " + i.id, 1, i.pages(), i.pages()));
            for (int page = 1; page <= i.pages(); page++) {
                entries.put("wordindex/" + page + ".json", FileMaker.wordIndex(i.name() + " " + i.id, page, i.pages()));
            }
            entries.putAll(mediaFiles(i, base));
            z = FileMaker.zip(entries, i.stamp);
            zips.put(key, z);
        }
        return z;
    }

    /** The preview zip: &lt;id&gt;.pdf with the place's review pages (property pagesreview). */
    byte[] previewZip(Issue i) {
        int review = Integer.parseInt(i.place.props.getProperty("property.pagesreview", "0").trim());
        if (review <= 0) {
            return null;
        }
        int n = Math.min(review, i.pages());
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        entries.put(i.id + ".pdf", FileMaker.pdf(i.name() + " " + i.id, 1, n, i.pages()));
        return FileMaker.zip(entries, i.stamp);
    }

    /**
     * Part n of a page-by-page issue: &lt;id&gt;.&lt;n&gt;.pdf holding page n; part 1 also holds
     * PagesMap.json, the map of all pages.
     */
    byte[] pagePart(Issue i, int n) {
        if (!i.pageByPage() || n < 1 || n > i.pages()) {
            return null;
        }
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        if (n == 1) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (int p = 1; p <= i.pages(); p++) {
                map.put(Integer.toString(p), Json.obj("PageNumber", p, "RealPageNumber", p, "DoublePage", false,
                        "Box", "{0, 0, " + FileMaker.PAGE_WIDTH + ", " + FileMaker.PAGE_HEIGHT + "}"));
            }
            entries.put("PagesMap.json", Json.write(map).getBytes(StandardCharsets.UTF_8));
        }
        entries.put(i.id + "." + n + ".pdf", FileMaker.pdf(i.name() + " " + i.id, n, 1, i.pages()));
        return FileMaker.zip(entries, i.stamp);
    }

    /** Cover picture: a colour per issue, the big one twice the size. */
    byte[] cover(Issue i, boolean big) {
        int[] colours = {0xC62828, 0x1565C0, 0x2E7D32, 0x6A1B9A, 0xEF6C00, 0x00838F};
        int scale = big ? 2 : 1;
        return FileMaker.png(120 * scale, 160 * scale, colours[Math.abs(i.id) % colours.length], 0xFFFFFF);
    }

    /** Media types named in the issues' media.json files. */
    List<String> mediaTypes() {
        TreeSet<String> types = new TreeSet<String>();
        Pattern p = Pattern.compile("\"media_type\"\\s*:\\s*\"([^\"]+)\"");
        for (Place pl : places) {
            for (Issue i : pl.issues) {
                if (i.hasMedia()) {
                    Matcher m = p.matcher(new String(mediaJsonBytes(i, ""), StandardCharsets.UTF_8));
                    while (m.find()) {
                        types.add(m.group(1));
                    }
                }
            }
        }
        return new ArrayList<String>(types);
    }

    /** Icons of the media overlays: icons.json and one picture per media type. */
    byte[] iconsZip() {
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        List<Object> defs = new ArrayList<Object>();
        for (String type : mediaTypes()) {
            for (String res : Arrays.asList("Standard", "Retina")) {
                String name = type + "-" + res.toLowerCase() + ".png";
                int size = res.equals("Retina") ? 64 : 32;
                defs.add(Json.obj("media_type", type, "resolution", res, "position", "center", "icon", name));
                entries.put(name, FileMaker.png(size, size, 0xFFB300, 0xFFB300));
            }
        }
        entries.put("icons.json", Json.write(defs).getBytes(StandardCharsets.UTF_8));
        return FileMaker.zip(entries, mediaStamp());
    }
}

/*
 * Manages a disk cache of bookmark bitmaps in a ".bookmarks" folder under the app's external files
 * directory. Each file name encodes column, row, time and page in base 36, plus an optional
 * variant, and its first character picks the CacheEntry type: '.' gives FileEntry, other
 * characters go through typeRegistry. init must run first, then load scans the folder into entries
 * and per-row groups. put and putVersioned write PNG files, getGroup builds a group from files
 * sharing a name prefix, and touch keeps at most 20 recent entries, recycling the bitmap of the
 * one pushed out.
 */
package com.obnomex.p4p.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Disk cache manager for bookmark bitmaps.
 *
 */
public class CacheManager {

    /**
     * the registered types
     */
    protected static Hashtable<Character, Class<? extends CacheEntry>> typeRegistry = new Hashtable<Character, Class<? extends CacheEntry>>();

    /**
     * the root directory
     */
    protected File  directory;

    /**
     * the max bitmap size in bytes
     */
    protected int   maxBytes;

    /**
     * entries
     */
    protected Vector<CacheEntry> entries;

    /**
     * issue groups
     */
    protected HashMap<Integer, MessageCache> groups;

    /**
     * the instance
     */
    protected static CacheManager instance;

    /**
     * most recently used files
     */
    private LinkedList<CacheEntry> recent = new LinkedList<CacheEntry>();

    /**
     * file chars
     */
    private static char[] keyChars;

    /**
     * Creates a new CacheManager.
     */
    protected CacheManager() {

        super();
    }

    /**
     * Creates a CacheEntry.
     * @param aFile
     * @return entry
     */
    private CacheEntry loadEntry(final File aFile) {

        // Returns null on any failure: a first character with no typeRegistry entry, a registered
        // class without a public (File, CacheManager) constructor, or a name the constructor
        // cannot parse.
        CacheEntry entry = null;

        try {

            final char type = aFile.getName().charAt(0);

            switch (type) {
            case '.': entry = new FileEntry(aFile, this); break;

            default: entry = typeRegistry.get(type).getConstructor(new Class[] {File.class, CacheManager.class}).newInstance(aFile, this);
            }

        } catch (Throwable e) {}

        return entry;
    }

    /**
     * Returns the singleton instance.
     * @return instance
     */
    public static CacheManager getInstance() {

        return instance;
    }

    /**
     * Returns the bitmap filename.
     */
    public static String buildFileName(final int aCol, final int aRow, final long aTime) {

        // The page field is left empty, so the name ends in "_": col 10, row 35 and time 1000 give
        // ".a_z_rs_". getGroup uses such a name as the prefix shared by all files with that
        // column, row and time.
        return String.format(".%1$s_%2$s_%3$s_%4$s", Integer.toString(aCol, 36), Integer.toString(aRow, 36), Long.toString(aTime, 36), "");
    }

    /**
     * Initializes or extends the disk cache.
     * @return success
     */
    public static boolean init(final Context aCtx) {

        final File         dir = aCtx.getExternalFilesDir(null);
        final CacheManager cm  = new CacheManager();

        // Each call replaces the singleton with a fresh manager whose entries and groups stay null
        // until load runs.
        instance         = cm;
        // 200 * 1024 = 204,800 bytes, the budget writeEntry scales larger bitmaps down to.
        cm.maxBytes      = 200 * 1024;
        cm.directory     = new File(dir, ".bookmarks");

        return cm.directory.exists() ? true : cm.directory.mkdirs();
    }

    /**
     * Removes a cache entry.
     */
    public static boolean deleteFile(final CacheEntry aEntry) {

        boolean status = false;

        try {

            // Only deletes the file; the entry stays in the manager's lists.
            status = aEntry.file.delete();

        } catch (final Throwable e) {}

        return status;
    }

    /**
     * Built once, on the first call: '.' comes first, then the registered type characters in
     * Hashtable enumeration order, which is unspecified. Types registered after the first call are
     * not included.
     */
    public static char[] getExtensionChars() {

        if (keyChars == null) {

            keyChars    = new char[typeRegistry.size()+1];
            keyChars[0] = '.';

            int i = 1;

            for (final Enumeration<Character> en = typeRegistry.keys(); en.hasMoreElements();) {

                keyChars[i++] = en.nextElement().charValue();
            }
        }
        return keyChars;
    }

    /**
     * Returns a filename pattern.
     * @return array of patterns
     */
    private static String[] buildPrefixes(final String aPrefix) {

        final String[] prefixes = new String[getExtensionChars().length];

        for (int i=0; i<prefixes.length; i++) {

            // Swaps the name's first character for each type character: for ".a_z_rs_" and one
            // registered character c, this gives ".a_z_rs_" and "ca_z_rs_".
            prefixes[i] = String.valueOf(getExtensionChars()[i]) + aPrefix.substring(1);
        }
        return prefixes;
    }

    /**
     *  Called whenever a file has been added to or removed from the filesystem; does nothing.
     */
    public static void reset() {
    }

    /**
     * L&auml;dt die bereits vorhandenen Bilder im Speicher.
     */
    private boolean loadAll() {

        boolean     status = false;
        CacheEntry  entry;
        MessageCache issue;

        try {

            // Both collections are rebuilt from scratch, so whatever they held before is
            // discarded.
            this.entries = new Vector<CacheEntry>();
            this.groups  = new HashMap<Integer, MessageCache>();

            // alle bookmarkfiles aus dem verzeichnis lesen.
            final File[] files  = this.directory.listFiles();

            // listFiles returns null when the folder is missing or unreadable; the exception that
            // follows is caught and load reports false.
            Arrays.sort(files, new EntryComparator(this));

            // neu laden
            for (int i=0; i<files.length; i++) {

                entry = this.loadEntry(files[i]);

                if (entry != null) {

                    this.entries.add(entry);

                    // Groups are keyed by row alone; a group's column and date come from the first
                    // entry met for that row in sorted order.
                    issue = this.groups.get(entry.getRow());

                    if (issue == null) {

                        issue = new MessageCache(this, entry.getCol(), entry.getRow(), entry.getDate());
                        this.groups.put(entry.getRow(), issue);
                    }
                    issue.addItemFirst(entry);
                }
            }
            status = true;

        } catch (final Throwable e) {}

        return status;
    }

    /**
     * Schreibt das Bild in den Cache.
     * @return the entry or null
     */
    public final CacheEntry put(final Bitmap aBitmap,
            final int aCol,
            final int aRow,
            final long aTime,
            final int aPage) {

        // Same layout as buildFileName with the page filled in: page 3 with the values above gives
        // ".a_z_rs_3". The returned entry is not added to entries or groups.
        final String name = String.format(".%1$s_%2$s_%3$s_%4$s", Integer.toString(aCol, 36), Integer.toString(aRow, 36), Long.toString(aTime, 36), Integer.toString(aPage, 36));
        return writeEntry(aBitmap, name);
    }

    /**
     * Returns a cache entries group.
     * @return group or null
     */
    public final MessageCache getGroup(final String aName) {

        MessageCache result = null;

        try {

            // aName must be one character followed by col_row_time fields in base 36, as
            // buildFileName produces.
            final String[] dimension = aName.substring(1).split("_");
            final int      col       = Integer.parseInt(dimension[0], 36);
            final int      row       = Integer.parseInt(dimension[1], 36);
            final Date     date      = new Date(Long.parseLong(dimension[2], 36));

            // The group is built fresh from disk and is not stored in groups.
            result = new MessageCache(this, col, row, date);

            final String[] prefixes = buildPrefixes(aName);
            final File[]   files    = this.directory.listFiles(new PrefixFilter(this, prefixes));

            CacheEntry entry;

            for (int i=0; i<files.length; i++) {

                entry = this.loadEntry(files[i]);

                if (entry != null) {

                    // '.' entries go to items, and non-extended ones also add their page to ids;
                    // other kinds go to the itemsByChar list for their character.
                    if (entry.getKind() == '.') {

                        result.items.add(entry);

                        if (!entry.isExtended()) result.ids.add(entry.getPage());

                    } else {

                        result.itemsByChar.get(entry.getKind()).add(entry);
                    }
                }
            }

        } catch (Throwable e) {

            // Any exception while parsing the name or loading the files yields null rather than a
            // partly filled group.
            result = null;
        }

        return result;
    }

    /**
     * Purges the group and the related files from the cache.
     */
    public final boolean removeGroup(final int row) {

        // groups is only set by load, so load must have run before this is called.
        MessageCache group = this.groups.get(row);

        if (group != null) {

            // Each file is deleted from disk and its entry removed from entries before the group
            // is dropped.
            for (final CacheEntry entry :  group.getItems()) {

                this.entries.remove(entry);
                CacheManager.deleteFile(entry);
            }
            this.groups.remove(row);
            return true;
        }
        return false;
    }

    /**
     * Schreibt das Bild in den Cache.
     * @return the entry or null
     */
    public final CacheEntry putVersioned(final Bitmap aBitmap,
            final int aCol,
            final int aRow,
            final long aTime,
            final int aPage) {

        // The current time in 1024 ms units, kept to 32 bits and cast to int: 1,024,000 ms gives
        // 1000, written "rs". Two calls with the same arguments within one such unit produce the
        // same name, so the second overwrites the first.
        final int      variant = (int)(((long)System.currentTimeMillis() >> 10) & 0xffffffffl);
        final String   name    = String.format(".%1$s_%2$s_%3$s_%4$s_%5$s",
                                    Integer.toString(aCol, 36),
                                    Integer.toString(aRow, 36),
                                    Long.toString(aTime, 36),
                                    Integer.toString(aPage, 36),
                                    Integer.toString(variant, 36));

        final CacheEntry    entry  = writeEntry(aBitmap, name);

        // Marks the returned entry as extended, which keeps it out of a group's ids in getGroup.
        if (entry != null) entry.extended = true;

        return entry;
    }

    /**
     * Schreibt eine Datei weg.
     * @return eine entry
     */
    private CacheEntry writeEntry(Bitmap aBitmap, final String aName) {

        FileOutputStream  out      = null;
        CacheEntry        result   = null;

        try {

            final File file = new File(this.directory, aName);

            // A null bitmap yields an empty placeholder file, created only if missing, so an
            // existing file keeps its content.
            if (aBitmap == null) {

                if (!file.exists()) file.createNewFile();
                result = new FileEntry(file, this);

            } else {

                out = new FileOutputStream(file);

                // Counts 4 bytes per pixel, as for ARGB_8888.
                final int size = aBitmap.getWidth() * aBitmap.getHeight() * 4;

                if (size > this.maxBytes) {

                    final double c   = aBitmap.getWidth();
                    final double r   = aBitmap.getHeight();
                    // Scales to about maxBytes while keeping the aspect ratio: width =
                    // sqrt(maxBytes * w / (4 * h)) and height = width * h / w. A 400x300 bitmap
                    // needs 480,000 bytes; width = sqrt(204,800 * 400 / 1,200) ≈ 261.3, rounded to
                    // 261, and height ≈ 196.0, rounded to 196, which is 204,624 bytes.
                    final double rat = Math.sqrt((this.maxBytes * c)/(4 * r));

                    final Point p = new Point(
                            (int)Math.round(rat),
                            (int)Math.round((rat * r)/c));

                    aBitmap = Bitmap.createScaledBitmap(aBitmap, p.x, p.y, true);
                }
                // PNG is lossless, so the quality value 100 is ignored; a false return leaves
                // result null.
                if (aBitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                    result = new FileEntry(file, this);
            }

        } catch (final Throwable e) {

        } finally {

            try {

                // Exceptions from closing are swallowed, including the case where no stream was
                // opened for a null bitmap.
                out.close();

            } catch (final Throwable e) {}
        }
        return result;
    }

    /**
     * L&ouml;scht einen Eintrag.
     *
     * @return true wenn erfolgreich
     */
    public final boolean removeEntry(final CacheEntry aEntry) {

        boolean result = false;

        try {

            // Only drops the entry from the in-memory list; the file and its group are untouched.
            // Before load, entries is null and this returns false.
            result = this.entries.remove(aEntry);

        } catch (final Throwable e) {}

        return result;
    }

    /**
     * Marks the entry as recently used and releases the bitmap of the oldest one beyond 20 entries.
     */
    synchronized final void touch(final CacheEntry aEntry) {

        boolean result = false;

        // An entry already in the list is only moved to the front. Only a newly added entry can
        // push the size to 21 and evict the oldest entry, whose bitmap is recycled.
        result = this.recent.remove(aEntry);

        this.recent.addFirst(aEntry);

        if (!result && this.recent.size() > 20) {

            this.recent.removeLast().recycleBitmap();
        }
    }

    /**
     * Loads the cache entries and groups.
     * @return success
     */
    public final boolean load() {

        return this.loadAll();
    }

    /**
     * Returns the entries
     * @return list of entries
     */
    public final List<CacheEntry> getEntries() {

        // Returns the live Vector, not a copy, so changes by the caller affect the manager; it is
        // null before load.
        return this.entries;
    }
}

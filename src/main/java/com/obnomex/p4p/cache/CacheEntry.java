package com.obnomex.p4p.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.util.timeline.DatedItem;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Entry in a cache.
 *
 */
public abstract class CacheEntry implements DatedItem {

    /**
     * the owning cache
     */
    protected CacheManager cache;

    /**
     * the filesystem object
     */
    protected File file;

    /**
     * horizontal index
     */
    protected int col;

    /**
     * vertical index
     */
    protected int row;

    /**
     * pdf page
     */
    protected int page;

    /**
     * date
     */
    protected Date date;

    /**
     * year
     */
    protected int year;

    /**
     * month
     */
    protected int month;

    /**
     * day of week
     */
    protected int dayOfWeek;

    /**
     * day of month
     */
    protected int dayOfMonth;

    /**
     * Variant id.
     */
    protected int variant = 0;

    /**
     * Extension.
     */
    protected boolean extended = false;

    /**
     * Kind char.
     */
    protected char kind = '.';

    /**
     * the bitmap
     */
    protected Bitmap bitmap;

    /**
     * Creates a new CacheEntry.
     */
    public CacheEntry() {
        super();
    }

    /**
     * Creates a CacheEntry.
     */
    protected CacheEntry(final File a_file, final CacheManager a_owner) {

        super();

        this.file  = a_file;
        // The first character selects the kind: '.' for plain files, other characters for
        // registered types.
        this.kind  = a_file.getName().charAt(0);
        this.cache = a_owner;

        // The rest holds base-36 fields split on "_": col_row_time_page, plus a variant as fifth
        // part, e.g. ".a_1_0_2" gives col 10, row 1, page 2. Other part counts throw
        // IllegalArgumentException; split drops trailing empty parts.
        String[] dimension = a_file.getName().substring(1).split("_");

        if (dimension.length == 5) {

            this.extended = true;
            this.variant  = Integer.parseInt(dimension[4], 36);
            this.page     = this.variant;

        } else if (dimension.length == 4) {

            this.extended = false;

        } else throw new IllegalArgumentException();

        this.col = Integer.parseInt(dimension[0], 36);
        this.row = Integer.parseInt(dimension[1], 36);

        Calendar  cal = Calendar.getInstance();
        // The time field is epoch milliseconds; year, month and day follow the default time zone,
        // with months zero-based.
        cal.setTimeInMillis(Long.parseLong(dimension[2], 36));

        this.date        = cal.getTime();
        this.year        = cal.get(Calendar.YEAR);
        this.month       = cal.get(Calendar.MONTH);
        this.dayOfWeek   = cal.get(Calendar.DAY_OF_WEEK);
        this.dayOfMonth  = cal.get(Calendar.DAY_OF_MONTH);

        // Runs for both forms, so page always ends as the fourth part.
        this.page        = Integer.parseInt(dimension[3], 36);
    }

    /**
     * Returns the kind of this entry.
     */
    public char getKind() {

        return this.kind;
    }

    /**
     * Loads the bitmap.
     */
    public final Bitmap loadBitmap(final EntryCallback callback) {

        Bitmap result = null;

        // A cached bitmap returns at once; without a callback nothing is loaded. Otherwise this
        // returns null and the bitmap arrives through the callback.
        if (this.bitmap != null ||
            callback == null) result = this.bitmap;

        else new BitmapLoadTask(this, callback).execute(new Void[] {null});

        return result;
    }

    /**
     * Returns the fs path.
     */
    public final File getFile() {

        return this.file;
    }

    /**
     * Returns the horizontal index.
     */
    public final int getCol() {

        return this.col;
    }

    /**
     * Returns the vertical index.
     */
    public final int getRow() {

        return this.row;
    }

    /**
     * Returns the document page number.
     */
    public final int getPage() {

        return this.page;
    }

    /**
     * Returns the page display number.
     */
    public final String getPageLabel() {

        // Pages are zero-based; page 0 is labelled "1".
        return String.valueOf(this.page+1);
    }

    /**
     * Returns the date.
     */
    public final Date getDate() {

        return this.date;
    }

    /**
     * Loads the bitmap.
     */
    public final synchronized Bitmap decodeBitmap() {

        FileInputStream in  = null;
        Bitmap          bmp =  null;

        // mark as recently used
        this.cache.touch(this);

        // Any failure, including a missing file, makes this return null.
        try {

            in  = new FileInputStream(this.file);
            bmp = BitmapFactory.decodeStream(in);

        } catch (final Throwable e) {

        } finally {

            try {

                in.close();

            } catch (final Throwable e) {}
        }
        return bmp;
    }

    /**
     * Returns the year.
     */
    @Override
    public final int getYear() {

        return this.year;
    }

    /**
     * Returns the month.
     */
    @Override
    public final int getMonth() {

        return this.month;
    }

    /**
     * Returns the time in millis.
     */
    @Override
    public final long getTime() {

        return this.date.getTime();
    }

    /**
     * Returns the page number.
     */
    @Override
    public final int getRank() {

        return this.page;
    }

    /**
     * Returns the day of week.
     */
    public final int getDayOfWeek() {

        return this.dayOfWeek;
    }

    /**
     * Releases the bitmap.
     */
    public final synchronized void recycleBitmap() {

        if (this.bitmap != null) {

            // After this, loadBitmap with a callback decodes the file again.
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }

    /**
     * Indicates if this is an extended entry.
     */
    public final boolean isExtended() {

        return this.extended;
    }

    @Override
    public String toString() {

        return super.toString();
    }
}

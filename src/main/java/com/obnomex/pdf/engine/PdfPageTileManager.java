/*
 * Hands out rendered page tiles (thumbnails, fit-page, large-page part, file-based and export
 * tiles) and schedules the missing ones. Each request first looks in the LruCache under a packed
 * key. On a miss with a callback, it builds a Tile and either hands it to the queue thread or
 * inserts it into `pendingTiles`, which is kept sorted by descending priority. The render thread
 * is woken after each insert and takes work from the head through `pollTile`. The size helpers fit
 * a tile into a byte budget and into `getMaxTileSize`, which is computed once from the display and
 * the GL texture limit. A two-slot ring records the pages most recently requested as left pages.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.TileCallbacks;
import com.obnomex.pdf.TileSaveCallback;
import com.obnomex.pdf.TileStore;

import java.io.File;
import java.util.ArrayList;

public class PdfPageTileManager {
    public static final String TAG = PdfPageTileManager.class.getSimpleName();

    protected TileStore tileStore;
    protected android.support.v4.util.LruCache<Long, Tile> tileCache;

    protected TileRenderThread tileScheduler;
    protected TileQueueThread thumbLoader;

    protected int tileSize;
    protected int largeTileSize;

    protected File cacheDir;
    protected Tile currentTile;

    /**
     * Two-slot ring of recently requested pages, where -1 marks an empty slot; `recentIndex` flips
     * between 0 and 1 and points at the slot to overwrite next.
     */
    protected int[] recentPages = new int[]{ -1, -1 };
    protected int recentIndex = 0;
    protected int bytesPerPixel = 4;
    int[] textureSizeBuf = new int[1];
    protected int maxTextureSize;
    protected DisplayMetrics displayMetrics = null;
    /**
     * Pending render queue, highest priority first; all access goes through synchronized methods
     * on this manager.
     */
    protected ArrayList<Tile> pendingTiles = new ArrayList<Tile>();
    private float pixelDensity;

    public PdfPageTileManager(File cacheDir, int tileSize, int largeTileSize) {
        // `largeTileSize` may be at most half of `tileSize`, so tileSize 1000 allows up to 500;
        // anything larger is rejected before any state is set up.
        if (largeTileSize > (tileSize >> 1)) {
            throw new IllegalArgumentException("LargeTileSize too big: " + largeTileSize);
        }
        this.tileSize = tileSize;
        this.largeTileSize = largeTileSize;

        this.cacheDir = cacheDir;
        this.tileStore = TileStore.open(cacheDir);
        this.tileCache = new TileCache(this, tileSize);

        tileScheduler = new TileRenderThread(this);
        thumbLoader = new TileQueueThread(this);
    }

    // scales a size down to the byte budget, then to the max texture size
    final Point fitTileSize(double width, double height, int maxBytes) {
        double scaledWidth;
        // Over budget, both sides shrink by the same factor so the aspect ratio holds and
        // width*height*bpp equals maxBytes: w' = sqrt(maxBytes*w/(bpp*h)). Example: 2000x1000, bpp
        // 4, budget 2,000,000 gives w' = sqrt(2e6*2000/4000) = 1000 and h' = 500.
        if (width * height * bytesPerPixel > maxBytes) {
            scaledWidth = Math.sqrt(maxBytes * width / (bytesPerPixel * height));
            height = height * scaledWidth / width;
        } else {
            scaledWidth = width;
        }
        // Then the longer side is clamped to the max tile size and the other side is scaled to
        // match; the two branches are exclusive by orientation. With max 2048, 4096x1024 becomes
        // 2048x512.
        if (scaledWidth >= height && scaledWidth > getMaxTileSize()) {
            height = height * getMaxTileSize() / scaledWidth;
            scaledWidth = getMaxTileSize();
        }
        if (height > scaledWidth && height > getMaxTileSize()) {
            scaledWidth = scaledWidth * getMaxTileSize() / height;
            height = getMaxTileSize();
        }
        return new Point((int) Math.round(scaledWidth), (int) Math.round(height));
    }

    final boolean exceedsTileLimits(int width, int height) {
        return width * height * bytesPerPixel > largeTileSize || width > getMaxTileSize() || height > getMaxTileSize();
    }

    /**
     * Returns null on any failure, such as an index out of range or no activity instance, because
     * every Throwable is swallowed.
     */
    static PageView pageAt(int index) {
        PageView result = null;
        try {
            result = PdfReaderActivity.getInstance().getPageViews()[index];
        } catch (Throwable ignored) { }
        return result;
    }

    private void rememberPage(int pageIndex) {
        // A page already in either slot is not recorded again; otherwise it overwrites the older
        // slot. Example: {-1,-1} then 5 gives {5,-1}, 7 gives {5,7}, and 9 gives {9,7}.
        if (recentPages[0] != pageIndex && recentPages[1] != pageIndex) {
            recentPages[recentIndex] = pageIndex;
            recentIndex ^= 1;
        }
    }

    protected final static Long fileTileKey(String fileSerial, long width, long height) {
        // The hash of the path sits in the upper 32 bits, with width shifted by 16 and height in
        // the low bits; the page index takes no part, so the same file at the same size shares one
        // cache entry.
        return ((long) fileSerial.hashCode()) << 32 | width << 16 | height;
    }

    // packs type, width, height and page into one key; type 1 shares the key of type 4
    protected final static Long tileKey(long page, long type, long width, long height) {
        if (type == 0x0001L) { type = 0x0004L; }
        // Layout: page in the low 16 bits, height from bit 16, width from bit 32, type from bit
        // 48. Example: page 3, type 2, 800x600 gives 2<<48 | 800<<32 | 600<<16 | 3.
        return page | width << 32 | height << 16 | type << 48;
    }

    public final float computeScale(float width, float height, float maxScale) {
        // Solves for the width w' at which a tile of this aspect ratio uses `pixelCap` bytes, then
        // divides by `width` to get a scale; landscape pages get twice the budget. Example:
        // 1000x1000, largeTileSize 4,000,000, bpp 4 gives sqrt(4e6*1000/4000)/1000 = 1.0, and the
        // result is capped at `maxScale`.
        float byteCap = bytesPerPixel * height;
        int pixelCap = width > height ? largeTileSize << 1 : largeTileSize;
        float scale = (float)Math.sqrt(pixelCap * width / byteCap) / width;
        return Math.min(scale, maxScale);
    }

    public final int getMaxTileSize() {
        // The value is cached once the GL query has produced a value above 1. Until then, every
        // call recomputes and also refills `displayMetrics` and `pixelDensity`, which requires the
        // activity instance.
        if (maxTextureSize > 1) { return maxTextureSize; }
        Display display = PdfReaderActivity.getInstance().getWindowManager().getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        pixelDensity = (float) PdfReaderActivity.getInstance().getResources().getInteger(com.obnomex.resources.Integers.densityScale) * displayMetrics.xdpi;

        // Starts at 3072 and takes 1.5 times the longer screen side. A 1920 side gives 2880, which
        // is used directly. A 2560 side gives 3840, which exceeds 3072, but the screen is under
        // 3072, so 3072 stays. A 3200 side gives 3200+200 = 3400.
        int maxTileSize = 3072;
        int virtualHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        virtualHeight += (virtualHeight >> 1);
        if (virtualHeight > maxTileSize) {
            if (maxTileSize <= displayMetrics.widthPixels || maxTileSize <= displayMetrics.heightPixels) {
                virtualHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
                maxTileSize = virtualHeight + (virtualHeight >> 4);
            }
        } else {
            maxTileSize = virtualHeight; // if it is < max size, reduce to just above screen size
        }

        // The driver's limit replaces the computed size unless it is both larger than that size
        // and larger than 2048. With a computed 2880, a driver limit of 8192 yields 2880 and a
        // limit of 2048 yields 2048. A result of 0 or an exception leaves `maxTextureSize`
        // uncached.
        if (Build.VERSION.SDK_INT >= 13) { // API 13 or greater => check for max tile size from driver
            try {
                GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, textureSizeBuf, 0);
                maxTextureSize = textureSizeBuf[0];

                Log.i(TAG, "GL_MAX_TEXTURE_SIZE=" + maxTextureSize);
                if (maxTextureSize > 0) {
                    if (maxTextureSize > maxTileSize && maxTextureSize > 0x800) {
                        maxTextureSize = maxTileSize;
                    }
                    maxTileSize = maxTextureSize;
                }
            } catch (Throwable tr) {
                Log.e(TAG, "Failed to get GL_MAX_TEXTURE_SIZE", tr);
            }
        }

        return maxTileSize;
    }

    /**
     * Returns the cached thumbnail, or null. On a miss with a callback, a type-0 tile carrying the
     * callback is queued: pages present in `tileStore` go to the queue thread, and all others go
     * to the render queue. A null callback only peeks at the cache.
     */
    public final Tile requestThumbTile(int pageIndex, TileCallbacks cb) {
        try {
            PageView p = pageAt(pageIndex);
            if (p == null) {
                return null;
            }

            // Thumbnail width depends on page orientation; the height is shared.
            int width = !p.isPortrait() ? PdfReaderActivity.getInstance().getThumbWidthLandscape() : PdfReaderActivity.getInstance().getThumbWidthPortrait();
            int height = PdfReaderActivity.getInstance().getThumbHeight();

            Tile thumb = tileCache.get(tileKey(pageIndex, 0, width, height));

            if (cb != null && thumb == null) {
                thumb = new Tile(this, 0, pageIndex, width, height, null, true, cb);
                if (tileStore.contains(pageIndex)) {
                    thumbLoader.enqueue(thumb);
                } else {
                    insertTileSorted(thumb);
                }
            } else {
                return thumb;
            }
        } catch (Throwable tr) {
            Log.e(TAG, "requestThumbTile", tr);
        }
        return null;
    }

    public final Tile requestLargePageTile(int pageIndex, boolean isLeftNeighbour, int width, int height, Rect part, TileCallbacks callback) {
        try {
            // Type 2 tiles cover the `part` rectangle of a large page and are built as
            // CompoundTile.
            Tile tile = tileCache.get(tileKey(pageIndex, 2, width, height));
            if (callback != null && tile == null) {
                if (isLeftNeighbour) { rememberPage(pageIndex); }
                insertTileSorted(new CompoundTile(this, 2, pageIndex, width, height, part, false, callback));
            } else {
                return tile;
            }
        } catch (Throwable tr) {
            Log.e(TAG, "requestLargePageTile", tr);
        }
        return null;
    }

    public final Tile requestFitPageTile(int pageIndex, boolean isLeft, boolean isLargePage, int width, int height, TileCallbacks callback) {
        try {
            // Types 1 and 4 map to the same key, so a cached fit tile of either kind answers both
            // requests.
            Tile tile = tileCache.get(tileKey(pageIndex, isLargePage ? 4 : 1, width, height));
            if (callback != null && tile == null) {
                if (isLeft) { rememberPage(pageIndex); }
                tile = new Tile(this, isLargePage ? 4 : 1, pageIndex, width, height, null, false, callback);
                insertTileSorted(tile);
            } else {
                return tile;
            }
        } catch (Throwable tr) {
            Log.e(TAG, "requestFitPageTile", tr);
        }
        return null;
    }

    public final Tile requestFileTile(File file, int pageIndex, int width, int height, TileCallbacks callback) {
        // Unlike the other requests, there is no try/catch here, and misses always go to the queue
        // thread instead of the render queue.
        Tile tile = tileCache.get(fileTileKey(file.getAbsolutePath(), width, height));
        if (callback != null && tile == null) {
            tile = new Tile(this, 5, pageIndex, width, height, file, callback);
            thumbLoader.enqueue(tile);
        } else {
            return tile;
        }
        return null;
    }

    public final void exportTile(int pageIndex, int width, int height, File file, Bitmap.CompressFormat compressFormat, int quality, TileSaveCallback callback) {
        // Same byte-budget scaling as `fitTileSize`, but without the max-texture clamp. Example:
        // 3000x2000, bpp 4, largeTileSize 6,000,000 gives sqrt(6e6*3000/8000) = 1500 wide and
        // 2000*1500/3000 = 1000 high.
        if (width * height * bytesPerPixel > largeTileSize) {
            double scale;
            double scaledHeight = height;
            if ((double) width * scaledHeight * bytesPerPixel > largeTileSize) {
                scale = Math.sqrt(largeTileSize * (double) width / (bytesPerPixel * scaledHeight));
                scaledHeight = scaledHeight * scale / width;
            } else {
                scale = width;
            }

            width = (int) Math.round(scale);
            height = (int) Math.round(scaledHeight);
        }
        insertTileSorted(new Tile(this, 3, pageIndex, width, height, file, compressFormat, quality, callback));
    }

    public final void queueTile(Tile tile) {
        // Clearing `ready` before requeueing marks the tile for rendering again.
        tile.ready = false;
        insertTileSorted(tile);
        tileScheduler.wakeUp();
    }

    protected final boolean isRecentPage(int pageIndex) {
        return recentPages[0] == pageIndex || recentPages[1] == pageIndex;
    }

    public final synchronized void queueAllThumbs() {
        // Appends a callback-less type-0 tile for every page at the tail of the queue, bypassing
        // both the de-duplication and the priority ordering of `insertTileSorted`.
        int tw = PdfReaderActivity.getInstance().getThumbWidthPortrait();
        int lw = PdfReaderActivity.getInstance().getThumbWidthLandscape();
        int th = PdfReaderActivity.getInstance().getThumbHeight();
        for (int i = 0; i < PdfReaderActivity.getInstance().getPageViews().length; i++) {
            int w = pageAt(i).isPortrait() ? tw : lw;
            Tile t = new Tile(this, 0, i, w, th, null, true, null);
            pendingTiles.add(t);
        }
        tileScheduler.wakeUp();
    }

    protected final synchronized void insertTileSorted(Tile tile) {
        // A pending tile with the same cache key is removed first (only the first match), so a
        // repeated request replaces the older entry instead of queuing twice.
        for (int i = 0; i < pendingTiles.size(); i++) {
            if (pendingTiles.get(i).getCacheKey().equals(tile.getCacheKey())) {
                pendingTiles.remove(i);
                break;
            }
        }
        // The tile goes before the first entry whose priority is lower or equal, so among equal
        // priorities the newest runs first. Example: [5,3,1] plus a new 3 gives [5,3new,3,1].
        for (int i = 0; i < pendingTiles.size(); i++) {
            if (tile.getPriority() >= pendingTiles.get(i).getPriority()) {
                pendingTiles.add(i, tile);
                tileScheduler.wakeUp();
                return;
            }
        }
        pendingTiles.add(tile);
        tileScheduler.wakeUp();
    }

    protected synchronized final Tile pollTile() {
        // The head is always the highest-priority tile; null tells the render thread the queue is
        // empty.
        return pendingTiles.isEmpty() ?  null : pendingTiles.remove(0);
    }
}

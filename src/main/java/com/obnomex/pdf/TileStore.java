/*
 * Stores page bitmaps as PNG files named after their item number in a cache subdirectory, e.g.
 * item 7 becomes cache/7.thumb. open wraps construction and returns null if it throws; save,
 * contains, remove and load all resolve the file through fileFor, which memoizes File objects in a
 * fixed array.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

@SuppressWarnings("unused")
public class TileStore {
	
    public static final String TAG = TileStore.class.getSimpleName();
    public static final int MAX_FILE_CACHE = 1024;//max 1024 pages!!!
    
    protected File cacheDirectory;
    protected File[] fileCache;

    private TileStore(final File baseDirectory) {
    	
        this.fileCache = new File[MAX_FILE_CACHE];
        
        cacheDirectory = new File(baseDirectory , "cache/");
        // mkdir creates only this one level, so the base directory must already exist.
        if (!cacheDirectory.exists())
            cacheDirectory.mkdir();
    }

    public static TileStore open(final File baseDirectory){
        
        TileStore store = null;
        
        try {
        	
            store = new TileStore(baseDirectory);
        } catch (final Throwable ignored) {
        	
        }
        
        return store;
    }

    private File fileFor(final int item) {
    	
        final File f;
        
        // Only items 1 through 1023 are memoized; 0, negatives and larger numbers get a new File
        // on each call with the same name.
        if(item > 0 && item < MAX_FILE_CACHE)
            f = fileCache[item];
        else
            f = null;

        if (f == null) {
        	
            final File result = new File(cacheDirectory , Integer.toString(item)+ ".thumb");
            
            if(item > 0 && item < MAX_FILE_CACHE)
                fileCache[item] = result;
            
            return result;
        } else
            return f;
    }

    public final void save(final int item ,final Bitmap bitmap) {
    	
        FileOutputStream out = null;
        
        try {
        	
            final File file = fileFor(item);
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
        } catch (final Throwable ignored){
        	
        } finally {
        	
            // Close failures are swallowed, including when no stream was opened because the file
            // could not be created.
            try {
            	
                out.close();
            } catch (final Throwable ignored){
            	
            }
        }
    }

    public final boolean contains(final int item) {
    	
        return fileFor(item).exists();
    }

    public final boolean remove(final int item) {
    	
        return fileFor(item).delete();
    }

    public final Bitmap load(final int item) {
    	
        final String path = fileFor(item).getAbsolutePath();
        
        try {
        	
            // Decoding a missing or unreadable file returns null, as does any thrown error.
            return  BitmapFactory.decodeFile(path);
        }
        catch (final Throwable ignored) {
        	
        }
        
        return null;
    }
}

/*
 * Exercises the thumbnail cache for one bookmark. A 20×10 bitmap stored under id 3, in the group
 * named by buildFileName(5, 101, 1000L), must get a non-empty file. A second getGroup for that
 * name must still find id 3 and the same file, load must report one entry, and removing id 3 must
 * delete the file.
 */
package com.obnomex.p4p.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageCacheTest {

    @Test
    public void bookmarkKeepsItsThumbnailOnDiskUntilRemoved() {
        assertTrue(CacheManager.init(RuntimeEnvironment.getApplication()));
        CacheManager manager = CacheManager.getInstance();
        String prefix = CacheManager.buildFileName(5, 101, 1000L);

        MessageCache group = manager.getGroup(prefix);
        CacheEntry entry = group.addItem(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), 3);
        assertTrue(entry.getFile().length() > 0);
        assertTrue(group.hasId(3));

        // A second getGroup with the same prefix shows that the id and its file are found again
        // through the manager, not only through the first group object.
        MessageCache reread = manager.getGroup(prefix);
        assertTrue(reread.hasId(3));
        assertEquals(entry.getFile(), reread.findEntry(null, 3).getFile());
        assertTrue(manager.load());
        assertEquals(1, manager.getEntries().size());

        // Removal goes through the second group, yet the first entry's file must be gone, so both
        // refer to the one file on disk.
        reread.removeById(3);
        assertFalse(reread.hasId(3));
        assertFalse(entry.getFile().exists());
    }
}

/*
 * Orders media by pixel area, smallest first: 10x20 (200) sorts before 20x20 (400).
 */
package com.obnomex.p4p.media;

import java.util.Comparator;

final class MediaComparator implements Comparator<MediaItem> {

    @Override
    public final int compare(final MediaItem o1, final MediaItem o2) {
        return ((o1.width * o1.height) - (o2.width * o2.height));
    }
}

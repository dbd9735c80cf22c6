// Stand-in for the album module's com.king.photo.util.Bimp (the shared list of picked images), not served by any registry.
package com.king.photo.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the images picked in the album for the screen that opened it.
 */
public class Bimp {

    /**
     * The current selection, shared by the album and the screen that opened it. Copy-on-write, so a caller may
     * remove items while iterating over it.
     */
    public static final List<ImageItem> tempSelectBitmap = new CopyOnWriteArrayList<ImageItem>();
}

package com.obnomex.uilib;

/**
 * Defines the orientation modes available for Flow view
 */
public enum CopyOrientationMode {

    /**
     * Same two values as OrientationMode.
     */
    PORTRAIT, LANDSCAPE;

}

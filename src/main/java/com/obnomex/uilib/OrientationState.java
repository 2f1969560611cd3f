package com.obnomex.uilib;

/**
 * Defines the orientation modes available for Flow view
 */
public enum OrientationState {

	/**
	 * INVALID is a third value besides the two orientations.
	 */
	PORTRAIT, LANDSCAPE, INVALID

}

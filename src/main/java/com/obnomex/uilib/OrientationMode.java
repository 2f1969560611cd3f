package com.obnomex.uilib;

/**
 * Defines the orientation modes available for Flow view
 */
public enum OrientationMode {

	/**
	 * Only two values, unlike OrientationState, which adds INVALID.
	 */
	PORTRAIT, LANDSCAPE;

}

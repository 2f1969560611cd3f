/*
 * Anchor points where an overlay icon is placed within its bounds.
 */
package com.obnomex.p4p.media;

public enum IconPosition {
	CENTER, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;
}

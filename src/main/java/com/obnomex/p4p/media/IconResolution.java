/*
 * Icon variants: standard, or retina with twice the source density.
 */
package com.obnomex.p4p.media;

public enum IconResolution {
	STANDARD, RETINA;
}

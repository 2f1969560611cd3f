/*
 * Declares an empty interface with no methods for implementing classes to supply.
 */
package com.obnomex.uilib;

public interface Marker {
}

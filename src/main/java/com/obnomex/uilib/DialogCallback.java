/*
 * Declares an empty interface with no methods, so implementing it requires nothing.
 */
package com.obnomex.uilib;

public interface DialogCallback {
}

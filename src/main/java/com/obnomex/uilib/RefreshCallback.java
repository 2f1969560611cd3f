/*
 * Declares no methods; RefreshableListView keeps a field of this type named listener.
 */
package com.obnomex.uilib;

public interface RefreshCallback {

}

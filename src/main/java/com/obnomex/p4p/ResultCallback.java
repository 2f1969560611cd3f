/*
 * Callback with a single success flag; UpdateCheckTask passes true when access was confirmed.
 */
package com.obnomex.p4p;

public interface ResultCallback {
    
    void onResult(boolean success);
    
}

package com.obnomex.p4p;

/**
 * Environment.
 *
 */
public enum Environment {

    /**
     * Staging.
     */
    STA,


    /**
     * Production.
     */
    PROD,

    /**
     * Live.
     */
    LIVE
}

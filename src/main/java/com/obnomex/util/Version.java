/*
 * Holds the three numbers parsed from a dotted version; unset parts stay zero.
 */
package com.obnomex.util;

public final class Version {
    int major;
    int minor;
    int patch;
}

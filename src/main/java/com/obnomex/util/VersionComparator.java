/*
 * Compares dotted version strings such as "2.1.0" part by part: parseVersion splits each into
 * major, minor and patch, and compareVersions checks them in that order. The sign is the reverse
 * of the usual Comparator convention: -1 means the first string is the higher version, 1 means the
 * second is, and 0 means equal.
 */
package com.obnomex.util;

public final class VersionComparator {
    public static int compareVersions(String first, String second) {
        Version firstVersion = parseVersion(first);
        Version secondVersion = parseVersion(second);

        if ((firstVersion.major==secondVersion.major)
                && (firstVersion.minor==secondVersion.minor)
                && (firstVersion.patch==secondVersion.patch)) {
            return 0;
        }
        else if (firstVersion.major>secondVersion.major) {
            return -1;
        }
        else if (firstVersion.major<secondVersion.major) {
            return 1;
        }
        else if ((firstVersion.major==secondVersion.major)
                &&(firstVersion.minor>secondVersion.minor)) {
            return -1;
        }
        else if ((firstVersion.major==secondVersion.major)
                &&(firstVersion.minor<secondVersion.minor)) {
            return 1;
        }
        else if ((firstVersion.major==secondVersion.major)
                &&(firstVersion.minor==secondVersion.minor)
                &&(firstVersion.patch>secondVersion.patch)) {
            return -1;
        }
        else if ((firstVersion.major==secondVersion.major)
                &&(firstVersion.minor==secondVersion.minor)
                &&(firstVersion.patch<secondVersion.patch)) {
            return 1;
        }
        return 0;
    }

    private static Version parseVersion(String stringVersion) {
        Version version = new Version();

        String[] numbers = stringVersion.split("\\.");
        if (numbers.length > 0) {
            for(int i = 0; i < numbers.length; i++) {
                if (i==0) {
                    try {
                        version.major = Integer.parseInt(numbers[i]);
                    }
                    catch (NumberFormatException e) {
                        version.major = 0;
                    }
                }
                else if (i==1) {
                    try {
                        version.minor = Integer.parseInt(numbers[i]);
                    }
                    catch (NumberFormatException e) {
                        version.minor = 0;
                    }
                }
                else if (i==2) {
                    try {
                        version.patch = Integer.parseInt(numbers[i]);
                    }
                    catch (NumberFormatException e) {
                        version.patch = 0;
                    }
                }
            }
        }
        else {
            // Reached when split returns no parts, e.g. for ".", since trailing empty strings are
            // dropped.
            version.major = 0;
            version.minor = 0;
            version.patch = 0;
        }

        return version;
    }
}

package com.obnomex.p4p;

/**
 * Something that may navigate back.
 *
 */
public interface Navigable {

    /**
     * Go back?
     * @return status
     */
    public boolean canGoBack();
}

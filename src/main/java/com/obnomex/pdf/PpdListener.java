package com.obnomex.pdf;

/**
 * Receives the page-per-download state: one flag per page, true once the page has arrived.
 */
public interface PpdListener {

	void setValidPages(final boolean[] validPages);
}

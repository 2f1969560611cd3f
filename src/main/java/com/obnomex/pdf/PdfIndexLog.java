package com.obnomex.pdf;

/**
 * Names the log tag of the page index screen.
 */
final class PdfIndexLog {
}

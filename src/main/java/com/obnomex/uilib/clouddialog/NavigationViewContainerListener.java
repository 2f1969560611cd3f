package com.obnomex.uilib.clouddialog;

/**
 * Listener of a NavigationViewContainer's stack changes.
 */
public interface NavigationViewContainerListener {
}

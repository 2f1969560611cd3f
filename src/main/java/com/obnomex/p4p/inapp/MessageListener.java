package com.obnomex.p4p.inapp;

/**
 * Listener interface for {@link MessageManager} operations.
 * 
 */
public interface MessageListener {

}

/*
 * Which in and out animation pair the container installs before a switch.
 */
package com.obnomex.uilib.clouddialog;

enum TransitionType {
	NoAnimation,
	PushAnimation,
	PopAnimation
}

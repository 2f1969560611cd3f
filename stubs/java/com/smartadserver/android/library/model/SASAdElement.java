/*
 * Stand-in for the Smart AdServer SDK's com.smartadserver.android.library.model.SASAdElement (the
 * SDK is only on the vendor's repository): the ad that a load delivered, here the placeholder.
 * The project reads none of its members.
 */
package com.smartadserver.android.library.model;

public class SASAdElement {
}

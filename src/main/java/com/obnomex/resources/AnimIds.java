/*
 * Holds one fixed integer resource identifier used for an animation lookup.
 */
package com.obnomex.resources;

public final class AnimIds
{
  public static final int animDuration = 2131034131;
}

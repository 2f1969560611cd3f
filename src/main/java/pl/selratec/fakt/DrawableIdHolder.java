/*
 * Holds two fixed int constants, iconOn and iconOff, for other code to use.
 */
package pl.selratec.fakt;

public final class DrawableIdHolder {
   public static final int iconOn = 2130837608;
   public static final int iconOff = 2130837638;
}

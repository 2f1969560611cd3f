/*
 * Holds a single fixed int constant, viewId, for other code to use.
 */
package pl.selratec.fakt;

public final class IconIdHolder {
   public static final int viewId = 2131296279;
}

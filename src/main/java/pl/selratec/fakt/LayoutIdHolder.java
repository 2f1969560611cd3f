/*
 * Holds a single fixed int constant, dialogLayoutId, for other code to use.
 */
package pl.selratec.fakt;

public final class LayoutIdHolder {
   public static final int dialogLayoutId = 2130968576;
}

/*
 * Holds a single fixed int constant, buttonId, for other code to use.
 */
package pl.selratec.fakt;

public final class TextIdHolder {
   public static final int buttonId = 2131361901;
}

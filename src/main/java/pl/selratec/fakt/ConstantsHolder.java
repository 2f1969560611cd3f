/*
 * An empty final class with no members.
 */
package pl.selratec.fakt;

public final class ConstantsHolder {
}

/*
 * Holds mutable global settings: an enabled flag (default true) and a url (default null).
 */
package pl.selratec.fakt;

public final class AppConfig {
public static boolean enabled = true;
public static String url = null;
}

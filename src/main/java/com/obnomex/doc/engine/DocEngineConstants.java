/*
 * Holds the intent action strings for the overlay, view and page-generation services, plus
 * settable class slots for those services and for the article and HTML activities. All class slots
 * start null, and DocViewEngine skips its article and HTML launch branches while the matching slot
 * is null.
 */
package com.obnomex.doc.engine;

public final class DocEngineConstants {
	public static String actionShutdown = "com.obnomex.doc.engine.DocOverlayService.SHUTDOWN";
	public static String actionInit = "com.obnomex.doc.engine.DocOverlayService.INIT";
	public static String actionNewPageThumb = "com.obnomex.doc.engine.DocOverlayService.NEW_PAGE_THUMB";


	public static String actionPrioPage = "com.obnomex.doc.engine.DocViewService.PRIO_PAGE";
	public static String actionGeneratePage = "com.obnomex.doc.engine.DocPageGenService.GENERATE_PAGE";
	public static String actionGeneratePageResult = "com.obnomex.doc.engine.DocPageGenService.GENERATE_PAGE_RESULT";

	public static Class overlayServiceClass = null;
	public static Class viewServiceClass = null;
	public static Class pageGenServiceClass = null;
	public static Class articleActivityClass = null;
	public static Class htmlActivityClass = null;

}

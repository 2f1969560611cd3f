/*
 * Public constants for view ids from the generated R.id, so screens find their views through these
 * names. Each id is fixed at build time, and renaming an id in a layout breaks compilation here.
 */
package pl.selratec.fakt;

/**
 * View ids of the app's screens, from the generated R.
 */
public final class ViewIdHolder {
   public static final int messageLayout = R.id.messageLayout;
   public static final int coverView = R.id.coverView;
   public static final int coverImage = R.id.coverImage;
   public static final int progressContainer = R.id.progressContainer;
   public static final int progressBar = R.id.progressBar;
   public static final int progressText = R.id.progressText;
   /**
    * tile1 to tile7 are separate ids with no guaranteed numeric order, so iterating over the tiles
    * needs an explicit list of these fields.
    */
   public static final int tile1 = R.id.tile1;
   public static final int tile2 = R.id.tile2;
   public static final int tile3 = R.id.tile3;
   public static final int tile4 = R.id.tile4;
   public static final int tile5 = R.id.tile5;
   public static final int tile6 = R.id.tile6;
   public static final int tile7 = R.id.tile7;
   public static final int tile = R.id.tile;
   public static final int tileImage = R.id.tileImage;
   public static final int tileTitle = R.id.tileTitle;
   public static final int dateText = R.id.dateText;
   public static final int navigationContainer = R.id.navigationContainer;
   public static final int couponInput = R.id.couponInput;
   public static final int webView = R.id.webView;
   public static final int html5WebView = R.id.html5WebView;
   public static final int html5Progress = R.id.html5Progress;
}

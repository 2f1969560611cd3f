package pl.selratec.fakt;

/**
 * Layout ids of the app's screens and dialogs, from the generated R.
 */
public final class ScreenLayoutHolder {
   public static final int main = R.layout.activity_main;
   public static final int settings = R.layout.activity_settings;
   public static final int info = R.layout.activity_info;
   public static final int helloDialog = R.layout.hello_dialog;
   public static final int html5Screen = R.layout.html5_view;
}

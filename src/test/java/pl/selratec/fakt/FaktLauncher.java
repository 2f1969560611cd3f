package pl.selratec.fakt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Launcher of the e-paper app: starts the publisher server stand-in, builds MainActivity under
 * Robolectric, runs the main looper until the issue tiles and the cover have loaded, prints the
 * texts on screen and saves the window as target/fakt-main.png.
 * Run: mvn -B test -Dtest=FaktLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaktLauncher {

    @After
    public void tearDown() {
        FaktHost.tearDown();
    }

    @Test
    public void launch() throws Exception {
        // the first native image decode sets up the graphics natives; the app's image loader
        // threads must not do it at the same moment
        BitmapFactory.decodeFile("src/main/res/drawable/notification_icon.png");
        FaktHost.setUp();
        MainActivity home = FaktHost.startHome();
        final ImageView cover = (ImageView) home.findViewById(ViewIdHolder.coverImage);
        try {
            FaktHost.await(() -> cover.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
        } catch (AssertionError noCover) {
            System.out.println("(the cover has not loaded)");
        }

        View window = home.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        FaktHost.collectTexts(window, texts);
        System.out.println("---- " + home.getClass().getSimpleName() + " shows:");
        for (String text : texts) {
            System.out.println(text);
        }

        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/fakt-main.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("---- window saved to " + png.getAbsolutePath());
    }
}

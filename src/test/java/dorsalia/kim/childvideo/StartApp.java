/*
 * Starts the app's main screen under Robolectric and prints each grid tile's title with its video
 * count. It then draws the whole window into a PNG under target. Native graphics mode makes
 * Robolectric draw real pixels, so the saved image is not blank.
 */
package dorsalia.kim.childvideo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

/**
 * The README's start command (not part of the test run): starts ChildVideoApp and MainActivity
 * under Robolectric, prints the titles of the main screen and writes it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        View screen = activity.getWindow().getDecorView();
        // getChildCount only counts tiles the GridView has already laid out. The screen is
        // therefore laid out and the loopers idled twice before the children are read, so tiles
        // that arrive after the first pass also get measured.
        for (int pass = 0; pass < 2; pass++) {
            AppTestSupport.layout(screen);
            AppTestSupport.idle(200);
        }

        System.out.println("screen: " + activity.getTitle());
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            System.out.println("  " + ((TextView) tile.findViewById(R.id.text)).getText()
                    + " (" + ((TextView) tile.findViewById(R.id.txtVideoCount)).getText() + ")");
        }

        // The bitmap is always 1080 by 1920, whatever the emulated screen size is; any part the
        // window does not cover stays transparent.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is resolved against the JVM's working directory, and mkdirs creates target when
        // it is missing.
        File png = new File(System.getProperty("user.dir"), "target/main-screen.png");
        png.getParentFile().mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        Files.write(png.toPath(), out.toByteArray());
        System.out.println("written: " + png);
    }
}

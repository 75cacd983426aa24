/*
 * Starts BackendServer on the port from dongdua.backend.port (8765 when unset) and uses the port
 * it returns. It then sets the properties the app reads, builds MainActivity and runs the main
 * looper for about three seconds. Finally it prints every visible non-empty text and renders the
 * window into a 480x800 PNG.
 */
package vn.garrevel.dongdua;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backendstub.BackendServer;

/**
 * The app's start on this machine (the host's part, not the app's): starts the backend stand-in,
 * points the app at it, opens MainActivity under Robolectric, prints what the screen shows and
 * saves a screenshot to target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        int port = BackendServer.start(Integer.getInteger("dongdua.backend.port", 8765));
        // RestClient reads this property on every call, so it must be set before the activity
        // starts. The trailing slash matters because method names are appended directly.
        System.setProperty("dongdua.endpoint", "http://127.0.0.1:" + port + "/api/");
        // A value already given on the command line is kept.
        if (System.getProperty("dongdua.storage.dir") == null)
            System.setProperty("dongdua.storage.dir", new File("target/storage").getAbsolutePath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Thirty rounds of idling the main looper, each followed by a 100 ms sleep, give
        // background replies about three seconds to arrive and post their results.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The decor view is measured and laid out at exactly the bitmap's size before drawing, so
        // the drawing fills the 480x800 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        BackendServer.stop();
    }

    private static void printTexts(View view) {
        // A hidden view's whole subtree is skipped, so texts under a GONE or INVISIBLE parent are
        // not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}

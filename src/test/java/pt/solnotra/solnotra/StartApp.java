/*
 * Runs the app for viewing rather than checking: after freshStart it optionally stores one
 * account, opens SendMessageActivity, lets it run about two seconds, then draws the window into a
 * bitmap and saves it as a PNG whose path is printed.
 */
package pt.solnotra.solnotra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the stand-in server and the phone's contacts, then SendMessageActivity as
 * the launcher opens it, with the account given by -Daccount=email:password if any, and a
 * screenshot in the file given by -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.freshStart();
        String account = System.getProperty("account", "");
        if (!account.isEmpty()) {
            // The value must contain a colon; the limit of 2 keeps any later colons inside the
            // password.
            String[] parts = account.split(":", 2);
            TestSupport.storeAccount(RuntimeEnvironment.getApplication(), parts[0], parts[1]);
        }
        SendMessageActivity activity = Robolectric.buildActivity(SendMessageActivity.class).setup().get();
        // Twenty rounds of idling plus 100 ms sleeps, about two seconds, for background loads to
        // reach the screen before drawing.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        View decor = activity.getWindow().getDecorView();
        // createBitmap needs a non-zero width and height, which the decor has once setup made the
        // activity visible.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path is made absolute against the working directory so the printed path can
        // be opened as is.
        File file = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}

/*
 * Launches MainActivity through AppHost against the test server and pumps the main looper for
 * three more seconds so network answers can land. It then draws the window, and any dialog still
 * showing, into PNG files under target/. It prints the visible texts and the latest toast. Nothing
 * is asserted; the output is for a person to inspect.
 */
package com.qualazo.Bobantang;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.qualazo.Bobantang.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start: launches MainActivity in Robolectric (the app's host) against the stand-in server,
 * saves screenshots under target/ and prints what the screen shows. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.start();
        // A condition that never holds makes waitUntil run the looper for the whole 3000 ms
        // instead of stopping early.
        AppHost.waitUntil(() -> false, 3000);
        System.out.println("Server: " + System.getProperty("bbt.server"));
        show("Screen", activity.getWindow().getDecorView(), "target/start.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show("Dialog", dialog.getWindow().getDecorView(), "target/start-dialog.png");
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void show(String what, View view, String file) throws Exception {
        // The bitmap takes the view's laid-out size, which comes from the screen set in the Config
        // qualifiers; a view that was never laid out has zero width and height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The printed texts include only VISIBLE TextViews with non-empty text, collected
        // depth-first.
        System.out.println(what + " (" + file + "): " + AppHost.texts(view));
    }
}

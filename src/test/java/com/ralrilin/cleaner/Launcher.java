/*
 * Robolectric entry point that launches the app through AppScreens.start, prints the text of every
 * visible text view in the window as an indented tree, and renders the decor view to a PNG. Both
 * the print and the screenshot come after start has idled the looper, so they show the first
 * settled screen.
 */
package com.ralrilin.cleaner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrilin.cleaner.main.ActivityMain;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not part of `mvn test`): starts the app as the launcher does, or with the action given
 * as -Daction=..., follows SplashScreen into ActivityMain, prints the texts on the screen and saves a
 * screenshot to target/start.png.
 *
 *     mvn test -Dtest=Launcher [-Daction=procleaner.JUNK_CLEANER_NOTIFICATION_ACTION_TYPE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        String action = System.getProperty("action");
        // An unset or empty -Daction falls back to the launcher start with a null action.
        ActivityMain main = AppScreens.start(action == null || action.isEmpty() ? null : action);
        System.out.println("Started ActivityMain with " + main.getIntent().getAction());
        View root = main.getWindow().getDecorView();
        print(root, "");
        // The bitmap takes the decor view's laid-out size, which the w360dp-h640dp-xhdpi
        // qualifiers fix. NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Skips a view that is not shown or lies wholly off-screen, and with it its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty text views print nothing; the indent grows by two spaces per level.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

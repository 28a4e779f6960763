/*
 * Renders the login screen once under Robolectric's native graphics, prints every visible text
 * depth first and saves a PNG of the window's decor view. The back-end server is started and all
 * needed permissions are granted before the screen is built, so it opens as it would for a user
 * who allowed them.
 */
package it.garnotix.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.util.PermissionsUtil;

/**
 * The start command: starts the back-end stand-in, opens the launcher screen under Robolectric,
 * prints the texts it shows and writes target/start/login.png. Run with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer.ensureStarted();
        // Granting everything up front keeps the screen from stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsUtil.getAllNecessaryPermissions());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs posted work so layout and texts are final before they are read or drawn.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what lets draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/login.png");
        // Creates target/start when it is missing, so the stream below can open the file.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE returns before its
     * children, so hidden subtrees print nothing. Buttons are TextViews too, so their labels
     * print, while empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

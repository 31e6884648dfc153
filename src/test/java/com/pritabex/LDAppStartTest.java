/*
 * Starts LDHomeActivity under Robolectric with native graphics and checks that its three sign-in
 * buttons are visible. It then saves the drawn window as a PNG and prints the path. screenshot is
 * also used by other tests to record the screens they reach.
 */
package com.pritabex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pritabex.operator.LDHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The README's start command: starts the app as Android would, prints the screen shown and writes a PNG of it. */
@RunWith(LDTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LDAppStartTest {

    @Test
    public void startsToTheIntroScreen() throws Exception {
        LDTestSupport.reset();
        Activity home = Robolectric.buildActivity(LDHomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.btLogin).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btLoginWithFB).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btRegisterWithPhone).getVisibility());
        System.out.println("Showing: " + home.getClass().getSimpleName() + ", picture: " + screenshot(home));
    }

    /** Draws the activity's window into target/screens/<name>.png. */
    static File screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Math.max(..., 1) keeps createBitmap from throwing when the window has no size yet, since
        // a zero width or height is rejected.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        // mkdirs creates target/screens on first use; without it the FileOutputStream would fail.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

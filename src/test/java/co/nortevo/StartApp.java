/*
 * Each intent the current screen starts is taken from its shadow, and that activity class is built
 * and set up, until a screen starts nothing more. The NATIVE graphics mode makes views draw real
 * pixels, so the saved PNG shows the screen.
 */
package co.nortevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README "Start"), not part of the test run: runs the launcher with the server and
 * contacts stand-ins, follows the activities it starts, prints the texts of the screen it reaches
 * and draws it to target/zing-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(GappLauncherActivity.class).setup().get();
        idle();
        // getNextStartedActivity removes the intent it returns, and only the newest screen is
        // asked, so an activity that an earlier screen starts later is not followed.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; idle())
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        print(root);
        // setup() has already laid out the decor view; createBitmap throws
        // IllegalArgumentException on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/zing-screen.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to target/zing-screen.png");
    }

    /** The shown texts, hints in brackets. */
    private static void print(View v) {
        // isShown is false when this view or any of its ancestors is not visible, so hidden
        // subtrees print nothing.
        if (!v.isShown())
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0)
                System.out.println("  " + t.getText());
            else if (t.getHint() != null)
                System.out.println("  [" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}

/*
 * Runs the app twice from InitialSplash, with no assertions. Each run loops: it waits for the
 * screen the current one starts, taps the tutorial's next button on each check when that button
 * exists, and launches and shows the started screen. The loop ends on ServerLoginActivity. show
 * prints every visible text and, only when the decor view has a size, draws it into a PNG. NATIVE
 * graphics mode lets that drawing produce real pixels.
 */
package com.zendavel.qmail;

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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start (README): the NAS replacement on loopback, then InitialSplash under
 * Robolectric, on to the tutorial of a first run and through it to the server list; then a second
 * run, which goes from the splash straight to the server list. Each screen shown is printed with
 * its visible texts and saved as target/screen-N-NAME.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    /**
     * Counts screenshots across both runs; it grows only when a PNG is written, so file numbers
     * have no gaps.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        System.out.println("NAS replacement on 127.0.0.1:" + nas.getPort() + " (https " + nas.getSslPort() + ")");
        for (int run = 1; run <= 2; run++) {
            System.out.println("== run " + run);
            Activity screen = show(Robolectric.buildActivity(InitialSplash.class).setup().get());
            while (!(screen instanceof com.zendavel.qmail.serverlogin.ServerLoginActivity)) {
                // screen is reassigned in the loop, so this effectively final copy is what the
                // lambda uses.
                Activity current = screen;
                Intent next = nextStarted(current, () -> {
                    View button = current.findViewById(R.id.qbu_tutorial_next);
                    if (button != null) {
                        button.performClick();
                    }
                });
                screen = show(launch(next).get());
            }
        }
    }

    /**
     * The one-element array holds the result the lambda writes. step runs before every check, so
     * the next button is tapped again until some intent appears. getNextStartedActivity removes
     * the intent it returns, which is why it is kept here.
     */
    private Intent nextStarted(Activity from, Runnable step) {
        Intent[] started = new Intent[1];
        waitUntil("the screen after " + from.getClass().getSimpleName(), () -> {
            step.run();
            return (started[0] = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity()) != null;
        });
        return started[0];
    }

    private Activity show(Activity activity) throws Exception {
        // idle() runs before the views are measured, so pending layout and text updates are
        // already done when texts and sizes are read.
        idle();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("screen: " + activity.getClass().getName());
        System.out.println("  texts: " + texts);
        // A decor view with no width or height is skipped, which writes no file and leaves the
        // counter unchanged.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // For example, the first shot of run 1 goes to target/screen-1-InitialSplash.png;
            // FileOutputStream does not create the target directory, so it has to exist already.
            File png = new File("target", "screen-" + (++shots) + "-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved: " + png.getPath());
        }
        return activity;
    }

    /**
     * Walks the tree depth-first, in display order. A view that is INVISIBLE or GONE is skipped
     * along with all its children, and empty texts are left out. Buttons count too, because they
     * are TextViews.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

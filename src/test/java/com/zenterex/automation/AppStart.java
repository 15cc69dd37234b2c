/*
 * Runs the app's launch path headlessly. It builds LicenseSplashActivity, then waits for an
 * activity start and builds the activity it names, for up to five hops. When no further start
 * comes, it idles one more second, gathers the visible texts of the last window's view tree,
 * prints them, and draws the decor view into a PNG. It runs in native graphics mode so the drawing
 * produces real pixels.
 */
package com.zenterex.automation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenterex.automation.ui.LicenseSplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a suite test (mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false):
 * runs the launcher under Robolectric, follows the screens it opens, prints the one it lands on with
 * its visible texts and saves it as target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(LicenseSplashActivity.class).setup().get();
        // Each screen may route on (splash -> block / activation / lock / main); follow until one stays.
        for (int hop = 0; hop < 5; hop++) {
            // The splash gets up to a minute for its background work and later screens three
            // seconds. A screen that starts nothing within its wait is taken as the last one.
            Intent next = awaitNext(screen instanceof LicenseSplashActivity ? 60_000L : 3_000L);
            if (next == null) break;
            // The class comes from the intent's component name. The intent itself is passed in, so
            // its extras reach the new screen.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        // Gives the last screen a fixed second of looper work before it is read.
        settle();

        View root = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts) System.out.println("  " + text);

        // The max with 1 keeps createBitmap from getting a zero size when the view has not been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        // Creates target/ if it does not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /** Runs the main looper while the screen's background work goes on; the screen it started, if any. */
    private static Intent awaitNext(long waitMillis) throws InterruptedException {
        // Uses the wall clock, not Robolectric's virtual clock, because the screens' background
        // threads run in real time.
        long deadline = System.currentTimeMillis() + waitMillis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each recorded start is consumed by this call, so the same intent is never returned
            // twice.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            // Gives background threads time to post their results between polls.
            Thread.sleep(20L);
        }
        return null;
    }

    private static void settle() throws InterruptedException {
        long until = System.currentTimeMillis() + 1_000L;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view drops its whole subtree. Texts are gathered depth-first in child
        // order, so they print top-down as laid out in the tree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}

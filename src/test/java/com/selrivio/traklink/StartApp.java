/*
 * Drives the app screen by screen against a local gateway and tracker server. It builds the splash
 * activity first. For each screen it lets the main looper and the app's background threads run for
 * two seconds, then prints the screen and saves a picture of it. It then builds whatever activity
 * that screen started, carrying the same intent. The loop ends with the first screen that starts
 * nothing, and the servers are stopped whether the loop ends or throws.
 */
package com.selrivio.traklink;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrivio.tracklink.ui.activity.SplashScreenActivity;

import gateway.GatewayServer;
import trackerserver.TrackerServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the stand-in servers and the app with Robolectric as its host,
 * from the launcher on. It plays the host's part only: each activity that the app starts is
 * started, its looper runs, and the screen's name and visible texts are printed and its picture
 * saved in target/screens/. It stops where the app waits for its user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // These are relative paths, so the run needs the project root as its working directory for
        // stubs/ and target/ to resolve.
        GatewayServer gateway = GatewayServer.start(GatewayServer.PORT, new File("stubs/gateway/data.json"));
        TrackerServer tracker = TrackerServer.start(TrackerServer.PORTS);
        try {
            new File("target/screens").mkdirs();
            AppHost.startProviders();
            // setup() takes the activity through create, start and resume, so the first screen is
            // visible before the loop begins.
            Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            // n numbers the screens from 1, both in the printout and in the PNG names.
            for (int n = 1; screen != null; n++) {
                run(Duration.ofSeconds(2));
                show(n, screen);
                // This takes one started intent off the shadow's queue, or gives null if there is
                // none. Any further activities that the same screen started are not followed.
                Intent next = shadowOf(screen).getNextStartedActivity();
                // The class is loaded from the intent's component, so an intent without an
                // explicit component throws a NullPointerException here. The intent is passed to
                // the builder so the new activity sees its extras.
                screen = next == null ? null : (Activity) Robolectric
                        .buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            }
        } finally {
            // Both servers stop even when a screen throws, which frees their ports for the next
            // run.
            tracker.stop();
            gateway.stop();
        }
    }

    /** Lets the main looper run, and the app's background work answer, for this long. */
    private static void run(Duration time) throws InterruptedException {
        // This loop runs on wall-clock time, not Robolectric's clock. With two seconds it makes
        // about 40 rounds.
        for (long end = System.currentTimeMillis() + time.toMillis(); System.currentTimeMillis() < end; ) {
            // Each round advances the looper by 50 ms of virtual time, then sleeps 50 ms of real
            // time. The sleep lets HTTP calls on other threads finish and post their results
            // before the next round.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void show(int n, Activity screen) throws Exception {
        // The decor view covers the whole window, toolbar included, not only the content view.
        View root = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("screen " + n + ": " + screen.getClass().getName());
        for (String text : texts) System.out.println("    " + text);

        // 720 x 1280 pixels is the 360 x 640 dp screen of @Config at xhdpi, which has a density of
        // 2.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The file name joins the screen number and the class's simple name, for example
        // "3-LoginActivity.png".
        try (FileOutputStream out = new FileOutputStream("target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, List<String> texts) {
        // Once a view is hidden, isShown is false for every descendant, so a hidden subtree adds
        // nothing.
        if (!view.isShown()) return;
        // Text in password fields is not printed.
        if (view instanceof TextView && !(((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod)) {
            CharSequence text = ((TextView) view).getText();
            // An empty field falls back to its hint, so an empty login box still prints its
            // prompt.
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}

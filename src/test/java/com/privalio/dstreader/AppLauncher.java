package com.privalio.dstreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lanviza.LanviZa;
import com.privalio.dstreader.ui.DSTActivity;
import com.privalio.dstreader.ui.DSTZoomActivity;
import com.privalio.dstreader.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import sdkserver.SdkServer;

/**
 * Start of the app as the README describes it: `mvn -o test -Dtest=AppLauncher`. Runs the SDK
 * server stand-in, points the SDK at it, launches SplashActivity, lets its 3 s pass and saves each
 * screen it reaches as target/screens/&lt;n&gt;-&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Relative to the working directory, which under Maven is the module root.
     */
    private final File screens = new File("target/screens");

    @Test
    public void launch() throws IOException, InterruptedException {
        SdkServer server = SdkServer.start(0, new File("stubs/sdkserver/apps.properties"));
        try {
            LanviZa.setServerUrl(server.baseUrl());
            screens.mkdirs();

            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Lets the first layout and draws run before the screenshot.
            idle(Duration.ofMillis(100));
            save(splash, "1-splash");
            // The splash's three seconds pass here, after which it has asked for the viewer.
            idle(Duration.ofSeconds(3));

            // Robolectric doesn't launch started activities, so the next one is built from the
            // recorded intent.
            Intent next = shadowOf(splash).getNextStartedActivity();
            Activity viewer = Robolectric.buildActivity(DSTActivity.class, next).setup().get();
            idle(Duration.ofMillis(100));
            save(viewer, "2-viewer");

            viewer.findViewById(R.id.imageView).performClick();
            Activity zoom = Robolectric.buildActivity(DSTZoomActivity.class, shadowOf(viewer).getNextStartedActivity())
                    .setup().get();
            idle(Duration.ofMillis(100));
            save(zoom, "3-zoom");
            // Prints false instead of failing when no session start arrives within 5000 ms.
            System.out.println("SDK stand-in received session start: "
                    + (server.await("startSession", 5000) != null) + ", screens saved in " + screens);
        } finally {
            // In finally so the server stops even when a screen fails.
            server.stop();
        }
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Draws the window's decor view as the screen would and writes it as a PNG. */
    private void save(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor must be laid out, because createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        idle(Duration.ofMillis(100));
        // The first draw of a viewer renders the design into its preview; draw again to show it.
        bitmap.eraseColor(0);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"));
        try {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}

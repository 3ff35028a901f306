package com.privalio.dstreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanviza.LanviZa;
import com.privalio.dstreader.constants.IMenuConstants;
import com.privalio.dstreader.customclasses.GothamLightTextView;
import com.privalio.dstreader.customclasses.dst.DSTColors;
import com.privalio.dstreader.customclasses.dst.DSTViewer;
import com.privalio.dstreader.ui.DSTActivity;
import com.privalio.dstreader.ui.DSTZoomActivity;
import com.privalio.dstreader.ui.InfoActivity;
import com.privalio.dstreader.ui.SplashActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Fabric;

import sdkserver.SdkServer;

/** The DST Reader app's jobs, run from their activities with the SDK pointed at the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {

    /**
     * Static, so one server serves the whole class: the first test starts it and stopServer ends
     * it after the last.
     */
    private static SdkServer server;

    @Before
    public void pointSdkAtStandIn() throws IOException {
        if (server == null) {
            server = SdkServer.start(0, new File("stubs/sdkserver/apps.properties"));
        }
        // Pointed again before every test, so no test relies on another having run first.
        LanviZa.setServerUrl(server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Test
    public void a1_splashStartsCrashKitThenOpensViewerAfterThreeSeconds() throws Exception {
        // the crash kit starts once per process: forget an earlier start (AppLauncher's), as a new process would
        Field started = Fabric.class.getDeclaredField("singleton");
        started.setAccessible(true);
        started.set(null, null);
        // Kept so the handler the splash installs can be undone in finally and stay out of later
        // tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // A new default handler shows that the crash kit started.
            assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());
            ViewGroup content = splash.findViewById(android.R.id.content);
            assertEquals(1, content.getChildCount());

            // At 2.9 s nothing has started; another 200 ms passes the three-second mark.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
            assertNull(shadowOf(splash).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(DSTActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());

            // leaving with Back during the three seconds: the viewer is not opened
            ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
            left.get().onBackPressed();
            // Destroyed before the three seconds end; 3.1 s later it must still have started
            // nothing.
            left.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            assertNull(shadowOf(left.get()).getNextStartedActivity());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void a2_viewerRendersBundledSample() throws IOException {
        DSTActivity activity = render(new Intent(RuntimeEnvironment.getApplication(), DSTActivity.class));

        assertEquals("FAYA_Logo", text(activity, R.id.txtName));
        assertEquals("92", text(activity, R.id.txtStitch));
        assertEquals("3", text(activity, R.id.txtColors));
        // +X 230, -X 230, +Y 80, -Y 110 (tenths of a mm): width 460, length 190.
        assertEquals("1.79 x 0.74 ", text(activity, R.id.txtLogoSize));
        assertTrue(activity.findViewById(R.id.txtName).getClass().getName().endsWith("GothamMediumTextView"));

        ListView list = activity.findViewById(R.id.listViewColors);
        int[] counts = {37, 13, 43};
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals((i + 1) + ".", ((TextView) row.findViewById(R.id.txtSL)).getText().toString());
            assertEquals(counts[i] + " Stiches", ((TextView) row.findViewById(R.id.txtStitchCount)).getText().toString());
        }
        View firstSwatch = list.getAdapter().getView(0, null, list).findViewById(R.id.viewColorthumb);
        assertEquals(Color.RED, ((ColorDrawable) firstSwatch.getBackground()).getColor());

        // The rendered preview must show the first colour.
        assertTrue(contains(preview(activity), Color.RED));

        // the viewer itself shows the design on screen
        View viewer = ((ViewGroup) activity.findViewById(R.id.relDstViewer)).getChildAt(0);
        Bitmap shown = Bitmap.createBitmap(viewer.getWidth(), viewer.getHeight(), Bitmap.Config.ARGB_8888);
        viewer.draw(new Canvas(shown));
        assertTrue(contains(shown, Color.RED));

        // drawn again, a viewer with no listener keeps the colours it picked
        DSTViewer alone = new DSTViewer(activity, sampleNamed("FAYA_Logo"));
        alone.layout(0, 0, 200, 200);
        alone.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        // Compared as RGB, so a change in alpha alone would not count.
        int picked = rgb(alone.getColors().get(1));
        alone.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertEquals(picked, rgb(alone.getColors().get(1)));
    }

    @Test
    public void a3_sharedFileIsRenderedAndUnreadableOrBrokenOnesFallBackToSample() throws IOException {
        Uri uri = Uri.parse("content://com.example.files/shared.dst");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(sampleNamed("SHARED_DESIGN")));
        assertEquals("SHARED_DESIGN", text(render(viewIntent(uri)), R.id.txtName));

        Uri unreadable = Uri.parse("content://com.example.files/unreadable.dst");
        // A stream that fails on its first read, as an unreadable file would.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(unreadable, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("permission denied");
            }
        });
        assertEquals("FAYA_Logo", text(render(viewIntent(unreadable)), R.id.txtName));
        // The read failure falls back to the sample with the same toast as a parse failure.
        assertEquals("Invalid DST file", ShadowToast.getTextOfLatestToast());

        // Readable, but no DST header: its fields can't be parsed.
        ShadowToast.reset();
        Uri broken = Uri.parse("content://com.example.files/notes.txt");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(broken, new ByteArrayInputStream("just a note".getBytes()));
        assertEquals("FAYA_Logo", text(render(viewIntent(broken)), R.id.txtName));
        assertEquals("Invalid DST file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void a4_recolouringARowRendersAgainWithTheChosenColour() {
        DSTActivity activity = render(new Intent(RuntimeEnvironment.getApplication(), DSTActivity.class));
        ListView list = activity.findViewById(R.id.listViewColors);
        // Row 1 is the second colour, the one with 13 stitches.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        List<SeekBar> channels = new ArrayList<SeekBar>();
        // The three seek bars in view order, set below as red, green and blue.
        collect(picker.getWindow().getDecorView(), SeekBar.class, channels);
        assertEquals(3, channels.size());
        channels.get(0).setProgress(0);
        channels.get(1).setProgress(128);
        channels.get(2).setProgress(255);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click run, then draws so the viewer renders with the new colour.
        idle();
        draw(activity);

        list = activity.findViewById(R.id.listViewColors);
        View row = list.getAdapter().getView(1, null, list);
        int chosen = Color.rgb(0, 128, 255);
        assertEquals(chosen, ((ColorDrawable) row.findViewById(R.id.viewColorthumb).getBackground()).getColor());
        // Recolouring leaves the stitch count unchanged.
        assertEquals("13 Stiches", ((TextView) row.findViewById(R.id.txtStitchCount)).getText().toString());
        assertTrue(contains(preview(activity), chosen));
    }

    @Test
    public void a5_tappingPreviewOpensZoomWithSavedImageThatZoomsWithPinch() {
        DSTActivity activity = render(new Intent(RuntimeEnvironment.getApplication(), DSTActivity.class));
        activity.findViewById(R.id.imageView).performClick();
        Intent zoomIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DSTZoomActivity.class.getName(), zoomIntent.getComponent().getClassName());
        // The tap saves the preview to a file whose path travels in the "file-path" extra.
        assertTrue(new File(zoomIntent.getStringExtra("file-path")).isFile());

        DSTZoomActivity zoom = Robolectric.buildActivity(DSTZoomActivity.class, zoomIntent).setup().get();
        idle();
        ImageView image = zoom.findViewById(R.id.imageView);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Same width as the preview: the image is shown at its saved size.
        assertEquals(preview(activity).getWidth(), shown.getWidth());
        assertTrue(contains(shown, Color.RED));

        float before = scaleOf(image);
        pinch(image, 100, 400);
        // The fingers go from 100 to 400 px apart, four times the span; more than double the scale
        // is required.
        assertTrue(scaleOf(image) > before * 2);
    }

    @Test
    public void a6_infoButtonAndInfoMenuItemOpenInfoScreen() {
        DSTActivity activity = render(new Intent(RuntimeEnvironment.getApplication(), DSTActivity.class));
        activity.getActionBar().getCustomView().findViewById(R.id.btnInfo).performClick();
        Intent fromButton = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), fromButton.getComponent().getClassName());

        // What the window does with the options panel: create its menu, then select the item.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(IMenuConstants.INFO)));
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, fromButton).setup().get();
        List<GothamLightTextView> texts = new ArrayList<GothamLightTextView>();
        collect(info.getWindow().getDecorView(), GothamLightTextView.class, texts);
        // The first light text view holds the about text.
        assertEquals(info.getString(R.string.info_about), texts.get(0).getText().toString());
    }

    @Test
    public void a7_pickedDstFileIsRenderedOtherNamesAreRefused() throws IOException {
        DSTActivity activity = render(new Intent(RuntimeEnvironment.getApplication(), DSTActivity.class));
        // An upper-case .DST extension is accepted.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.DST");
        FileUtils.writeByteArrayToFile(picked, sampleNamed("PICKED"));

        // Request code 101 with the path in FILE_SELECTED, as the activity reads a picked file.
        activity.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("FILE_SELECTED", picked.getPath()));
        idle();
        draw(activity);
        assertEquals("PICKED", text(activity, R.id.txtName));

        // A mixed-case .Dst name is refused and the current design stays.
        activity.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("FILE_SELECTED", "/sdcard/picked.Dst"));
        assertEquals("Invalid File", ShadowToast.getTextOfLatestToast());
        assertEquals("PICKED", text(activity, R.id.txtName));

        // a .dst file that is read but can't be decoded is reported
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.dst");
        FileUtils.writeStringToFile(notes, "just a note", "UTF-8");
        activity.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("FILE_SELECTED", notes.getPath()));
        assertEquals("Invalid DST file", ShadowToast.getTextOfLatestToast());
        assertEquals("PICKED", text(activity, R.id.txtName));
    }

    // ---- helpers ----

    private static DSTActivity render(Intent intent) {
        // setup runs create, start and resume and makes the window visible.
        DSTActivity activity = Robolectric.buildActivity(DSTActivity.class, intent).setup().get();
        idle();
        draw(activity);
        return activity;
    }

    /** Lays out and draws the window as the screen would, which runs DSTViewer.onDraw. */
    private static void draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Intent viewIntent(Uri uri) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream")
                .setClass(RuntimeEnvironment.getApplication(), DSTActivity.class);
    }

    /** The bundled sample with another design name in its header's LA field. */
    private static byte[] sampleNamed(String name) throws IOException {
        byte[] data = IOUtils.toByteArray(RuntimeEnvironment.getApplication().getAssets().open("FAYA_Logo.dst"));
        // Padded with spaces to 16 characters. The DST header starts with the three characters
        // "LA:", so the name fills bytes 3 to 18, and only the first 16 bytes of a longer name are
        // copied.
        byte[] label = String.format("%-16s", name).getBytes("US-ASCII");
        System.arraycopy(label, 0, data, 3, 16);
        return data;
    }

    private static int rgb(DSTColors colour) {
        return Color.rgb(colour.getRed(), colour.getGreen(), colour.getBlue());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Bitmap preview(DSTActivity activity) {
        ImageView preview = activity.findViewById(R.id.imageView);
        return ((BitmapDrawable) preview.getDrawable()).getBitmap();
    }

    /** True if some pixel is the colour, give or take the edge smoothing of drawn lines. */
    private static boolean contains(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // The sum of the channel differences must be under 48; for example, (240, 10, 10)
                // is 15 + 10 + 10 = 35 from pure red and counts. Alpha is ignored.
                if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                        + Math.abs(Color.blue(p) - Color.blue(color)) < 48) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first, parent before children, so the list follows the view tree's order.
     */
    private static <T> void collect(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
    }

    private static float scaleOf(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // Only the x scale; the pinch spreads the fingers horizontally.
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers on the view's centre line, moving apart from startSpan to endSpan pixels. */
    private static void pinch(View view, float startSpan, float endSpan) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Puts pointer index 1 into the action, so the pointer down and up events refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(down, 0, MotionEvent.ACTION_DOWN, 1, cx, cy, startSpan));
        view.dispatchTouchEvent(touch(down, 0, MotionEvent.ACTION_POINTER_DOWN | second, 2, cx, cy, startSpan));
        for (int step = 1; step <= 10; step++) {
            // Ten even steps; step 5 gives 100 + 300 × 5 / 10 = 250 px.
            float span = startSpan + (endSpan - startSpan) * step / 10;
            view.dispatchTouchEvent(touch(down, step * 10, MotionEvent.ACTION_MOVE, 2, cx, cy, span));
        }
        // Lifted at 120 and 130 ms, after the last move at 100 ms.
        view.dispatchTouchEvent(touch(down, 120, MotionEvent.ACTION_POINTER_UP | second, 2, cx, cy, endSpan));
        view.dispatchTouchEvent(touch(down, 130, MotionEvent.ACTION_UP, 1, cx, cy, endSpan));
    }

    private static MotionEvent touch(long down, long after, int action, int pointers, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits left of centre and finger 1 right, each half the span away, so they
            // are exactly span apart.
            coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta and button state 0, precision 1 on both axes, device id 0, no edge flags and
        // touchscreen as the source.
        return MotionEvent.obtain(down, down + after, action, pointers, props, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}

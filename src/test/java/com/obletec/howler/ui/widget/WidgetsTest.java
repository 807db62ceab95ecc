/*
 * Robolectric tests for the app's custom widgets: each test builds a widget on the application
 * context or on a freshly set-up activity, drives it directly, then moves the main looper's clock
 * forward with runMainLooperFor so posted work and animations run before the assertions. The one
 * shared helper only advances time, and no test depends on another's state.
 */
package com.obletec.howler.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.PictureTransaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * idleFor moves the paused main looper's clock forward by ms and runs every task that falls
     * due in that span, which is what lets animators and delayed callbacks finish inside a test.
     */
    private static void runMainLooperFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void bubbleLaidOutWithoutHeightStillLaysOut() {
        BubbleFrameLayout bubble = new BubbleFrameLayout(context);
        // Height is zero, so the only check is that layout still runs and applies the 200-pixel
        // width.
        bubble.layout(0, 0, 200, 0);
        assertEquals(200, bubble.getWidth());
    }

    /** Records every radius the pulse animators set. */
    public static class RecordedButton extends RecordButton {
        /**
         * Grows for the button's whole life, so tests clear it before the span they inspect.
         */
        final List<Float> radii = new ArrayList<>();

        public RecordedButton(Context context) {
            super(context);
        }

        @Override
        public void setCurrentRadius(float radius) {
            // super runs first so the button behaves normally and the list only observes.
            super.setCurrentRadius(radius);
            radii.add(radius);
        }
    }

    @Test
    public void louderVolumeRestartsThePulseAlone() {
        RecordedButton button = new RecordedButton(context);
        button.layout(0, 0, 400, 400);
        button.setVolumePercentage(0.5);
        runMainLooperFor(100);
        button.setVolumePercentage(0.9);
        // Cleared after raising the volume, so only radii produced from then on are examined.
        button.radii.clear();
        runMainLooperFor(1000);

        // The sequence must reach exactly 180 and never increase after it; any later rise, such as
        // a second pulse growing again, fails the loop below.
        int peak = button.radii.indexOf(180f);
        assertTrue(button.radii.toString(), peak >= 0);
        for (int i = peak + 1; i < button.radii.size(); i++) {
            assertTrue(button.radii.toString(), button.radii.get(i) <= button.radii.get(i - 1));
        }
    }

    @Test
    public void stickerTappedBeforeItsImageLoadsStillCompletes() {
        RecordingPanel panel = new RecordingPanel(context);
        // One-element array because the lambda can only capture effectively final locals.
        boolean[] done = {false};
        // The ImageButton has no image set, yet the completion callback must still fire within the
        // second of looper time below.
        panel.performStickerSelectionAnimation(new ImageButton(context), 10, 100, () -> done[0] = true);
        runMainLooperFor(1000);
        assertTrue(done[0]);
    }

    @Test
    public void volumeDraggedBelowTheMinimumReportsTheMinimumLast() {
        VolumeSeekBar bar = new VolumeSeekBar(context);
        bar.setMinVolume(1);
        bar.setMaxVolume(5);
        // Starts at -1 so a listener that was never called is distinguishable from one that
        // reported a value.
        int[] heard = {-1};
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                heard[0] = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bar.setProgress(3);
        // Min is 1 and max 5: setting 3 then 0 must leave progress clamped at 1, and the
        // listener's last report must also be 1, not 0.
        bar.setProgress(0);
        assertEquals(1, bar.getProgress());
        assertEquals(1, heard[0]);
    }

    @Test
    public void listRemovedBeforeItsSnapDoesNotSnap() {
        // setup() drives the activity through create, start and resume so added views get a
        // window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        CustomRecyclerView list = new CustomRecyclerView(activity);
        parent.addView(list);
        // Removed before the looper runs; there is no assertion, so the test passes if 500 ms of
        // posted tasks run without throwing.
        parent.removeView(list);
        runMainLooperFor(500);
    }

    @Test
    public void eachWaveDrawsOnlyItsOwnLine() {
        List<Float> heights = new ArrayList<>();
        // drawPath is overridden to record each path's bounding height instead of drawing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                heights.add(bounds.height());
            }
        };
        new WaveView(context).draw(canvas);
        // Five paths expected, with the second strictly shorter than the first.
        assertEquals(5, heights.size());
        assertTrue(heights.toString(), heights.get(1) < heights.get(0));
    }

    @Test
    public void photoSavedAfterTheCameraLeftItsScreenIsStillWritten() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        CustomCameraFragment camera = new CustomCameraFragment();
        camera.setRefPictureFrameSize(new CustomCameraFragment.Size(30, 40));
        camera.setPhotoPath(photo.getPath());
        // The listener fails the test if it is ever called after the fragment is removed.
        camera.setListener(path -> fail("told after leaving"));
        activity.getFragmentManager().beginTransaction().add(camera, "camera").commitNow();
        // The host is taken while the fragment is attached and used after commitNow removes it.
        CameraHost host = camera.getCameraHost();
        activity.getFragmentManager().beginTransaction().remove(camera).commitNow();

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        host.saveImage(new PictureTransaction(host), jpeg.toByteArray());
        runMainLooperFor(100);
        // Even though the fragment is gone, the JPEG bytes must still end up in the file.
        assertTrue(photo.exists());
    }
}

/*
 * Robolectric tests for utility classes: blurring and downscaling bitmaps, serializing objects to
 * bytes, forwarding java.util.logging records to Android's log, copying images and choosing
 * between camera and gallery in the profile-image crop flow. Tests that touch static state (the
 * logging handler, the exception logger) install their own instances first.
 */
package com.obletec.howler.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.obletec.howler.service.ExceptionLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsTest {

    @Test
    public void gaussianBlurScalesDownAndSoftensAnEdge() {
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 200; y++) {
                // Left half black, right half white, giving one sharp vertical edge at x = 200.
                source.setPixel(x, y, x < 200 ? Color.BLACK : Color.WHITE);
            }
        }
        GaussianBlur blur = new GaussianBlur(RuntimeEnvironment.getApplication());
        blur.setMaxImageSize(128);
        blur.setRadius(8);
        // With max size 128 the 400x200 source scales to 128x64, keeping its 2:1 ratio.
        Bitmap result = blur.render(source, true);

        assertEquals(128, result.getWidth());
        assertEquals(64, result.getHeight());
        int far = Color.red(result.getPixel(0, 32));
        // The source edge at x = 200 maps to about x = 64, so x = 63 sits on the blurred boundary,
        // while x = 0 and x = 127 are far enough away to stay pure black and white.
        int edge = Color.red(result.getPixel(63, 32));
        int otherSide = Color.red(result.getPixel(127, 32));
        assertEquals(0, far);
        assertEquals(255, otherSide);
        assertTrue("edge is grey: " + edge, edge > 40 && edge < 215);
        // The blurred edge must stay fully opaque.
        assertEquals(255, Color.alpha(result.getPixel(63, 32)));
    }

    @Test
    public void objectSerializerRoundTripsAndReadsNullAsNull() throws Exception {
        ArrayList<String> members = new ArrayList<>(Arrays.asList("a", "b"));
        byte[] bytes = ObjectSerializer.serialize(members);
        assertEquals(members, ObjectSerializer.deserialize(bytes, List.class));
        // A null input gives null rather than throwing.
        assertNull(ObjectSerializer.deserialize(null, List.class));
    }

    @Test
    public void logRecordsReachAndroidLogAtTheMatchingLevel() {
        // A fresh handler, FINEST level and a cleared ShadowLog ensure both records pass the
        // filter and only these two are counted.
        AndroidLoggingHandler.reset(new AndroidLoggingHandler());
        Log.setLevel(Level.FINEST);
        ShadowLog.clear();
        Log.severe(UtilsTest.class, "broken", new IllegalStateException("why"));
        Log.fine("Room", "details");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Howler");
        assertEquals(2, logs.size());
        assertEquals(android.util.Log.ERROR, logs.get(0).type);
        // severe with a class writes "SimpleName: message", a newline, then the throwable's trace,
        // at ERROR.
        assertTrue(logs.get(0).msg.startsWith("UtilsTest: broken\njava.lang.IllegalStateException: why"));
        assertEquals(android.util.Log.DEBUG, logs.get(1).type);
        // fine with a string tag becomes DEBUG with "tag: message".
        assertEquals("Room: details", logs.get(1).msg);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void copyingAFileThatIsNoImageFails() throws Exception {
        // Swaps the shared ExceptionLogger for one that discards throwables, so anything copyImage
        // reports goes nowhere.
        ExceptionLogger.setInstance(new ExceptionLogger() {
            @Override
            public void log(Throwable throwable) {
            }
        });
        File source = File.createTempFile("note", ".jpg");
        Files.write(source.toPath(), "not an image".getBytes());
        File copy = File.createTempFile("copy", ".jpg");
        assertFalse(new FileUtils().copyImage(source.getPath(), copy.getPath()));
    }

    @Test
    public void galleryPickAfterAnUncroppedCameraPhotoCropsThePick() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageCropUtils cropUtils = new ImageCropUtils(activity);
        cropUtils.selectProfileImage();
        // The first selection starts a chooser whose EXTRA_INTENT is the camera intent, carrying
        // the output file URI.
        Intent camera = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The camera writes its photo, and its crop is then cancelled.
        new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()).createNewFile();

        // A second selection after the abandoned camera crop, answered by a gallery pick; the next
        // started activity must carry the picked URI, not the leftover camera photo.
        cropUtils.selectProfileImage();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        cropUtils.handlePickImage(new Intent().setData(picked));
        assertEquals(picked, shadowOf(activity).getNextStartedActivity().getData());
    }
}

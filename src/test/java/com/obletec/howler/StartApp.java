/*
 * Starts an activity in the Robolectric host with the test backend running, follows each activity
 * it starts, then lays out the last one on a 1080 by 1920 screen, prints its visible texts and
 * buttons, and saves a PNG of it. The activity class and an optional VIEW link come from the
 * start.activity and start.uri system properties; with neither set, MainActivity starts. launch
 * builds an activity from an intent, the loop in start idles the main looper and switches to any
 * activity started, and print walks the view tree.
 */
package com.obletec.howler;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obletec.howler.backend.TestBackend;
import com.obletec.howler.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host driver (README): Robolectric, the app's host here, creates the
 * application and starts the launcher (or, with -Dstart.activity / -Dstart.uri, another activity
 * or a VIEW link) against the backend stand-in, follows the activities it starts, runs the main
 * looper, prints what the screen shows and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        TestBackend.start();
        // Animation frames follow the clock, which moves on with real time, as on a device.
        ShadowChoreographer.setPaused(true);
        // An unknown class name in start.activity ends the run with ClassNotFoundException.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                Class.forName(System.getProperty("start.activity", MainActivity.class.getName())));
        String uri = System.getProperty("start.uri");
        if (uri != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        Activity activity = launch(intent);
        // Each pass moves the looper clock by 30 ms and sleeps 30 ms, so the clock keeps pace with
        // real time. A newly started activity resets i to 0, and the i++ makes it 1, so the loop
        // ends only after 99 more passes in which no activity was started.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            Thread.sleep(30);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("[start] " + activity.getClass().getSimpleName() + " starts " + next.getComponent().getShortClassName());
                activity = launch(next);
                i = 0;
            }
        }
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at exactly 1080 by 1920, so the printout and the picture describe
        // one size, whatever size the host gave the window.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("[screen] " + activity.getClass().getSimpleName() + " shows:");
        print(root, "  ");
        try {
            // Drawing depends on the native graphics mode set on the class. Any failure while
            // drawing or writing the file, including a missing target folder, is printed, so the
            // text printout still counts as the result.
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[screen] picture: " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("[screen] no picture: " + e);
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name a component whose class is an Activity; asSubclass throws for any
        // other class.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through creation to resumed and visible before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only app resource ids, whose top byte is 0x7f, get a name; framework ids and generated
        // ids print an empty name.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Buttons, image buttons and edit texts print their class, id and label: their text for
        // TextView subclasses and the content description for an ImageButton. Other text views
        // print their text only when it is not empty.
        if (view instanceof Button || view instanceof ImageButton || view instanceof EditText) {
            CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            System.out.println(indent + "[" + view.getClass().getSimpleName() + " " + id + "] " + (label == null ? "" : label));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the parent's indent, so the printout is a flat list in tree order.
                print(group.getChildAt(i), indent);
            }
        }
    }
}

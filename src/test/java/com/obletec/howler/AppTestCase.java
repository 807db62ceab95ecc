package com.obletec.howler;

import android.os.Looper;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests that run through the HowlerService of the application that Robolectric starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestHowlerApplication.class)
public abstract class AppTestCase {
    protected HowlerService service;

    @Before
    public void findService() {
        service = ((HowlerApplication) RuntimeEnvironment.getApplication()).getInjector().getInstance(HowlerService.class);
    }

    @After
    public void stopApp() {
        service.stopService();
        ParseReset.reset();
    }

    /**
     * Runs the main looper, where answers and events arrive, until the condition holds (15 s at
     * most).
     */
    public static void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }
}

package com.obletec.howler.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletec.howler.AppTestCase;
import com.obletec.howler.R;
import com.obletec.howler.backend.Partner;
import com.obletec.howler.backend.TestBackend;
import com.obletec.howler.ui.register.RegisterActivity;
import com.obletec.howler.ui.widget.GenderPicker;
import com.obletec.howler.user.Gender;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the launcher, the sign-up wizard and the sign-in link, against the stand-in.
 */
public class LaunchTest extends AppTestCase {

    /**
     * Runs once for the class, so every test shares one backend.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /**
     * Pops the next intent the activity queued with startActivity. It returns null when nothing
     * was started, which the tests use to show that no navigation happened. Each call consumes one
     * intent.
     */
    private static Intent nextStarted(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theFirstStartOpensTheSignUpWizard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no stored login, the home starts RegisterActivity and finishes itself.
        assertEquals(RegisterActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** Walks the wizard as a woman born 1990/07/05 who looks for men. */
    private RegisterActivity fillWizard(String name) {
        // The three date spinners are taken from the date_picker's first three children, in year,
        // month, day order, as the birthday assertion in the sign-up test confirms.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.female_layout).performClick();
        Spinner[] date = new Spinner[3];
        android.view.ViewGroup picker = (android.view.ViewGroup) register.findViewById(R.id.date_picker);
        for (int i = 0; i < 3; i++) {
            date[i] = (Spinner) picker.getChildAt(i);
        }
        // The year is picked by looking up the label "1990" in the adapter, so it does not depend
        // on where that year sits in the list. Month and day are set by position, and the stored
        // birthday 1990/07/05 shows that positions 7 and 5 become 07 and 05.
        date[0].setSelection(((android.widget.ArrayAdapter<String>) date[0].getAdapter()).getPosition("1990"));
        date[1].setSelection(7);
        date[2].setSelection(5);
        // Idling lets the spinners' selection callbacks run before the first Next press reads the
        // date.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The wizard is pressed on four times. The name is typed after the second press, and after
        // the fourth press the finish button is visible.
        register.findViewById(R.id.next_button).performClick();
        register.findViewById(R.id.next_button).performClick();
        ((EditText) register.findViewById(R.id.name_edit_text)).setText(name);
        register.findViewById(R.id.next_button).performClick();
        register.findViewById(R.id.next_button).performClick();
        return register;
    }

    @Test
    public void signingUpReachesTheHomeAndALaterStartGoesStraightThere() throws Exception {
        RegisterActivity register = fillWizard("Quinn");
        // The finish page greets the user by the name that was typed.
        assertEquals(View.VISIBLE, register.findViewById(R.id.finish_button).getVisibility());
        assertEquals("Welcome, Quinn! Tap start to meet someone new.",
                ((TextView) register.findViewById(R.id.finish_text_view)).getText().toString());
        register.findViewById(R.id.finish_button).performClick();
        // Sign-up is asynchronous, so the test waits for both the login and the queued start of
        // the home.
        await("sign-up", () -> service.getAuthenticator().isLoggedIn() && shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(register).getComponent().getClassName());

        // The second account is used only to read the server's copy of the new user through its
        // own authenticated GET.
        Partner partner = Partner.register("Rob", "male", "1990/01/02", "en", "female");
        assertEquals("Quinn", partner.get("/users/" + service.getMe().getUserId()).getString("name"));
        assertEquals("1990/07/05", service.getMe().getBirthday());
        assertEquals(Gender.Male, service.getMe().getAcceptGender());

        // On a later launch with a stored login, the home queues no intent and builds its
        // challenges container.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(nextStarted(main));
        assertTrue(main.findViewById(R.id.challenging_list_container) != null);
    }

    @Test
    public void aMissingPartnerGenderIsRefused() {
        RegisterActivity register = fillWizard("Sid");
        ((GenderPicker) register.findViewById(R.id.gender_picker)).setSelectedGender(Gender.Unknown, false);
        register.findViewById(R.id.finish_button).performClick();
        assertEquals("Choose who you would like to talk to", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(register));
    }

    @Test
    public void aBrowserLinkSignsInAWrongKeyShowsTheErrorAndNoKeyTheWizard() throws Exception {
        // A sign-in link without a key opens the wizard at its first step, shown as "1 / 6".
        RegisterActivity bare = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("howler://signin"))).setup().get();
        assertEquals("1 / 6", ((TextView) bare.findViewById(R.id.step_text_view)).getText().toString());

        Partner account = Partner.register("Tess", "female", "1992/03/04", "en", "male");
        // A key the backend does not know leaves the user signed out and shows an error dialog. No
        // screen is started.
        RegisterActivity wrong = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("howler://signin?key=nope"))).setup().get();
        await("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !service.getAuthenticator().isLoggedIn());
        assertNull(nextStarted(wrong));

        // The account's real migration key signs the app in as that account. The home is started,
        // the user id matches, and the user record is loaded.
        RegisterActivity right = Robolectric.buildActivity(RegisterActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("howler://signin?key=" + TestBackend.migrationKeyOf(account.id)))).setup().get();
        await("sign-in", () -> shadowOf(right).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(right).getComponent().getClassName());
        assertEquals(account.id, service.getMe().getUserId());
        assertNotNull(service.getMeUser());
    }
}

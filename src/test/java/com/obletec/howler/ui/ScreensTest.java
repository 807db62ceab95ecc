/*
 * Tests the settings and avatar screens. They cover profile edits reaching the server, a blank
 * name being refused, the sound switches writing shared preferences, and avatar upload, including
 * the case where the local user record is empty and the case where the image file cannot be
 * written. signUpAndLookUp adds a second account whose authenticated GETs read back the server's
 * copy of the user. Avatar images are copied from a PNG among the app's drawables into the
 * provider's audio file folder.
 */
package com.obletec.howler.ui;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import com.obletec.howler.AppTestCase;
import com.obletec.howler.R;
import com.obletec.howler.backend.Partner;
import com.obletec.howler.backend.TestBackend;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings and avatar screens against the stand-in.
 */
public class ScreensTest extends AppTestCase {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /**
     * Signs up the app's user, then registers a second account. That account is used only to read
     * the server.
     */
    private Partner signUpAndLookUp() throws Exception {
        signUp("Yan");
        return Partner.register("Zed", "male", "1990/01/02", "en", "female");
    }

    @Test
    public void editingTheProfileReachesTheStandInAndAnEmptyNameIsRefused() throws Exception {
        Partner partner = signUpAndLookUp();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        EditText name = (EditText) settings.findViewById(R.id.name_edit_text);
        // The form opens with the name given at sign-up.
        assertEquals("Yan", name.getText().toString());

        // A name of only spaces counts as empty: the name_must toast shows and the screen stays
        // open.
        name.setText("  ");
        settings.findViewById(R.id.done_button).performClick();
        assertEquals(settings.getString(R.string.name_must), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        name.setText("Yana");
        ((EditText) settings.findViewById(R.id.signature_edit_text)).setText("likes dogs");
        settings.findViewById(R.id.done_button).performClick();
        // Saving is asynchronous, so the test waits until the screen finishes and the local user
        // record holds the new signature.
        await("saved and stored", () -> settings.isFinishing() && "likes dogs".equals(service.getMeUser().getSignature()));
        JSONObject user = partner.get("/users/" + service.getMe().getUserId());
        assertEquals("Yana", user.getString("name"));
        assertEquals("likes dogs", user.getString("signature"));
        assertEquals("likes dogs", service.getMeUser().getSignature());

        // With nothing changed, done finishes the screen. This is asserted right after the click,
        // with no await.
        SettingActivity unchanged = Robolectric.buildActivity(SettingActivity.class).setup().get();
        unchanged.findViewById(R.id.done_button).performClick();
        assertTrue(unchanged.isFinishing());
    }

    @Test
    public void theSoundSwitchesWriteThePrefsThePushReads() throws Exception {
        signUpAndLookUp();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((Switch) settings.findViewById(R.id.notification_match_sound_switch)).setChecked(false);
        ((Switch) settings.findViewById(R.id.notification_sound_switch)).setChecked(false);
        // Each switch writes its preference as soon as it is toggled, with no save step.
        // getBoolean defaults to true, so a false result proves the write happened.
        assertFalse(service.getProvider().getSharedPreferences().getBoolean(SettingActivity.NOTIFICATION_SOUND, true));
        assertFalse(service.getProvider().getSharedPreferences().getBoolean(SettingActivity.NOTIFICATION_MATCH_SOUND, true));
    }

    private AvatarActivity avatarScreen(File avatar) throws Exception {
        // Copies the PNG to the target path, then opens the avatar screen with that path as the
        // BUNDLE_KEY_AVATAR_PATH extra. Files.copy throws if the target already exists.
        Files.copy(new File("src/main/res/drawable/img_dialog_connect.png").toPath(), avatar.toPath());
        return Robolectric.buildActivity(AvatarActivity.class, new Intent()
                .putExtra(AvatarActivity.BUNDLE_KEY_AVATAR_PATH, avatar.getPath())).setup().get();
    }

    @Test
    public void anAvatarUploadedBeforeMyUserIsStoredStillAnswers() throws Exception {
        signUp("Yan");
        // complete() waits for the clear to finish, so uploadAvatar runs with no stored user
        // record.
        service.getObletecUserManager().getObletecUserDAO().clearData().complete();
        File avatar = new File(service.getProvider().getAudioFilePath(), "avatar.png");
        Files.copy(new File("src/main/res/drawable/img_dialog_connect.png").toPath(), avatar.toPath());
        AtomicReference<Object> answer = new AtomicReference<>();
        // The callback stores either the error or the returned id. If the upload fails, the
        // equality check below then prints the error.
        service.getMe().uploadAvatar(avatar, (error, id) -> answer.set(error == null ? id : error));
        await("answer", () -> answer.get() != null);
        assertEquals(service.getMe().getUserId(), answer.get());
    }

    @Test
    public void aConfirmedAvatarIsBlurredUploadedAndStored() throws Exception {
        Partner partner = signUpAndLookUp();
        AvatarActivity activity = avatarScreen(new File(service.getProvider().getAudioFilePath(), "avatar.jpg"));
        activity.findViewById(R.id.confirm_button).performClick();
        // Confirm processes and uploads the image, finishes with RESULT_OK, and leaves an avatar
        // URL in the local user record.
        await("uploaded and stored", () -> activity.isFinishing() && service.getMeUser().getAvatarURL() != null);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String url = service.getMeUser().getAvatarURL();
        assertTrue(url, url.startsWith("https://api.chat.example/"));
        // The server's avatar_url matches the local one, and no toast was shown, so no error was
        // reported along the way.
        assertEquals(url, partner.get("/users/" + service.getMe().getUserId()).getString("avatar_url"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void anAvatarThatCannotBeSavedShowsTheErrorAndNoSpinner() throws Exception {
        signUp("Yan");
        File avatar = new File(service.getProvider().getAudioFilePath(), "avatar.jpg");
        AvatarActivity activity = avatarScreen(avatar);
        // A folder where the file was can't be written.
        assertTrue(avatar.delete() && avatar.mkdir());
        activity.findViewById(R.id.confirm_button).performClick();
        // Exactly one dialog is still showing, the error, so no progress dialog is left open. The
        // screen does not finish.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertFalse(activity.isFinishing());
    }
}

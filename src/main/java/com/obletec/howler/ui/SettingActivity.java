/*
 * Shows and edits the signed-in user's profile (name, birthday, signature, avatar), match filter
 * (accepted gender and age range) and notification-sound preferences. onCreate fills every widget
 * from Me and SharedPreferences, and the done button runs updateMe, which sends data only when
 * shouldUpdate finds a difference. The two sound switches write to preferences at once, separate
 * from the done button. An avatar change passes through three activity results in turn: gallery
 * pick, crop, then AvatarActivity, after which the avatar is reloaded.
 */
package com.obletec.howler.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obletec.howler.BuildConfig;
import com.obletec.howler.R;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.location.Location;
import com.obletec.howler.service.location.LocationProvider;
import com.obletec.howler.ui.widget.GenderPicker;
import com.obletec.howler.user.Gender;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.FileUtils;
import com.obletec.howler.util.ImageCropUtils;
import com.obletec.howler.util.StringUtils;
import com.squareup.picasso.Picasso;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import java.util.Calendar;

import roboguice.inject.InjectView;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Preference key for the notification-sound flag; it reads as true when nothing has been
     * stored yet.
     */
    public final static String NOTIFICATION_SOUND = "notification_sound";

    public final static String NOTIFICATION_MATCH_SOUND = "notification_match_sound";

    /**
     * Youngest allowed age, used to set the latest birthday the date picker accepts.
     */
    public final static int MIN_AGE = 13;

    /**
     * Oldest allowed age, used to set the earliest birthday the date picker accepts.
     */
    public final static int MAX_AGE = 60;

    /**
     * Request code for AvatarActivity; onActivityResult shares one switch with the crop helper's
     * PICK_IMAGE and CROP_IMAGE codes and tells them apart by value.
     */
    private static final int UPLOAD_AVATAR = 13;

    @Inject
    Me me;

    @Inject
    LocationProvider locationProvider;

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.age_seek_bar)
    RangeSeekBar ageRangeSeekBar;

    @InjectView(R.id.range_seek_bar_text_view)
    TextView rangeSeekBarTextView;

    @InjectView(R.id.gender_picker)
    GenderPicker genderPicker;

    @InjectView(R.id.done_button)
    ImageButton doneButton;

    @InjectView(R.id.name_edit_text)
    EditText nameEditText;

    @InjectView(R.id.birthday_edit_text)
    EditText birthdayEditText;

    @InjectView(R.id.signature_edit_text)
    EditText signatureEditText;

    @InjectView(R.id.avatar_frame_layout)
    FrameLayout avatarFrameLayout;

    @InjectView(R.id.avatar_image_view)
    ImageView avatarImageView;

    @InjectView(R.id.setting_logout_button)
    Button logoutButton;

    @InjectView(R.id.notification_sound_switch)
    Switch notificationSoundSwitch;

    @InjectView(R.id.notification_match_sound_switch)
    Switch notificationMatchSoundSwitch;

    @InjectView(R.id.notification_match_sound_layout)
    View notificationMatchSoundLayout;

    @Inject
    SharedPreferences sharedPreferences;

    /**
     * Name shown when the screen opened; updateMe compares against it to decide whether the event
     * tracker needs the new name.
     */
    private String oldName;

    private ImageCropUtils imageCropUtils;

    /**
     * Result code handed back to the caller when the user confirms logout, so the caller can carry
     * out the logout.
     */
    public final static int RESULT_USER_DID_LOGOUT = 10000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.settings));
        actionBar.setDisplayHomeAsUpEnabled(true);


        // The crop helper starts activities on this activity's behalf, so their results come back
        // through onActivityResult.
        imageCropUtils = new ImageCropUtils(this);

        float subTitleSize = getResources().getDimension(R.dimen.filter_settings_sub_title);
        rangeSeekBarTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleSize);
        rangeSeekBarTextView.setAlpha(0.54f);

        genderPicker.getGenderTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleSize);
        genderPicker.getGenderTextView().setAlpha(0.54f);

        genderPicker.setSelectedGender(me.getAcceptGender(), false);
        ageRangeSeekBar.setSelectedMinValue(me.getAcceptMinAge());
        ageRangeSeekBar.setSelectedMaxValue(me.getAcceptMaxAge());

        ObletecUser myUser = me.getMyUser();
        // A user without a name gets the localized default; shouldUpdate uses the same default, so
        // an untouched default name does not count as a change.
        oldName = myUser.getName(getLocalizationService().getString("user_default_name", "Guest"));
        nameEditText.setText(oldName);

        // The birthday text must stay in year/month/day form with slashes, because the click
        // handler splits it on "/".
        birthdayEditText.setText(me.getBirthday());

        doneButton.setOnClickListener(this);

        birthdayEditText.setOnClickListener(this);

        signatureEditText.setText(myUser.getSignature());

        loadAvatar(myUser);

        avatarFrameLayout.setOnClickListener(view -> {
            imageCropUtils.selectProfileImage();
        });

        // The logout button stays hidden in the production flavor, and logoutAction checks the
        // flavor again.
        if (!BuildConfig.FLAVOR.equalsIgnoreCase("production")) {
            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setOnClickListener(this);
        }
        // setChecked runs before the listener is attached, so loading the stored value writes
        // nothing back.
        notificationSoundSwitch.setChecked(
                sharedPreferences.getBoolean(NOTIFICATION_SOUND, true));
        // Each toggle is stored and synced at once; turning sound off only hides the match-sound
        // row and leaves its stored value as it was.
        notificationSoundSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sharedPreferences.put(NOTIFICATION_SOUND, isChecked);
            sharedPreferences.sync();
            notificationMatchSoundLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
        // Visibility must be set here, because the listener above was not attached when the switch
        // got its initial state.
        notificationMatchSoundLayout.setVisibility(
                notificationSoundSwitch.isChecked() ? View.VISIBLE : View.GONE);
        notificationMatchSoundSwitch.setChecked(
                sharedPreferences.getBoolean(NOTIFICATION_MATCH_SOUND, true));
        notificationMatchSoundSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sharedPreferences.put(NOTIFICATION_MATCH_SOUND, isChecked);
            sharedPreferences.sync();
        });
    }

    private void loadAvatar(ObletecUser myUser) {
        // Picasso refuses an empty path; null shows the placeholder of a user without an avatar.
        String avatarUrl = FileUtils.getAvatarUrl(myUser.getAvatarURL(), session);
        // The placeholder stays up while the image loads, and also when there is no URL.
        Picasso.with(this)
                .load(TextUtils.isEmpty(avatarUrl) ? null : avatarUrl)
                .fit()
                .placeholder(R.drawable.default_photo)
                .into(avatarImageView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done_button:
                updateMe();
                break;
            case R.id.setting_logout_button:
                logoutAction();
                break;
            case R.id.birthday_edit_text:
                // Expects three numeric parts, year first; "2000/05/17" gives year 2000, month 5,
                // day 17.
                String[] birthday = birthdayEditText.getText().toString().split("/");
                int year = Integer.valueOf(birthday[0]);
                int month = Integer.valueOf(birthday[1]);
                int day = Integer.valueOf(birthday[2]);

                final DatePicker datePicker = (DatePicker) ((LayoutInflater)getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.date_picker, null);
                Calendar calendar = Calendar.getInstance();
                int nowYear = calendar.get(Calendar.YEAR);
                // The latest selectable birthday is February 1 of the current year minus MIN_AGE;
                // it is fixed to a month start, not to today's date.
                calendar.set(nowYear - MIN_AGE, Calendar.FEBRUARY, 1);
                datePicker.setMaxDate(calendar.getTimeInMillis());

                // The same calendar is reused for the earliest bound, February 1 of the current
                // year minus MAX_AGE.
                calendar.set(nowYear - MAX_AGE, Calendar.FEBRUARY, 1);
                datePicker.setMinDate(calendar.getTimeInMillis());

                // DatePicker months start at zero, so the stored month 5 becomes 4 here; the
                // confirm handler adds the 1 back.
                datePicker.updateDate(year, month - 1, day);
                getDialogFactory().createEditableDialog(this,
                        getString(R.string.birthday), datePicker, R.string.ok,
                        new DialogFactory.DialogListener() {
                            @Override
                            public void onClick() {
                                // Zero-pads month and day to two digits and writes the year
                                // unchanged, giving the same slash form the parser above reads.
                                String date = String.format("%02d/%02d/%02d",
                                        datePicker.getYear(),
                                        datePicker.getMonth() + 1,
                                        datePicker.getDayOfMonth());
                                birthdayEditText.setText(date);
                            }

                            @Override
                            public void dismiss() {}

                            @Override
                            public void neutral() {}
                        }).show();
                break;
        }
    }

    private void logoutAction() {
        if (!BuildConfig.FLAVOR.equalsIgnoreCase("production")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.setting_logout_dialog_title);
            alert.setMessage(R.string.setting_logout_dialog_content);

            // The cancel button does nothing, and the dialog simply closes.
            alert.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
            });

            alert.setPositiveButton(R.string.yes, (dialog, whichButton) -> {
                // The result is set before finish so the caller receives RESULT_USER_DID_LOGOUT
                // and not a default result.
                setResult(RESULT_USER_DID_LOGOUT);
                finish();
            });

            alert.show();
        }
    }

    private void updateMe() {
        String name = nameEditText.getText().toString().trim();
        // Writes the trimmed name back, so the field matches what gets saved.
        nameEditText.setText(name);
        // A blank name (all spaces trims to empty) blocks saving and keeps the screen open.
        if (StringUtils.isEmpty(name)) {
            Toast.makeText(this, getString(R.string.name_must), Toast.LENGTH_LONG).show();
        } else if (shouldUpdate()) {
            // The processing indicator shown here is hidden in the update callback, whether the
            // call succeeds or fails.
            showProcessing(false);
            Gender gender = genderPicker.getSelectedGender();
            int minAge = ageRangeSeekBar.getSelectedMinValue().intValue();
            int maxAge = ageRangeSeekBar.getSelectedMaxValue().intValue();
            String birthday = birthdayEditText.getText().toString();
            Location location = locationProvider.getLastLocation();
            // Compared with the name at screen open, not the one stored now.
            final boolean nameChanged = !oldName.equals(name);
            String signature = signatureEditText.getText().toString();
            me.updateMe(name, signature, birthday, minAge, maxAge, gender,
                    location, (error, myId) -> {
                        hideProcessingDialog();
                        if (error == null) {
                            if (nameChanged) {
                                // The tracker is told about the new age range and gender only when
                                // the name also changed.
                                EventTracker.getInstance()
                                        .updateUser(name, minAge, maxAge, gender.toString());
                            }
                            // The screen closes only on success; on error it stays open with the
                            // edits kept.
                            finish();
                        } else {
                            showErrorDialog(getString(R.string.fail_to_update_me));
                        }
                    });
        } else {
            // Nothing differs from the stored profile, so the screen closes without a request.
            finish();
        }
    }

    private boolean shouldUpdate() {
        // Rereads the stored values from Me on each call instead of using the fields captured in
        // onCreate.
        ObletecUser myUser = me.getMyUser();
        String oldName = myUser.getName(getLocalizationService().getString("user_default_name",
                "Guest"));
        String oldBirthday = me.getBirthday();
        Gender oldAcceptGender = me.getAcceptGender();
        long oldAcceptMinAge = me.getAcceptMinAge();
        long oldAcceptMaxAge = me.getAcceptMaxAge();
        String oldSignature = myUser.getSignature();

        String newName = nameEditText.getText().toString().trim();
        String newBirthday = birthdayEditText.getText().toString();
        Gender newAcceptGender = genderPicker.getSelectedGender();
        long newAcceptMinAge = ageRangeSeekBar.getSelectedMinValue().longValue();
        long newAcceptMaxAge = ageRangeSeekBar.getSelectedMaxValue().longValue();
        String newSignature = signatureEditText.getText().toString();
        // The signature check calls equals on the new value, so a null stored signature counts as
        // a change, not an error.
        return !oldName.equals(newName) || !oldBirthday.equals(newBirthday)
                || oldAcceptGender != newAcceptGender || oldAcceptMinAge != newAcceptMinAge
                || oldAcceptMaxAge != newAcceptMaxAge || !newSignature.equals(oldSignature) ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going back up closes the screen without saving unsaved edits.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the avatar stays as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // image picked from the gallery
                case ImageCropUtils.PICK_IMAGE:
                    imageCropUtils.handlePickImage(data);
                    break;
                // image cropped
                case ImageCropUtils.CROP_IMAGE:
                    imageCropUtils.handleCropResult(data);
                    // The cropped file's absolute path goes to AvatarActivity; its result comes
                    // back under UPLOAD_AVATAR.
                    Intent intent = new Intent(this, AvatarActivity.class);
                    intent.putExtra(AvatarActivity.BUNDLE_KEY_AVATAR_PATH, imageCropUtils.getAvatarFile().getAbsolutePath());
                    startActivityForResult(intent, UPLOAD_AVATAR);
                    break;
                case UPLOAD_AVATAR:
                    // Reloads from Me's current user, so the new avatar URL saved during the
                    // upload is shown.
                    loadAvatar(me.getMyUser());
                    break;
                default:
                    break;
            }
        }
    }
}

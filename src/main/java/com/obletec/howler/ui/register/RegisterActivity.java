/*
 * Runs a multi-page sign-up wizard in a ViewFlipper whose displayed child index drives the rest of
 * the screen: after each page change the question text, step counter, prev/next/finish buttons and
 * filter hint are refreshed from that index. A deep link with the configured scheme and a key
 * skips the wizard and registers by token instead. The next handler checks the birthday and name
 * pages before moving on, and the finish button sends the collected answers to the Authenticator.
 * On success, both registration paths open MainActivity and start location updates, which this
 * activity receives and forwards to the LocationManager.
 */
package com.obletec.howler.ui.register;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.google.inject.Inject;
import com.obletec.howler.R;
import com.obletec.howler.auth.Authenticator;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.location.Location;
import com.obletec.howler.service.location.LocationManager;
import com.obletec.howler.service.location.LocationProvider;
import com.obletec.howler.ui.BaseActivity;
import com.obletec.howler.ui.MainActivity;
import com.obletec.howler.ui.widget.DatePicker;
import com.obletec.howler.ui.widget.GenderPicker;
import com.obletec.howler.ui.widget.LanguageSpinner;
import com.obletec.howler.user.Gender;
import com.obletec.howler.util.ActivityUtils;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.SoftKeyboardUtils;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import roboguice.inject.InjectView;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, LocationProvider.LocationUpdateListener {

    private static final String TAG = "RegisterActivity";

    /**
     * Preselected lower bound of the partner age filter; the upper bound is set to 30 in onCreate.
     */
    private static final int DEFAULT_AGE = 18;

    // next button 点击之后， viewFlipper 进入下一层
    private static final int GENDER_POSITION = 0;
    /**
     * These constants are ViewFlipper child indexes, so their order must match the page order in
     * the layout.
     */
    private static final int AGE_POSITION = 1;
    private static final int COUNTRY_POSITION = 2;
    private static final int NAME_POSITION = 3;
    private static final int ACCEPT_POSITION = 4;
    private static final int FINISH_POSITION = 5;
    /**
     * Indexed by the flipper's displayed child, so it needs one entry per page in page order;
     * initQuestions fills it before the first lookup in onCreate.
     */
    private List<String> questionList = new ArrayList<>();

    @Inject
    Authenticator authenticator;

    @Inject
    LocationManager locationManager;

    @Inject
    LocationProvider locationProvider;

    @InjectView(R.id.question_text_switcher)
    TextSwitcher questionTextSwitcher;
    @InjectView(R.id.step_text_view)
    TextView stepTextView;
    @InjectView(R.id.register_view_flipper)
    ViewFlipper registerViewFlipper;
    @InjectView(R.id.next_button)
    ImageButton nextButton;
    @InjectView(R.id.prev_button)
    ImageButton prevButton;
    @InjectView(R.id.finish_button)
    Button finishButton;

    @InjectView(R.id.female_layout)
    View femaleLayout;
    @InjectView(R.id.male_layout)
    View maleLayout;

    @InjectView(R.id.gender_picker)
    GenderPicker genderPicker;
    private Gender selectedGender;

    @InjectView(R.id.age_seek_bar)
    RangeSeekBar rangeSeekBar;

    // 第四个页面，输入名字
    @InjectView(R.id.name_edit_text)
    EditText nameEditText;

    // 第六个页面
    @InjectView(R.id.finish_text_view)
    TextView finishTextView;

    @InjectView(R.id.date_picker)
    DatePicker datePicker;

    @InjectView(R.id.language_spinner)
    LanguageSpinner languageSpinner;

    @InjectView(R.id.hint_layout)
    View hintLayout;

    @InjectView(R.id.filter_hint_text_view)
    TextView filterHintTextView;

    @Override
    public boolean shouldShowSnackBarWhenPressBack() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        Intent intent = getIntent();
        // Only an intent whose scheme equals the browser_scheme string can take the token path;
        // any other launch falls through to the wizard setup.
        if (intent != null && intent.getScheme() != null && intent.getScheme().equals(getString(R.string.browser_scheme))) {
            String uriStr = intent.getData().toString();
            if (!TextUtils.isEmpty(uriStr)) {
                String param = getString(R.string.browser_param);
                // The key is everything after the first occurrence of the browser parameter name.
                // Any later repeats of that name are also stripped by replace. A link without that
                // name has no key and opens the wizard.
                String migrationKey = uriStr.contains(param) ? uriStr.substring(uriStr.indexOf(param)).replace(param, "") : "";
                if (!TextUtils.isEmpty(migrationKey)) {
                    // The token path shows the processing dialog and returns early, so none of the
                    // wizard's listeners or initial texts are set up on this route.
                    showProcessing(false);
                    authenticator.registerByToken(migrationKey, new Authenticator.RegisterHandler() {
                        @Override
                        public void onRegisterCompleted(Exception error) {
                            hideProcessingDialog();
                            if (error == null) {
                                ActivityUtils.startOtherActivity(RegisterActivity.this, MainActivity.class, true);
                                // After MainActivity is started, the last known fix, if any, is
                                // sent at once, and then this activity is registered for further
                                // fixes, which arrive in didUpdateLocation.
                                Location location = locationProvider.getLastLocation();
                                if (location != null) {
                                    locationManager.updateLocation(location.getLatitude(), location.getLongitude());
                                }
                                locationProvider.startUpdateLocation(RegisterActivity.this);
                            } else {
                                // On failure the activity stays open and shows the error's
                                // localized message.
                                showErrorDialog(error.getLocalizedMessage());
                            }
                        }
                    });

                    return;
                }

            }
        }
        setHintLayoutHeight();
        initQuestions();
        initQuestionTextSwitcher();
        rangeSeekBar.setSelectedMinValue(DEFAULT_AGE);
        rangeSeekBar.setSelectedMaxValue(30);

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        femaleLayout.setOnClickListener(this);
        maleLayout.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        handleStepText();
        questionTextSwitcher.setText(questionList.get(registerViewFlipper.getDisplayedChild()));
        setUpNameEditListener();
        // On the birthday page, next only appears once the date picker reports every part as
        // chosen.
        datePicker.setOnSelectListener(new DatePicker.OnSelectListener() {
            @Override
            public void onAllSelected() {
                nextButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNotAllSelected() {
                nextButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void setHintLayoutHeight() {
        int deviceWidth = ScreenUtils.getDeviceWidth(this);
        // The division is done on ints before the float conversion, so a 1081 px wide screen gives
        // 1081 / 4 = 270, times 3 = 810 px.
        float hintLayoutHeight = (deviceWidth / 4) * 3;
        hintLayout.getLayoutParams().height = (int) hintLayoutHeight;
    }

    // 输入名字之后，直接按回车键，相当于用户点击了按钮
    private void setUpNameEditListener() {
        // Next is shown only when the name has a non-blank character, so a name of spaces keeps it
        // hidden.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                nextButton.setVisibility(s.toString().trim().length() == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });

        nameEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every Enter key-down is consumed, so Enter never adds a line to the name; it
                // only advances when the field has text. Key-up events return false and pass on.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (!TextUtils.isEmpty(nameEditText.getText())) {
                        nextButton.callOnClick();
                        SoftKeyboardUtils.hideKeyboard(RegisterActivity.this, nameEditText);
                    }
                    return true;
                }

                return false;
            }
        });
    }

    private void initQuestionTextSwitcher() {
        // The switcher calls makeView to build the views it alternates between, so each question
        // gets the same size, 0.87 alpha and black colour.
        questionTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(RegisterActivity.this);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.register_flow_title));
                textView.setAlpha(0.87f);
                textView.setTextColor(Color.parseColor("#000000"));
                return textView;
            }
        });
        questionTextSwitcher.setInAnimation(this, R.anim.slide_bottom_in);
        questionTextSwitcher.setOutAnimation(this, R.anim.slide_up_out);
    }

    private void initQuestions() {
        questionList.add(getString(R.string.register_question_gender));
        questionList.add(getString(R.string.register_question_ago));
        questionList.add(getString(R.string.register_question_language));
        questionList.add(getString(R.string.register_question_name));
        questionList.add(getString(R.string.register_filter));
        // The finish page has no question, so its entry is an empty string that keeps the list
        // aligned with the pages.
        questionList.add("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Only flips back one page, then still lets the base class handle the item.
                registerViewFlipper.showPrevious();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.finish_button:
                register();
                break;
            case R.id.prev_button:
                // 当前页面， 回退
                updateHintTextForCurrentPosition();
                registerViewFlipper.setInAnimation(this, R.anim.slide_left_in);
                registerViewFlipper.setOutAnimation(this, R.anim.slide_right_out);
                registerViewFlipper.showPrevious();
                handleStepText();
                handleButtonsVisible();
                // question
                questionTextSwitcher.setText(questionList.get(registerViewFlipper.getDisplayedChild()));
                switchHintLayout();
                switchLayoutAndFinishButton();
                break;
            case R.id.next_button:
                next();
                break;
            // Picking one's own gender also preselects the opposite gender in the filter picker,
            // then moves on through the same path as a tap on next.
            case R.id.male_layout:
                selectedGender = Gender.Male;
                genderPicker.setSelectedGender(Gender.Female, false);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.callOnClick();
                break;
            case R.id.female_layout:
                selectedGender = Gender.Female;
                genderPicker.setSelectedGender(Gender.Male, false);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.callOnClick();
                break;
        }
    }

    private void next() {
        // The no-op animations apply when next jumps back to an unfinished page; a normal advance
        // replaces them with slide animations.
        registerViewFlipper.setInAnimation(this, R.anim.nothing);
        registerViewFlipper.setOutAnimation(this, R.anim.nothing);

        // Any page at or past the birthday page sends the user back to it while the date is
        // incomplete, then the name page is checked the same way. For example, on page 3 with a
        // full date and a blank name, the flipper stays on page 3 with no animation.
        if ((registerViewFlipper.getDisplayedChild() >= AGE_POSITION) && (!datePicker.isAllSelected())) {
            registerViewFlipper.setDisplayedChild(AGE_POSITION);
        } else if (((registerViewFlipper.getDisplayedChild() >= NAME_POSITION) && nameEditText.getText().toString().trim().isEmpty())) {
            registerViewFlipper.setDisplayedChild(NAME_POSITION);
        } else {
            updateHintTextForCurrentPosition();
            registerViewFlipper.setInAnimation(this, R.anim.slide_right_in);
            registerViewFlipper.setOutAnimation(this, R.anim.slide_left_out);
            registerViewFlipper.showNext();
        }

        // The refresh steps run whether the flipper advanced or jumped back, so the screen always
        // matches the page finally shown.
        handleStepText();
        handleButtonsVisible();
        questionTextSwitcher.setText(questionList.get(registerViewFlipper.getDisplayedChild()));
        switchHintLayout();
        switchLayoutAndFinishButton();
    }

    private void register() {
        Gender filterGender = genderPicker.getSelectedGender();
        // Without a chosen filter gender only a toast is shown and no request is sent.
        if (filterGender == Gender.Unknown) {
            Toast.makeText(this, getString(R.string.register_must_filter_gender), Toast.LENGTH_SHORT).show();
        } else {
            String name = nameEditText.getText().toString();
            String birthday = datePicker.getDate();
            String language = languageSpinner.getSelectedLanguage();
            // The country comes from the device locale, not from any wizard page; the language
            // comes from the spinner.
            String country = Locale.getDefault().getCountry();
            int filterMinAge = rangeSeekBar.getSelectedMinValue().intValue();
            int filterMaxAge = rangeSeekBar.getSelectedMaxValue().intValue();

            showProcessing(false);
            authenticator.registerUser(name, birthday, language, country, selectedGender.toString(), filterGender.toString(), filterMinAge, filterMaxAge, new Authenticator.RegisterHandler() {
                @Override
                public void onRegisterCompleted(Exception error) {
                    hideProcessingDialog();

                    if (error == null) {
                        ActivityUtils.startOtherActivity(RegisterActivity.this, MainActivity.class, true);
                        Location location = locationProvider.getLastLocation();
                        if (location != null) {
                            locationManager.updateLocation(location.getLatitude(), location.getLongitude());
                        }
                        locationProvider.startUpdateLocation(RegisterActivity.this);
                    } else {
                        showErrorDialog(error.getLocalizedMessage());
                    }
                }
            });

        }
    }

    private void switchHintLayout() {
        // The filter hint appears only on the accept page, fading to 0.54 alpha there and being
        // set to gone with alpha 0 on every other page.
        boolean isOnFilterLayout = registerViewFlipper.getDisplayedChild() == ACCEPT_POSITION;
        filterHintTextView.setVisibility(!isOnFilterLayout ? View.GONE : View.VISIBLE);
        filterHintTextView.animate().alpha(isOnFilterLayout ? 0.54f : 0.0f);
    }

    private void switchLayoutAndFinishButton() {
        // On the finish page the step counter and hint area are removed and the finish button
        // takes their place; on any other page this is reversed.
        boolean isOnFinish = registerViewFlipper.getDisplayedChild() == FINISH_POSITION;
        stepTextView.setVisibility(isOnFinish ? View.GONE : View.VISIBLE);
        finishButton.setVisibility(isOnFinish ? View.VISIBLE : View.GONE);
        hintLayout.setVisibility(!isOnFinish ? View.VISIBLE : View.GONE);
    }

    /**
     * Despite its name it mainly records a tracking event for the page being left; leaving the
     * name page also fills the finish page's text with the entered name.
     */
    private void updateHintTextForCurrentPosition() {
        int position = registerViewFlipper.getDisplayedChild();
        switch (position) {
            case COUNTRY_POSITION:
                EventTracker.getInstance().registerEnterCountry();
                break;
            case GENDER_POSITION:
                EventTracker.getInstance().registerEnterGender();
                break;
            case NAME_POSITION:
                finishTextView.setText(String.format(getString(R.string.register_finish_text), nameEditText.getText()));
                EventTracker.getInstance().registerEnterName();
                break;
            case AGE_POSITION:
                EventTracker.getInstance().registerEnterBirthday();
                break;
            case ACCEPT_POSITION:
                EventTracker.getInstance().registerEnterAcceptCondition();
                break;
            case FINISH_POSITION:
                EventTracker.getInstance().registerFinish();
                break;
        }

    }

    private void handleButtonsVisible() {
        int flipperPosition = registerViewFlipper.getDisplayedChild();
        // INVISIBLE keeps the buttons' space in the layout, so the row does not shift between
        // pages.
        boolean notShowPrevButton = flipperPosition == 0;
        prevButton.setVisibility(notShowPrevButton ? View.INVISIBLE : View.VISIBLE);
        // Because && binds tighter than ||, next is hidden on the finish page, on the name page
        // with empty text, or on the birthday page with an incomplete date.
        boolean notShowNextButton =
                flipperPosition == FINISH_POSITION || (flipperPosition == NAME_POSITION && TextUtils.isEmpty(nameEditText.getText())
                        || (flipperPosition == AGE_POSITION && !datePicker.isAllSelected()));
        nextButton.setVisibility(!notShowNextButton ? View.VISIBLE : View.INVISIBLE);
    }

    private void handleStepText() {
        // Shows a one-based step over the flipper's page count; with child 2 showing and six
        // pages, the arguments are "3" and "6".
        stepTextView.setText(String.format(getString(R.string.register_step), String.valueOf(registerViewFlipper.getDisplayedChild() + 1),
                String.valueOf(registerViewFlipper.getChildCount())));
    }

    @Override
    public void didUpdateLocation(Location location) {
        // Called for each fix after startUpdateLocation registers this activity; every fix is
        // forwarded unfiltered.
        locationManager.updateLocation(location.getLatitude(), location.getLongitude());
    }
}

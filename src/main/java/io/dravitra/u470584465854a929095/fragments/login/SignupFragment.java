/*
 * Collects a new account's name, email, password and interface language, validates them, and
 * registers the account through the LoginActivity's backend. Text watchers flag an invalid email
 * or a short password as the user types, and the create button rejects empty fields or any field
 * still showing an error. A valid form becomes a User with settings for the chosen language. The
 * pager shows the sign-up progress page while the request runs. On success the activity logs in
 * with the same credentials; on error a toast is shown, the failure is logged through Fabric and
 * the form comes back.
 */
package io.dravitra.u470584465854a929095.fragments.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.activities.LoginActivity;
import io.dravitra.u470584465854a929095.rest.models.Gender;
import io.dravitra.u470584465854a929095.rest.models.User;
import io.dravitra.u470584465854a929095.rest.models.UserSettings;
import io.dravitra.u470584465854a929095.utils.Fabric;

import java.util.regex.Pattern;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SignupFragment extends Fragment {

    private LoginActivity loginActivity;
    private EditText fullNameEditText, emailEditText, passwordEditText;
    private ImageButton cancelButton, createButton;
    private Spinner languageSpinner;
    /**
     * Form values shared between the click handler and the text watchers; the click handler
     * overwrites them with trimmed text before validating.
     */
    private String password, fullName, email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundle) {
        View registerView = inflater.inflate(R.layout.fragment_login_signup, container, false);
        return registerView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loginActivity = (LoginActivity) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedBundle) {
        super.onViewCreated(view, savedBundle);
        fullNameEditText = (EditText) view.findViewById(R.id.full_name);
        emailEditText = (EditText) view.findViewById(R.id.email);
        passwordEditText = (EditText) view.findViewById(R.id.password);
        cancelButton = (ImageButton) view.findViewById(R.id.cancel);
        createButton = (ImageButton) view.findViewById(R.id.create);
        languageSpinner = (Spinner) view.findViewById(R.id.language);
        // Watchers are attached on each view creation, before the button listener, so field errors
        // are already set when create is pressed.
        loadTextWatchers();
        changeSpinnerTextColor();
        createButton.setOnClickListener(v -> {
            password = passwordEditText.getText().toString().trim();
            fullName = fullNameEditText.getText().toString().trim();
            email = emailEditText.getText().toString().trim();
            // checkEmptyFields runs first and marks every empty field; only when none is empty are
            // the errors left by the watchers checked.
            if (checkEmptyFields() || isThereAnError()) {
                return;
            }
            String firstName, lastName;
            // Splits on single spaces: "Jean Paul Martin" gives first name "Jean" and last name
            // "Paul Martin", while a single word such as "Cher" becomes the first name with a null
            // last name.
            if (fullName.split(" ").length >= 2) {
                String[] nameArray = fullName.split(" ");
                StringBuilder lastNameTemp = new StringBuilder();
                for (int i = 1; i < nameArray.length; i++) {
                    lastNameTemp.append(nameArray[i] + " ");
                }
                firstName = nameArray[0];
                lastName = lastNameTemp.toString().trim();
            } else {
                firstName = fullName;
                lastName = null;
            }
            final User user = new User();
            user.setPassword(password);
            user.setFirstName(firstName.trim());
            user.setLastName(lastName);
            user.setEmail(email);
            user.setGender(Gender.MALE);
            UserSettings us = new UserSettings();
            user.setUserSettings(us);
            // Position 0 maps to English and 1 to French for both zone and interface language; any
            // other position leaves both unset by this code.
            switch (languageSpinner.getSelectedItemPosition()) {
                case 0:
                    us.setLanguageZone(UserSettings.LanguageZone.EN);
                    us.setInterfaceLanguage(UserSettings.InterfaceLanguage.EN);
                    break;
                case 1:
                    us.setLanguageZone(UserSettings.LanguageZone.FR);
                    us.setInterfaceLanguage(UserSettings.InterfaceLanguage.FR);
                    break;
            }

            // The pager moves to the progress page before the request starts and returns to the
            // sign-up page in both outcomes below.
            loginActivity.getmViewPager().setCurrentItem(LoginActivity.PAGE_SIGN_UP_PROGRESS, true);
            loginActivity.getMBackend().getRegister().post(user)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(throwable -> {
                        throwable.printStackTrace();
                        Toast.makeText(loginActivity, getString(R.string.an_error_occured), Toast.LENGTH_LONG).show();
                        Fabric.INSTANCE.logSignup(Fabric.ConnectionWay.BASIC, user, false);
                        Fabric.INSTANCE.logException(throwable);
                        loginActivity.getmViewPager().setCurrentItem(LoginActivity.PAGE_SIGN_UP, true);
                    })
                    .onErrorResumeNext(Observable.empty())
                    .subscribe(userId -> {
                        Fabric.INSTANCE.logSignup(Fabric.ConnectionWay.BASIC, user, true);
                        loginActivity.getmViewPager().setCurrentItem(LoginActivity.PAGE_SIGN_UP, true);
                        loginActivity.doLoginAndContinue(user.getEmail(), user.getPassword(), true);
                    });
        });
        cancelButton.setOnClickListener(v -> {
            loginActivity.getmViewPager().setCurrentItem(LoginActivity.PAGE_SIGN_IN, true);
        });
    }

    private void changeSpinnerTextColor() {
        // Fills the spinner from the languages string array; its order must match the positions
        // handled in the create handler's switch (0 English, 1 French).
        final ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(loginActivity, R.layout.spinner_seventh_item, getResources().getStringArray(R.array.languages));
        genderAdapter.setDropDownViewResource(R.layout.spinner_third_dropdown_item);
        languageSpinner.setAdapter(genderAdapter);
    }

    private void loadTextWatchers() {
        InputFilter spaceFilter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the untrimmed text; the click handler later replaces it with the trimmed
                // value.
                email = emailEditText.getText().toString();
                Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                // Uses the platform email pattern: "name@" fails and gets the error, while a match
                // sets nothing here.
                if (!emailPattern.matcher(email).matches()) {
                    emailEditText.setError(getString(R.string.set_valid_email_address));
                }
            }
        });
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                password = passwordEditText.getText().toString();
                // Counts untrimmed characters: "abc" (3) is flagged, "abcdef" (6) is not.
                if (password.length() < 6) {
                    passwordEditText.setError(getString(R.string.six_characters_at_least));
                }
            }
        });
    }

    private boolean isThereAnError() {
        // True when any of the three fields shows an error; the full-name field has no watcher, so
        // its only error comes from checkEmptyFields.
        return passwordEditText.getError() != null || emailEditText.getError() != null || fullNameEditText.getError() != null;
    }

    /**
     * Marks every empty field rather than stopping at the first, and returns true if at least one
     * was empty. It reads the values trimmed by the click handler, so a field holding only spaces
     * counts as empty.
     */
    private boolean checkEmptyFields() {
        boolean needFocus = false;
        if (password.isEmpty()) {
            passwordEditText.setError(getString(R.string.this_field_can_not_be_empty));
            needFocus = true;
        }
        if (fullName.isEmpty()) {
            fullNameEditText.setError(getString(R.string.this_field_can_not_be_empty));
            needFocus = true;
        }
        if (email.isEmpty()) {
            emailEditText.setError(getString(R.string.this_field_can_not_be_empty));
            needFocus = true;
        }
        return needFocus;
    }
}

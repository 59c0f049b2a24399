/*
 * Sends a password-reset request for the entered email and returns the user to the sign-in page of
 * the host activity's pager. The fragment gets its backend and pager from the LoginActivity it is
 * attached to, so onAttach must run before the reset button is clicked. The request runs on an IO
 * thread and its outcome is not used: errors are swallowed, and the page change and mailbox toast
 * happen right away, without waiting for a response.
 */
package io.dravitra.u470584465854a929095.fragments.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.activities.LoginActivity;
import io.dravitra.u470584465854a929095.rest.models.Reset;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LostPasswordFragment extends Fragment {

    /**
     * Set in onAttach; the cast there means only a LoginActivity can host this fragment.
     */
    private LoginActivity loginActivity;
    private EditText loginEditText;
    private ImageButton cancelButton, resetButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundle) {
        View emailView = inflater.inflate(R.layout.fragment_login_lost_password, container, false);
        return emailView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loginActivity = (LoginActivity) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedBundle) {
        super.onViewCreated(view, savedBundle);
        loginEditText = (EditText) view.findViewById(R.id.login);
        cancelButton = (ImageButton)  view.findViewById(R.id.cancel);
        resetButton = (ImageButton) view.findViewById(R.id.reset);
        resetButton.setOnClickListener(v -> {
            if (loginEditText.getText().toString().isEmpty()) {
                        loginEditText.setError(getString(R.string.this_field_can_not_be_empty));
            } else {
                String email = loginEditText.getText().toString().trim();
                // The same trimmed email fills both constructor arguments of Reset.
                Reset reset = new Reset(email, email);
                        loginActivity.getBackend().getReset().post(reset)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .onErrorResumeNext(Observable.empty())
                                .subscribe();
                        // Runs as soon as the request is subscribed, not when it completes, so the
                        // user is sent back and told to check the mailbox whatever the server
                        // answers.
                        loginActivity.getmViewPager().setCurrentItem(LoginActivity.PAGE_SIGN_IN, true);
                        Toast.makeText(loginActivity, loginActivity.getString(R.string.check_your_mailbox), Toast.LENGTH_LONG).show();
                    }
        });
        cancelButton.setOnClickListener(v -> loginActivity.getmViewPager().setCurrentItem(LoginActivity.PAGE_SIGN_IN, true));
    }
}

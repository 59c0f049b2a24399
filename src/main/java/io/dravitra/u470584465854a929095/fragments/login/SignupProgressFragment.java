/*
 * Shows a fixed progress layout with no controls or logic of its own; the host activity, cast to
 * LoginActivity on attach, decides when this page is on screen.
 */
package io.dravitra.u470584465854a929095.fragments.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.activities.LoginActivity;

public class SignupProgressFragment extends Fragment {

    private LoginActivity loginActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundle) {
        View emailView = inflater.inflate(R.layout.fragment_login_signup_progress, container, false);
        return emailView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a LoginActivity.
        loginActivity = (LoginActivity) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedBundle) {
        super.onViewCreated(view, savedBundle);
    }
}

/*
 * Dialog listing the friends in common with a given user. The User arrives serialised in the
 * arguments. onCreateView restores it and builds the title from it, and onViewCreated then hands
 * the user's common friends to a CommonFriendAdapter. onCreateView has to run first because it
 * sets the user field that onViewCreated reads.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.adapters.CommonFriendAdapter;
import io.dravitra.u470584465854a929095.rest.models.User;

public class CommonFriendDialogFragment extends DialogFragment {

    public static final String USER = "user";

    private User user;

    private ListView listView;
    private CommonFriendAdapter adapter;

    public CommonFriendDialogFragment() {
        super();
    }

    public static CommonFriendDialogFragment newInstance(final User user) {
        final CommonFriendDialogFragment fragment = new CommonFriendDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(USER, user);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Dialog dialog = getDialog();
        final Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        final View view = inflater.inflate(R.layout.dialog_fragment_common_friend, container, false);
        user = (User) getArguments().getSerializable(USER);
        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.friends_in_common_with) + " " + user.getDisplayedName());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.list_view);
        // Relies on the user field set in onCreateView, which the fragment lifecycle runs before
        // onViewCreated.
        adapter = new CommonFriendAdapter(getActivity(), user.getCommonFriends());
        listView.setAdapter(adapter);
    }
}

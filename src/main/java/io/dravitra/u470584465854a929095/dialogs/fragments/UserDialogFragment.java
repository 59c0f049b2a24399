/*
 * Shows a titled list of users. The factory stores the title and list in the arguments, and
 * onCreateView sets the title and reads the list. onViewCreated sorts the list with SortUtils and
 * then binds it through a FlatUserAdapter, so rows appear in sorted order.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.adapters.FlatUserAdapter;
import io.dravitra.u470584465854a929095.rest.models.User;
import io.dravitra.u470584465854a929095.utils.SortUtils;

import java.util.ArrayList;

public class UserDialogFragment extends DialogFragment {
    private static final String TITLE = "title";
    private static final String USERS = "users";
    private ListView listView;
    private FlatUserAdapter adapter;
    private ArrayList<User> users;

    public static UserDialogFragment newInstance(final String title, final ArrayList<User> users) {
        final UserDialogFragment fragment = new UserDialogFragment();
        final Bundle bundle = new Bundle();

        bundle.putString(UserDialogFragment.TITLE, title);
        bundle.putSerializable(UserDialogFragment.USERS, users);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_fragment_user, container, false);

        ((TextView)view.findViewById(R.id.title)).setText(getArguments().getString(UserDialogFragment.TITLE));
        // Unchecked cast: the stored value is assumed to be the ArrayList of User written by
        // newInstance.
        users = (ArrayList<User>)getArguments().getSerializable(UserDialogFragment.USERS);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView)view.findViewById(R.id.list_view);
        // Sorted before the adapter is built, so the adapter's first layout already uses the
        // sorted order.
        SortUtils.INSTANCE.sort(users);
        adapter = new FlatUserAdapter(getActivity(), users);
        listView.setAdapter(adapter);
        // Asks the ListView to redraw from the adapter's current data once the adapter has been
        // attached.
        adapter.notifyDataSetChanged();
    }
}

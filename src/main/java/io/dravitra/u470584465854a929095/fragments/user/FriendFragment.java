/*
 * Shows the current user's friends in a list that loads more pages as it scrolls. Each load waits
 * for the user from the activity's user observable and requests a page of up to 100 friends on an
 * IO thread. On the main thread it appends the result to the users list, re-sorts the whole list
 * and refreshes the adapter. If the list is still empty after a load, the progress bar gives way
 * to the empty message.
 */
package io.dravitra.u470584465854a929095.fragments.user;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.activities.UserActivity;
import io.dravitra.u470584465854a929095.adapters.UserAdapter;
import io.dravitra.u470584465854a929095.listeners.EndlessScrollListener;
import io.dravitra.u470584465854a929095.rest.models.User;
import io.dravitra.u470584465854a929095.utils.SortUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FriendFragment extends Fragment{

    private UserActivity userActivity;
    private ListView listView;
    private UserAdapter adapter;
    private LinearLayout emptyLayout;
    private TextView emptyTextView;
    private ProgressBar progressBar;
    /**
     * Backing list read in place by the adapter; every page is appended here, and changes happen
     * on the main thread through observeOn.
     */
    private List<User> users = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundle) {
        View detailView = inflater.inflate(R.layout.fragment_user_friend, container, false);
        return detailView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        userActivity = (UserActivity) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedBundle) {
        super.onViewCreated(view, savedBundle);
        listView = (ListView) view.findViewById(R.id.list_view);
        emptyLayout = (LinearLayout) view.findViewById(android.R.id.empty);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        emptyTextView = (TextView) view.findViewById(R.id.empty_content);
        adapter = new UserAdapter(userActivity, users);
        listView.setAdapter(adapter);
        // The empty layout is shown while the adapter has no rows, which covers the time before
        // the first page arrives.
        listView.setEmptyView(emptyLayout);
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The listener's page number is lowered by one before it reaches the backend; the
                // first page, 0, is requested directly below.
                getFriends(page - 1);
            }

        });
        getFriends(0);
    }

    private void getFriends(int page) {
        // Each call subscribes to the user observable again. A failed friend request is printed
        // and then ends without emitting, so nothing is appended and the views keep their state.
        userActivity.getObsUser().subscribe(user ->
                userActivity.getBackend().getUserFriend()
                        .list(user.getId(), page, 100)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(Throwable::printStackTrace)
                        .onErrorResumeNext(Observable.empty())
                        .subscribe(list -> {
                            users.addAll(list);
                            // The whole list is re-sorted after every page, so rows from later
                            // pages can move above earlier ones.
                            SortUtils.INSTANCE.sort(users);
                            // The list is updated even when the fragment is detached, but views
                            // are only touched while it is added.
                            if (isAdded()) {
                                adapter.notifyDataSetChanged();
                                if (users.size() == 0) {
                                    progressBar.setVisibility(View.GONE);
                                    emptyTextView.setVisibility(View.VISIBLE);
                                }
                            }
                        }));
    }
}

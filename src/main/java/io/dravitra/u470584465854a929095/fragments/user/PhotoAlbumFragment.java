/*
 * Shows the current user's photo albums in a grid with endless scrolling, pull-to-refresh and
 * tap-to-open. Initial and paged loads append each backend page to the photoAlbums list, while a
 * refresh clears the list and reloads page 0. Both paths end in populatePhotoAlbums, which
 * refreshes the adapter and replaces the progress bar with the empty message when nothing has
 * loaded. Every request first waits for the user from the activity's user observable, runs on an
 * IO thread and is handled on the main thread.
 */
package io.dravitra.u470584465854a929095.fragments.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.activities.PhotoAlbumActivity;
import io.dravitra.u470584465854a929095.activities.UserActivity;
import io.dravitra.u470584465854a929095.adapters.PhotoAlbumAdapter;
import io.dravitra.u470584465854a929095.listeners.EndlessScrollListener;
import io.dravitra.u470584465854a929095.rest.models.PhotoAlbum;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PhotoAlbumFragment extends Fragment{

    private UserActivity userActivity;
    private GridView gridView;
    private PhotoAlbumAdapter adapter;
    private LinearLayout emptyLayout;
    private TextView emptyTextView;
    private ProgressBar progressBar;
    /**
     * Backing list read in place by the adapter; it lives as long as the fragment instance, not
     * the view.
     */
    private List<PhotoAlbum> photoAlbums = new ArrayList<>(20);
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundle) {
        View detailView = inflater.inflate(R.layout.fragment_user_photo_album, container, false);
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
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        gridView = (GridView) view.findViewById(R.id.grid_view);
        emptyLayout = (LinearLayout) view.findViewById(android.R.id.empty);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        emptyTextView = (TextView) view.findViewById(R.id.empty_content);
        adapter = new PhotoAlbumAdapter(userActivity, photoAlbums);
        gridView.setAdapter(adapter);
        gridView.setEmptyView(emptyLayout);
        // The album is read back from the adapter by position; only its id and a paged flag of
        // false are passed to PhotoAlbumActivity.
        gridView.setOnItemClickListener((parent, itemView, position, id) -> {
            PhotoAlbum photoAlbum = (PhotoAlbum) parent.getItemAtPosition(position);
            Intent intent = new Intent(userActivity, PhotoAlbumActivity.class);
            intent.putExtra(PhotoAlbumActivity.Companion.getPHOTO_ALBUM_ID(), photoAlbum.getId());
            intent.putExtra(PhotoAlbumActivity.Companion.getPAGED(), false);
            userActivity.startActivity(intent);
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary
                , R.color.colorPrimaryComplementaryOneWithoutOpacity
                , R.color.colorPrimaryComplementaryTwoWithoutOpacity);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            refresh();
        });
        gridView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Same page offset as elsewhere: the listener's page minus one, with page 0 loaded
                // directly below.
                getPhotoAlbums(page - 1);
            }
        });
        // Because the list outlives the view, it is emptied before the first load so a recreated
        // view does not show page 0 twice.
        photoAlbums.clear();
        getPhotoAlbums(0);
    }

    private void refresh(){
        userActivity.getObsUser().subscribe(user -> {

            // Requests page 0 for the user. On failure the spinner is stopped in doOnError and the
            // stream completes without emitting, so the current albums stay in place.
            userActivity.getBackend().getUserPhotoAlbum()
                    .list(user.getId(), 0)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(e -> {
                        e.printStackTrace();
                        swipeRefreshLayout.setRefreshing(false);
                    })
                    .onErrorResumeNext(Observable.empty())
                    .subscribe(list -> {
                        // The list is rebuilt from the first page on every refresh.
                        photoAlbums.clear();
                        populatePhotoAlbums(list);
                        // The spinner is stopped here when a response arrives, and in doOnError on error.
                        swipeRefreshLayout.setRefreshing(false);
                    });
        });
    }

    /**
     * Appends rather than replaces, so a caller wanting a fresh list clears it first, as refresh
     * does. Views are touched only while the fragment is added.
     */
    private void populatePhotoAlbums(List<PhotoAlbum> list){
        for(PhotoAlbum photoAlbum : list){
            photoAlbums.add(photoAlbum);
        }
        if (isAdded()) {
            adapter.notifyDataSetChanged();
            // A size of zero means nothing has loaded at all, for example a failed first load that
            // resumed with an empty list.
            if(photoAlbums.size() == 0){
                progressBar.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Unlike refresh, errors here resume with an empty list, so populatePhotoAlbums still runs and
     * can show the empty message.
     */
    private void getPhotoAlbums(int page) {
        userActivity.getObsUser().subscribe(user ->
                userActivity.getBackend().getUserPhotoAlbum()
                .list(user.getId(), page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(Throwable::printStackTrace)
                .onErrorResumeNext(Observable.just(new ArrayList<PhotoAlbum>()))
                .subscribe(list -> {
                    populatePhotoAlbums(list);
                }));
    }
}

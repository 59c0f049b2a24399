package io.dravitra.u470584465854a929095.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.adapters.NavigationDrawerAdapter;
import io.dravitra.u470584465854a929095.adapters.models.NavigationDrawer;
import io.dravitra.u470584465854a929095.persistence.AppPersistence;
import io.dravitra.u470584465854a929095.rest.Backend;
import io.dravitra.u470584465854a929095.rest.models.AccountEvent;
import io.dravitra.u470584465854a929095.rest.models.Photo;
import io.dravitra.u470584465854a929095.utils.IconUtils;

import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * The drawer is shown on launch until the user manually opens it. This shared preference
     * tracks this.
     */
    public static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    private boolean mUserLearnedDrawer;
    private boolean mFromSavedInstanceState;

    /**
     * Remember the position of the selected item.
     */
    public static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    public static int mCurrentSelectedPosition = 1;

    private NavigationDrawerAdapter adapter;
    private ActionBar actionBar;
    private Toolbar toolbar;
    private List<NavigationDrawer> elements;
    private int previousNavigationMode;

    public NavigationDrawerFragment() {
    }

    public static int getmCurrentSelectedPosition() {
        return mCurrentSelectedPosition;
    }

    public static void setmCurrentSelectedPosition(int mCurrentSelectedPosition) {
        NavigationDrawerFragment.mCurrentSelectedPosition = mCurrentSelectedPosition;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        // Select either the default item or the last selected item.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });


        Backend backend = new Backend(getActivity().getApplicationContext(), (new AppPersistence(getContext())
                .find()));

        final NavigationDrawer profile = new NavigationDrawer();
        profile.setImage(getIcon(GoogleMaterial.Icon.gmd_account_circle));

        final NavigationDrawerFragment fragment = this;
        backend.getAccountGetFromCache().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(Throwable::printStackTrace)
                .onErrorResumeNext(Observable.empty()).subscribe(u -> {
            Photo photo = u.getDisplayedPhoto();
            if (photo != null) {
                profile.setImage(photo.getHighURL());
            }
            profile.setText(u.getFullName());
            profile.setCounter(0);

            fragment.adapter.notifyDataSetChanged();
        });


        final NavigationDrawer notifications = new NavigationDrawer(getIcon(GoogleMaterial.Icon.gmd_notifications), getString(R.string.title_notifications), 0);
        final NavigationDrawer conversations = new NavigationDrawer(getIcon(GoogleMaterial.Icon.gmd_mail), getString(R.string.title_conversation), 0);
        final NavigationDrawer feeds = new NavigationDrawer(getIcon(GoogleMaterial.Icon.gmd_view_compact), getString(R.string.title_feeds), 0);
        final NavigationDrawer roadBooksAndRoadTrips = new NavigationDrawer(getIcon(FontAwesome.Icon.faw_road), getString(R.string.title_roadbooks_and_roadtrips), 0);
        final NavigationDrawer events = new NavigationDrawer(getIcon(GoogleMaterial.Icon.gmd_event), getString(R.string.events), 0);
        final NavigationDrawer groups = new NavigationDrawer(getIcon(GoogleMaterial.Icon.gmd_forum), getString(R.string.groups), 0);
        final NavigationDrawer users = new NavigationDrawer(getIcon(GoogleMaterial.Icon.gmd_people), getString(R.string.title_users), 0);

        backend.getAccountEvent().get().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(Throwable::printStackTrace)
                .onErrorResumeNext(Observable.<AccountEvent>empty()).subscribe(ue -> {
            notifications.setCounter(ue.getUnreadNotifications());
            conversations.setCounter(ue.getUnreadConversations());
            users.setCounter(ue.getIncomingFriendRequests());
            fragment.adapter.notifyDataSetChanged();
        });

        elements = Arrays.asList(
                profile,
                feeds,
                roadBooksAndRoadTrips,
                events,
                groups,
                users,
                new NavigationDrawer(getIcon(GoogleMaterial.Icon.gmd_map), getString(R.string.title_map), 0),
                notifications,
                conversations,
                new NavigationDrawer(getIcon(GoogleMaterial.Icon.gmd_settings), getString(R.string.title_settings), 0)
        );
        if (mCurrentSelectedPosition != 9) {
            elements.get(mCurrentSelectedPosition).setActive(true);
        }
        adapter = new NavigationDrawerAdapter(getActivity().getApplicationContext(), elements);
        mDrawerListView.setAdapter(adapter);
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    private IconicsDrawable getIcon(IIcon icon) {
        return IconUtils.getIcon(getActivity(), icon, R.color.colorFourth).sizeDp(32);
    }

    private void activeTheRightOne(int position) {
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                if (i != position) {
                    elements.get(i).setActive(false);
                } else {
                    elements.get(i).setActive(true);
                }
            }
        }
    }


    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        final BaseActivity parent = (BaseActivity) getActivity();
        actionBar = parent.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                parent.getMToolbar(),
                R.string.navigation_drawer_open, /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }

                actionBar.setNavigationMode(previousNavigationMode);
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
                    previousNavigationMode = ActionBar.NAVIGATION_MODE_TABS;
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                } else {
                    previousNavigationMode = ActionBar.NAVIGATION_MODE_STANDARD;
                }

                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        activeTheRightOne(position);
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the
     * current screen.
     */
    private void showGlobalContextActionBar() {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.app_name);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}

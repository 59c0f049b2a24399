/*
 * Shows one group in a collapsing-header screen with three paged tabs, overview, wall and members,
 * held in a ViewPager. Group data comes either from JSON passed in the intent or from a backend
 * request for the full detail, and both paths end in a cached Observable so later subscribers,
 * such as getObsGroup callers and doShare, reuse the same result without reloading. When the group
 * arrives the titles and backdrop are set, tabs are built, and paging is locked to the overview
 * for approvable groups the user hasn't joined. Page and tab selection are kept in step by two
 * listeners, and Back returns to the overview before leaving.
 */
package io.dravitra.u470584465854a929095.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.adapters.GroupFragmentStatePagerAdapter;
import io.dravitra.u470584465854a929095.rest.models.Group;
import io.dravitra.u470584465854a929095.rest.models.User;
import io.dravitra.u470584465854a929095.utils.IconUtils;
import io.dravitra.u470584465854a929095.utils.ImageEffects;
import io.dravitra.u470584465854a929095.views.MyAppBarLayout;
import io.dravitra.u470584465854a929095.views.MyCollapsingToolbarLayout;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GroupActivity extends BaseActivity {


    /**
     * Intent keys: ID holds the group id as a long, GROUP_JSON an optional serialized group, PAGE
     * the starting page (default 0), REQUEST_EDIT whether to open the editor once the group loads.
     */
    public static final String ID = "id";
    public static final String GROUP_JSON = "groupJson";
    public static final String PAGE = "page";
    public static final String REQUEST_EDIT = "requestEdit";

    private CoordinatorLayout coordinatorLayout() {
        return (CoordinatorLayout) findViewById(R.id.coordinator_layout);
    }

    private MyCollapsingToolbarLayout collapsingToolbarLayout() {
        return (MyCollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
    }

    private MyAppBarLayout appBarLayout() {
        return (MyAppBarLayout) findViewById(R.id.appbar_layout);
    }

    final ImageView backdropCoverImageView() {
        return (ImageView) findViewById(R.id.backdrop_cover);
    }


    private TextView titleTextView() {
        return (TextView) findViewById(R.id.title);
    }

    private TextView toolbarTitleTextView() {
        return (TextView) findViewById(R.id.my_toolbar_title);
    }


    public ViewPager mViewPager() {
        return (ViewPager) findViewById(R.id.pager);
    }

    private TabLayout tabLayout() {
        return (TabLayout) findViewById(R.id.tab_layout);
    }


    private long groupId;

    private boolean requestEdit;

    private GroupFragmentStatePagerAdapter groupPagerAdapter;


    /**
     * Page indices follow the order tabs are added in loadGroupView.
     */
    public static final int PAGE_OVERVIEW = 0;
    public static final int PAGE_WALL = 1;
    public static final int PAGE_MEMBERS = 2;


    /**
     * Both are cached, so the first subscription runs the source and later ones replay its items;
     * errors are logged and turned into an empty stream.
     */
    private Observable<User> obsAccount;
    private Observable<Group> obsGroup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_group);
        super.onCreate(savedInstanceState);

        setMActionBar(getSupportActionBar());

        doUseToolbarWithTabLayoutAndParallax(appBarLayout(), collapsingToolbarLayout());


        initSnackNotification(coordinatorLayout());

        backdropCoverImageView().setImageResource(R.mipmap.splash);

        getMActionBar().setDisplayShowTitleEnabled(true);
        getMActionBar().setDisplayHomeAsUpEnabled(true);

        int page = getIntent().getExtras().getInt(PAGE, 0);
        requestEdit = getIntent().getExtras().getBoolean(REQUEST_EDIT, false);

        this.groupPagerAdapter = new GroupFragmentStatePagerAdapter(getSupportFragmentManager());

        this.mViewPager().setAdapter(groupPagerAdapter);
        // Selecting a page selects the matching tab and collapses the header on every page except
        // the overview.
        this.mViewPager().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                TabLayout.Tab tab;
                // getTabAt returns null before the group loads, since tabs are only added in
                // loadGroupView.
                if ((tab = tabLayout().getTabAt(position)) != null) {
                    tab.select();
                }
                if (position == PAGE_OVERVIEW) {
                    appBarLayout().expandToolbar(true);
                } else {
                    appBarLayout().collapseToolbar(true);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tabLayout().setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab moves the pager, which calls onPageSelected and selects the same
                // tab again; that tab is already selected, so the two listeners don't keep
                // triggering each other.
                mViewPager().setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // A limit of 6 exceeds the three pages, so every page stays alive once created.
        mViewPager().setOffscreenPageLimit(6);
        mViewPager().setCurrentItem(page, true);


        loadData();
    }


    private void loadData() {

        this.groupId = getIntent().getExtras().getLong(ID);


        // With JSON in the intent the group is parsed on an io thread and no network request is
        // made.
        String groupJson = getIntent().getExtras().getString(GROUP_JSON, null);
        if (groupJson != null) {
            obsGroup = Observable.<Group>create(s -> {
                                s.onNext((Group) new Group().fromJson(groupJson));
                                s.onCompleted();
                            }
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(Throwable::printStackTrace)
                    .onErrorResumeNext(Observable.empty())
                    .cache();

        } else {

            // request the full group detail
            Map<String, String> additionnalParams = new HashMap<>(1);
            additionnalParams.put("limited", "false");

            obsGroup = this.getBackend().getGroup().get(groupId, additionnalParams)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(Throwable::printStackTrace)
                    .onErrorResumeNext(Observable.empty())
                    .cache();

        }

        // The account is read from cache and subscribed at once so the cached value is ready
        // before other subscribers ask for it.
        obsAccount = this.getBackend().getAccountGetFromCache()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(Throwable::printStackTrace)
                .onErrorResumeNext(Observable.empty())
                .cache();
        obsAccount.subscribe();

        final GroupActivity activity = this;


        obsGroup.subscribe(group -> {

                    titleTextView().setText(group.getName());
                    toolbarTitleTextView().setText(group.getName());


                    if (group.getProfilePhoto() != null) {
                        Picasso.with(activity).load(group.getProfilePhoto().getHighURL())
                                .fit().centerCrop()
                                .placeholder(R.mipmap.splash)
                                .error(R.mipmap.splash).into(backdropCoverImageView(),
                                new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // The darkening filter is applied only after the real
                                        // photo loads; the splash placeholder or error image stays
                                        // undimmed.
                                        backdropCoverImageView().getDrawable().setColorFilter(ImageEffects.darkerColorfilter());
                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                        // The backdrop becomes clickable only when the group has a profile photo.
                        backdropCoverImageView().setOnClickListener(v -> {
                            group.getProfilePhoto().onClick(activity);
                        });
                    }


                    loadGroupView(group);


                    // The editor opens on top of this screen, so after editing the user returns
                    // here.
                    if (this.requestEdit) {
                        this.goToEditGroupActivity();
                    }
                }
        );

    }


    private void loadGroupView(Group group) {
        // Checking the tab count makes tab creation happen only once even if this is called again.
        if (tabLayout().getTabCount() == 0) {
            tabLayout().addTab(tabLayout().newTab().setIcon(IconUtils.getActionBarIcon(this, GoogleMaterial.Icon.gmd_assignment)));
            tabLayout().addTab(tabLayout().newTab().setIcon(IconUtils.getActionBarIcon(this, GoogleMaterial.Icon.gmd_view_compact)));

            tabLayout().addTab(tabLayout().newTab().setIcon(IconUtils.getActionBarIcon(this, GoogleMaterial.Icon.gmd_people)));


            // A group needing approval that the user hasn't joined shows only the overview, with
            // tabs hidden and swiping blocked.
            if (group.isApprovable() && !group.isMember()) {
                this.disableTabs();
            } else {
                this.enableTabs();
            }
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
        }
        // Items other than home are reported as unhandled without calling the superclass.
        return false;
    }


    private void disableTabs() {
        this.mViewPager().setCurrentItem(PAGE_OVERVIEW, true);
        disableSwipe();
        tabLayout().setVisibility(View.GONE);

    }

    private void enableTabs() {
        enableSwipe();
        tabLayout().setVisibility(View.VISIBLE);
    }


    private void disableSwipe() {
        final GroupActivity activity = this;
        // Every touch is consumed and the current item reset to itself, so swipes cannot change
        // the page; enableSwipe removes this listener.
        this.mViewPager().setOnTouchListener((v, event) -> {
            activity.mViewPager().setCurrentItem(activity.mViewPager().getCurrentItem());
            return true;
        });
    }

    private void enableSwipe() {
        this.mViewPager().setOnTouchListener(null);
    }


    @Override
    public void onBackPressed() {

        // if the current item is not the first one, then it's not closing
        if (mViewPager().getCurrentItem() != PAGE_OVERVIEW) {
            mViewPager().setCurrentItem(PAGE_OVERVIEW, true);
            return;

        }
        super.onBackPressed();
    }

    /**
     * Opens the editor for the id read in loadData, and always returns true.
     */
    public boolean goToEditGroupActivity() {

        Intent intent = new Intent(this, EditGroupActivity.class);
        intent.putExtra(EditGroupActivity.GROUP_ID, this.getGroupId());
        startActivity(intent);

        return true;
    }


    public Intent doShare() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Add data to the intent, the receiving app will decide
        // what to do with it.

        final GroupActivity activity = this;
        // The share text is added only if the cached group has already arrived. Otherwise the
        // intent may be returned before EXTRA_TEXT is set. last() errors if the group stream
        // completed empty, and that error is only logged.
        obsGroup.last().subscribe(group -> {
            String shareText = group.getShareText(activity);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        }, Throwable::printStackTrace);
        // Returned right away; EXTRA_TEXT is present only if the cached group had already been
        // emitted.
        return shareIntent;
    }


    public Observable<Group> getObsGroup() {
        return obsGroup;
    }

    public Observable<User> getObsAccount() {
        return obsAccount;
    }


    public long getGroupId() {
        return groupId;
    }


    public ViewPager getmViewPager() {
        return mViewPager();
    }


}

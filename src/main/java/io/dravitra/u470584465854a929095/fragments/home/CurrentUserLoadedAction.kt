/*
 * An RxJava Action1 called with the loaded current user, which then sets up the home feed. It
 * optionally logs the user to Fabric, binds the floating sheet's publish and fast-access actions,
 * and attaches endless scrolling and pull-to-refresh. Only then does it request the first page, so
 * later pages and refreshes go through the same fragment methods.
 */
package io.dravitra.u470584465854a929095.fragments.home

import android.content.Intent

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.FastAccessActivity
import io.dravitra.u470584465854a929095.activities.PublishActivity
import io.dravitra.u470584465854a929095.listeners.EndlessRecyclerOnScrollListener
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService
import io.dravitra.u470584465854a929095.utils.Fabric
import io.dravitra.u470584465854a929095.views.MyFloatingActionButton
import io.dravitra.u470584465854a929095.views.MyMaterialSheetFab

import java.io.Serializable

import rx.functions.Action1

internal class CurrentUserLoadedAction(
    val fragment: FeedFragment,
    val materialSheetFab: MyMaterialSheetFab<MyFloatingActionButton>
) : Action1<User> {

    /**
     * Runs once the current user arrives, then wires the sheet actions, endless scroll and
     * pull-to-refresh, and loads page 0.
     */
    override fun call(user: User?) {
        // If user is null while Fabric sync is off, the !! throws here.
        if (!fragment.mySharedPrefs.accountSyncWithFabric) {
            Fabric.logUserInfo(user!!)
        }

        // Each sheet action hides the sheet before leaving, so it is closed when the user comes
        // back.
        fragment.writeActionTextView?.setOnClickListener {
            materialSheetFab.hideSheet()
            val intent = Intent(fragment.homeActivity, PublishActivity::class.java)
            // The user is passed as the wall to publish on; a null user is sent as null.
            intent.putExtra(PublishActivity.WALL_TEXTABLE, user as Serializable?)
            intent.putExtra(ImageUploaderIntentService.ID, 0)
            intent.putExtra(
                ImageUploaderIntentService.UPLOAD_SELECTOR,
                ImageUploaderIntentService.UPLOAD_SELECT_PHOTO
            )
            intent.putExtra(PublishActivity.SHOW_CLUB_SELECTION, true)
            fragment.startActivity(intent)
        }

        fragment.showFastAccessActionTextView?.setOnClickListener {
            materialSheetFab.hideSheet()
            fragment.startActivity(Intent(fragment.homeActivity, FastAccessActivity::class.java))
        }
        // Pages are loaded on scroll through getFeeds, starting after the first page requested
        // below.
        fragment.endlessScrollListener = object : EndlessRecyclerOnScrollListener(fragment.layoutManager) {
            // The page number comes from the scroll listener and goes straight to getFeeds.
            override fun onLoadMore(currentPage: Int) {
                fragment.getFeeds(currentPage)
            }
        }
        // addOnScrollListener adds a listener rather than replacing one, so each run of this
        // action attaches one more scroll listener. The cast gives the call a non-null listener.
        fragment.recyclerView?.addOnScrollListener(fragment.endlessScrollListener as EndlessRecyclerOnScrollListener)

        // These three colours cycle in the refresh spinner.
        fragment.swipeRefreshLayout?.setColorSchemeResources(
            R.color.colorPrimary,
            R.color.colorPrimaryComplementaryOneWithoutOpacity,
            R.color.colorPrimaryComplementaryTwoWithoutOpacity
        )
        // A pull runs the fragment's refresh rather than a page load from here.
        fragment.swipeRefreshLayout?.setOnRefreshListener { fragment.refresh() }
        // Requested last, after every handler is set.
        fragment.getFeeds(0)
    }
}

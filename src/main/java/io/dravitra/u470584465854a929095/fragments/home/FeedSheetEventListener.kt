/*
 * Ties the home feed's floating sheet to the activity's stack of back handlers. Showing the sheet
 * pushes a handler that closes it and resets the ride-share toggle, and hiding it pops that
 * handler. Showing also refreshes the toggle and the ride-share action text from the fragment.
 */
package io.dravitra.u470584465854a929095.fragments.home

import com.gordonwong.materialsheetfab.MaterialSheetFabEventListener

import io.dravitra.u470584465854a929095.activities.HomeActivity
import io.dravitra.u470584465854a929095.views.MyFloatingActionButton
import io.dravitra.u470584465854a929095.views.MyMaterialSheetFab

class FeedSheetEventListener(val fragment: FeedFragment, val materialSheetFab: MyMaterialSheetFab<MyFloatingActionButton>) :
    MaterialSheetFabEventListener() {
    /**
     * Opening the sheet pushes one back handler, and hiding it pops one, so the two calls must
     * stay paired.
     */
    override fun onShowSheet() {
        // The library's own handling runs before the back handler is pushed.
        super.onShowSheet()
        fragment.homeActivity.backPressedCallbacksStack.push(object :
            HomeActivity.OnBackPressedCallback {
            // Back closes the sheet and resets the ride-share toggle to the saved preference,
            // dropping any unsaved change.
            override fun onBack() {
                if (materialSheetFab.isSheetVisible) {
                    materialSheetFab.hideSheet()
                }
                fragment.rideShareButton?.setCheckedNoEvent(
                    fragment.mySharedPrefs.isRideShareEnabled
                )
            }
        })
        // The no-event setter syncs the toggle with prefs without firing its change listener.
        fragment.rideShareButton?.setCheckedNoEvent(fragment.mySharedPrefs.isRideShareEnabled)
        // This runs on every show, so the action text matches the current state each time the
        // sheet opens.
        fragment.refreshShowMyRideShareActionTextView(materialSheetFab)
    }

    override fun onHideSheet() {
        super.onHideSheet()
        // The size check keeps a hide with no matching show from popping an empty stack, which
        // would throw.
        if (fragment.homeActivity.backPressedCallbacksStack.size > 0) {
            // Pops the top handler, which is this sheet's as long as nothing was pushed after it.
            fragment.homeActivity.backPressedCallbacksStack.pop()
        }
    }
}

/*
 * Shows a grid of shortcut tiles, each with a label, icon, color and action, and keeps the most
 * recently tapped tile first across launches. onCreate builds the tiles in a default order, then
 * reorders them using the id order saved in MySharedPrefs, and hands the list to
 * FastAccessAdapter. The click listener changes that same list, saves the new id order, runs the
 * tile's action and then tells the adapter to refresh.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.GridLayoutAnimationController
import android.widget.AdapterView
import android.widget.GridView

import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.typeface.IIcon

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.FastAccessAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.models.FastAccess
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import io.dravitra.u470584465854a929095.utils.RideShareUtils

class FastAccessActivity : BaseActivity() {

    private val mySharedPrefs: MySharedPrefs by lazy { MySharedPrefs(this) }

    /**
     * Nullable, and every use below is null-safe, so a layout without grid_view shows no tiles
     * instead of crashing.
     */
    private val gridView: GridView? by bindOptionalView(R.id.grid_view)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_fast_access)
        mActionBar?.setDisplayShowTitleEnabled(true)
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = getString(R.string.fast_access_title)
        mToolbar?.setTitleTextColor(resources.getColor(R.color.colorSeventh))
        gridView?.let {
            val animation = AnimationUtils.loadAnimation(this, (R.anim.grid_item_anim))
            // The two 0.2f values stagger the start of each cell's animation by a fifth of the
            // animation's duration per column and per row, so the tiles appear in a wave rather
            // than all at once.
            var gridLayoutAnimationController = GridLayoutAnimationController(animation, 0.2f, 0.2f)
            it.setLayoutAnimation(gridLayoutAnimationController)
        }

        // These lambdas run only when the click listener calls FastAccess.onClick on the tapped
        // tile.
        val goToAccount: () -> Unit = {
            val intent = Intent(this, EditProfileActivity::class.java)
            startActivity(intent)
        }
        // The goToPage extra picks the HomeActivity page to open; goToFeed sends no extra.
        val goToFindUsersNearMe: () -> Unit = {
            val intent = Intent(this, HomeActivity::class.java)
            intent.putExtra("goToPage", HomeActionBarActivity.USER)
            startActivity(intent)
        }
        val goToMap: () -> Unit = {
            val intent = Intent(this, HomeActivity::class.java)
            intent.putExtra("goToPage", HomeActionBarActivity.MAP)
            startActivity(intent)
        }
        val goToFeed: () -> Unit = {
            val intent = Intent(this, HomeActivity::class.java)
            startActivity(intent)
        }
        val goToCreateMyRoadbook: () -> Unit = {
            val intent = Intent(this, EditRideActivity::class.java)
            startActivity(intent)
        }
        val goToShareMyRide: () -> Unit = {
            RideShareUtils.goToRideShareActivityWithProgress(this)
        }
        val goToRideInThirtyMinutes: () -> Unit = {
            val intent = Intent(this, NewEventActivity::class.java)
            intent.putExtra("goToRideInThirtyMinutes", true)
            startActivity(intent)
        }

        // The ids are fixed per tile and are what gets saved, not list positions. The order
        // written here is only the default for when nothing has been saved, so ids do not follow
        // list order.
        val fastAccesses = mutableListOf(
                FastAccess(3,
                        getString(R.string.go_to_ride_in_thirty_minutes),
                        getIcon(GoogleMaterial.Icon.gmd_motorcycle),
                        getMyColor(R.color.md_blue_grey_700),
                        goToRideInThirtyMinutes),
                FastAccess(4,
                        getString(R.string.share_my_ride_because_i_am_going_to_ride),
                        getIcon(GoogleMaterial.Icon.gmd_location_on),
                        getMyColor(R.color.md_deep_orange_800),
                        goToShareMyRide),
                FastAccess(5,
                        getString(R.string.find_users_near_me),
                        getIcon(GoogleMaterial.Icon.gmd_person_pin_circle),
                        getMyColor(R.color.md_light_green_800),
                        goToFindUsersNearMe),
                FastAccess(6,
                        getString(R.string.create_my_roadbook),
                        getIcon(FontAwesome.Icon.faw_road),
                        getMyColor(R.color.md_indigo_600),
                        goToCreateMyRoadbook),
                FastAccess(1,
                        getString(R.string.complete_my_profile),
                        getIcon(GoogleMaterial.Icon.gmd_account_circle),
                        getMyColor(R.color.md_pink_800),
                        goToAccount),
                FastAccess(2,
                        getString(R.string.the_last_news_from_the_users),
                        getIcon(GoogleMaterial.Icon.gmd_rss_feed),
                        getMyColor(R.color.md_grey_700),
                        goToFeed),
                FastAccess(7,
                        getString(R.string.i_am_looking_for_a_user_host),
                        getIcon(GoogleMaterial.Icon.gmd_hotel),
                        getMyColor(R.color.md_light_blue_A400),
                        goToMap)
        )
        //first we move the fastAccesses according to the saved positions for these fastaccesses
        mySharedPrefs.fastAccessesPosition?.forEachIndexed { index, id ->
            fastAccesses.firstOrNull { it.id == id }
                    ?.let {
                        // Moves each saved id to its saved index, in turn. Example: if [1, 2] was
                        // saved, tile 1 goes to index 0, giving [1,3,4,5,6,2,7]. Tile 2 then goes
                        // to index 1, giving [1,2,3,4,5,6,7]. Saved ids that match no tile are
                        // skipped. Tiles missing from the saved array stay after the placed ones,
                        // in their default relative order.
                        fastAccesses.remove(it)
                        fastAccesses.add(index, it)
                    }

        }
        val adapter = FastAccessAdapter(this, fastAccesses)
        gridView?.adapter = adapter
        gridView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(p0: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                // Move-to-front: tapping position 3 of [A,B,C,D,E] gives [D,A,B,C,E]. pos indexes
                // this list because it is the list given to the adapter.
                val fastAccess = fastAccesses.removeAt(pos)
                fastAccesses.add(0, fastAccess)
                // Saved before the action runs, so the new order is kept even though most actions
                // leave for another activity.
                mySharedPrefs.fastAccessesPosition = fastAccesses.map { it.id }.toTypedArray()
                fastAccess.onClick()
                // Runs after onClick, so the grid is reordered behind the activity just started.
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Tints every icon with colorSeventh, the same color as the toolbar title.
     */
    private fun getIcon(icon: IIcon) = IconUtils.getIcon(
            this,
            icon,
            R.color.colorSeventh)

    private fun getMyColor(color: Int) = resources.getColor(color)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in onCreate acts as Back. Other items go to the base class.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}

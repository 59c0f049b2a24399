/*
 * Shows the user's ride-share rides in a list and keeps two collections in step: mRides, which the
 * click handlers index, and adapter.originalRides, which the adapter holds separately. onCreate
 * sets up the views, the ranking header button, the row click handlers, swipe-to-refresh and the
 * favorite toggle, then calls init(). init() fetches rides from backend asynchronously and appends
 * them to both collections. A long press opens a bottom sheet whose actions copy a link, export a
 * roadbook, rename, delete or open the meet list. Rename and delete change the local lists at
 * once, without waiting for the backend call to finish.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.cocosw.bottomsheet.BottomSheet
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.RideShareRideAdapter
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionDialogFragment
import io.dravitra.u470584465854a929095.dialogs.fragments.SimpleTextEditCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.SimpleTextEditDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.models.RideShareRide
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.views.MyFloatingActionButton
import io.dravitra.u470584465854a929095.views.MyListView

class RideShareListActivity : BaseActivity() {

    /**
     * Every bound view is nullable and is only used through safe calls, so a layout that lacks one
     * of these ids skips that step instead of crashing.
     */
    private val swipeRefreshLayout: SwipeRefreshLayout? by bindOptionalView(R.id.swipe_refresh_layout)
    private val listView: MyListView? by bindOptionalView(R.id.recycler_view)
    private val emptyLayout : LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)
    private val fabFavorite : MyFloatingActionButton? by bindOptionalView(R.id.fab_favorite)

    /**
     * Filled only by init() and emptied by refresh() or a delete; the click handlers turn a row
     * position into a ride by indexing this list with position minus one.
     */
    internal val mRides: MutableList<RideShareRide> = mutableListOf()
    /**
     * Lazy, so the adapter is built on first use in onCreate, once mRides and the activity context
     * exist.
     */
    internal val adapter : RideShareRideAdapter by lazy { RideShareRideAdapter(this, mRides) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout has to be set here, before any of the bound views below is read.
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_rideshare_list)
        loadIcons()
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = getString(R.string.my_rides)
        listView?.setEmptyView(emptyLayout)
        // Inflated against listView with attachToRoot false, so the list's layout params apply but
        // addHeaderView does the actual attaching.
        val headerLayout = layoutInflater.inflate(R.layout.list_rideshare_ride_header_item, listView, false)
        listView?.addHeaderView(headerLayout)

        listView?.setAdapter(adapter)


        // The non-null assertion throws at startup if the header layout has no
        // show_ranking_button.
        val rankAccessButton : Button = headerLayout.findViewById(R.id.show_ranking_button)!!
        rankAccessButton.setCompoundDrawables(IconUtils.getIcon(rankAccessButton.context, FontAwesome.Icon.faw_trophy, R.color.colorSeventh).sizeDp(24) ,null, null, null)
        rankAccessButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The base URL comes from sharedApp when it has one, otherwise from the
                // setting_root_url string. With a root of "R", the result is "R/rideshare/rank",
                // which is opened with ACTION_VIEW.
                var url = sharedApp?.webSiteURL
                if(sharedApp == null || url == null){
                    url = getString(R.string.setting_root_url) + "/rideshare/rank"
                }else{
                    url += "/rideshare/rank"
                }
                val gmmIntentUri = Uri.parse(url)
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                startActivity(mapIntent)

            }
        })


        // The header row shifts list positions by one once rides are present
        listView?.onItemClickListener = object: AdapterView.OnItemClickListener{
            // Positions count the header row as 0, so each ride sits one below its list index.
            // With rides loaded, position 3 maps to mRides[2]; a tap on the header row itself
            // matches no ride and is ignored.
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                mRides.getOrNull(position - 1)?.onClick(this@RideShareListActivity)
            }
        }

        listView?.onItemLongClickListener = object: AdapterView.OnItemLongClickListener{
            override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
                // Uses the same minus-one offset as a tap. The header row or an out-of-range
                // position returns false, so that long press is left unconsumed.
                val ride = mRides.getOrNull(position - 1) ?: return false
                showOptions(ride)
                return true
            }
        }

        swipeRefreshLayout?.setColorSchemeResources(
                R.color.colorPrimary,
                R.color.colorPrimaryComplementaryOneWithoutOpacity,
                R.color.colorPrimaryComplementaryTwoWithoutOpacity)
        swipeRefreshLayout?.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                refresh()
                // init() only starts an asynchronous load, so the spinner is stopped at once,
                // before the new rides arrive.
                swipeRefreshLayout?.isRefreshing = false
            }
        })

        initShowFavoriteFAB()

        init()

    }



    /**
     * Both icons are created once and captured by the listener, because the current mode is
     * detected by comparing the shown drawable with showFavoriteIcon by identity. Fresh icon
     * instances would never match, and the toggle would stay in one branch.
     */
    private fun initShowFavoriteFAB() {
        val showFavoriteIcon = IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_star)
        val showAllIcon = IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_list)
        fabFavorite?.setImageDrawable(showFavoriteIcon)
        fabFavorite?.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.yellow))
        fabFavorite?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(fabFavorite?.drawable == showFavoriteIcon){
                    fabFavorite?.setImageDrawable(showAllIcon)
                    fabFavorite?.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorFourth))
                    // The adapter's filter receives these exact strings; renaming either one here
                    // needs the matching change in the adapter.
                    adapter.filter.filter("filterFavorite")

                }else{
                    fabFavorite?.setImageDrawable(showFavoriteIcon)
                    fabFavorite?.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.yellow))
                    adapter.filter.filter("filterListAll")
                }

            }
        })

    }


    private fun showOptions(ride: RideShareRide){
        // If building or showing the sheet throws IndexOutOfBoundsException, the trace is printed
        // and no sheet appears.
        try {
            BottomSheet.Builder(this, R.style.BottomSheet_StyleDialog).title(getString(R.string.options))
                    .sheet(R.id.show_meet_users, IconUtils.getDarkButtonBottomMenuIcon(this, GoogleMaterial.Icon.gmd_person_pin_circle), getString(R.string.show_meet_users))
                    .sheet(R.id.create_roadbook, IconUtils.getDarkButtonBottomMenuIcon(this, GoogleMaterial.Icon.gmd_timeline), getString(R.string.create_roadbook_from_this_ride))
                    .sheet(R.id.copy_link, IconUtils.getDarkButtonBottomMenuIcon(this, GoogleMaterial.Icon.gmd_link), getString(R.string.copy_link))
                    .sheet(R.id.rename, IconUtils.getDarkButtonBottomMenuIcon(this, GoogleMaterial.Icon.gmd_mode_edit), getString(R.string.rename))
                    .sheet(R.id.delete, IconUtils.getDarkButtonBottomMenuIcon(this, GoogleMaterial.Icon.gmd_delete), getString(R.string._delete))
                    .listener (object : DialogInterface.OnClickListener{
                        override fun onClick(di: DialogInterface?, i: Int) {
                            // i is the id passed to each sheet() call above, not a row position,
                            // so the branches match on R.id values.
                            when(i){
                                R.id.copy_link -> {
                                    // If the ride has no track, the safe call does nothing and no
                                    // link is copied.
                                    ride.track?.copyLinkToClipboard(this@RideShareListActivity, sharedApp)
                                }
                                R.id.create_roadbook -> {
                                    ride.exportToRoadbook(this@RideShareListActivity, backend)
                                }
                                R.id.delete -> {
                                    QuestionDialogFragment.newInstance(getString(R.string._delete),
                                            getString(R.string.delete_this_ride), object: QuestionCallback{
                                        override fun onDismiss(dialog: DialogFragment?) {
                                            dialog?.dismiss()
                                        }

                                        override fun onSubmit(dialog: DialogFragment?) {
                                            // rideId must be non-null or this throws before
                                            // anything is removed. The delete request is not
                                            // awaited, so the row disappears even if the server
                                            // call later fails.
                                            backend.rideShareRide.delete(ride.rideId!!).subscribeAsync()
                                            // The ride is removed from both mRides and
                                            // adapter.originalRides, so switching the filter does
                                            // not bring it back.
                                            adapter.originalRides.remove(ride)
                                            mRides.remove(ride)
                                            adapter.notifyDataSetChanged()
                                            dialog?.dismiss()
                                        }
                                    }).show(supportFragmentManager, "dialog");

                                }
                                R.id.rename -> {
                                    // The dialog opens prefilled with the ride's current name.
                                    SimpleTextEditDialogFragment.newInstance(getString(R.string.rename), ride.name, getString(R.string.specify_name), object: SimpleTextEditCallback{
                                        override fun onTextEdit(text: String?) {
                                            // The name is changed locally before the PUT is sent,
                                            // so the list shows the new name even if the request
                                            // fails. A null text is stored as is.
                                            ride.name = text
                                            backend.rideShareRide.put(ride.rideId!!, ride).subscribeAsync()
                                            adapter.notifyDataSetChanged()

                                        }

                                    }).show(supportFragmentManager, "dialog")

                                }

                                R.id.show_meet_users -> {
                                    // The ride itself travels as an extra, and SHOW_BOTTOM_BUTTONS
                                    // is set true for this entry point.
                                    val intent : Intent = Intent(this@RideShareListActivity, RideShareMeetListActivity::class.java)
                                    intent.putExtra(RideShareMeetListActivity.RIDE, ride)
                                    intent.putExtra(RideShareMeetListActivity.SHOW_BOTTOM_BUTTONS, true)
                                    startActivity(intent)
                                }
                            }

                        }
                    }).show()

        } catch (e: IndexOutOfBoundsException){
            e.printStackTrace()
        }

    }

    private fun refresh() {
        // Both mRides and adapter.originalRides are cleared before reloading, since init() adds
        // to each of them again.
        adapter.originalRides.clear()
        mRides.clear()
        // Notifying here empties the visible list right away, so old rows don't linger while the
        // reload runs.
        adapter.notifyDataSetChanged()
        init()
    }

    private fun init() {
        // The callback appends to both lists rather than replacing them, which is why refresh()
        // clears them first.
        backend.rideShareRide.list().subscribeAsync { rides: List<RideShareRide> ->
            mActionBar?.subtitle = rides.size.toString() + " " + getString(R.string._rides) + " " + getString(R.string.rideshare)
            adapter.originalRides.addAll(rides)
            mRides.addAll(rides)
            adapter.notifyDataSetChanged()
            // The progress bar is hidden and the empty text shown only when no rides came back;
            // with rides present, neither view is touched here.
            if(rides.isEmpty()){
                progressBar?.visibility = View.GONE
                emptyTextView?.visibility = View.VISIBLE
            }

        }
    }

    private fun loadIcons() {}

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.rideshare_list, menu)
        val settingsMenu = menu.findItem(R.id.show_settings)
        settingsMenu?.icon = IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_tune).sizeDp(24)
        // The listener returns true, so a tap on the settings item is handled here and never
        // reaches onOptionsItemSelected.
        settingsMenu?.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener{
            override fun onMenuItemClick(item: MenuItem): Boolean {
                startActivity(Intent(this@RideShareListActivity, RideShareSettingsActivity::class.java))
                return true
            }
        })

        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow enabled in onCreate acts as a back press.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}

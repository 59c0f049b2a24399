/*
 * Hosts a multi-page editor for creating, editing, cloning or importing a ride, and coordinates
 * its map pages through a list of EditRideObserver instances. onCreate picks a Mode from the
 * intent, loads the ride, wires the pager buttons and the place search, and may start an import;
 * every switch of the action mode shows one bottom bar (navigation, search or marker edit) and is
 * broadcast to all observers. The activity owns the shared state: the ride and its ordered
 * locations, the marker-to-location map and the routing query parameters. On submit, the ride's
 * name and description are sent first, then its sorted locations, and the ride screen is opened.
 */
package io.dravitra.u470584465854a929095.activities

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import android.content.Intent

import com.cocosw.bottomsheet.BottomSheet
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.places.AutocompletePrediction
import com.google.android.gms.location.places.PlaceBuffer
import com.google.android.gms.location.places.Places
import com.google.android.gms.maps.model.Marker
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.EditRideFragmentPagerAdapter
import io.dravitra.u470584465854a929095.adapters.PlaceAutoCompleteAdapter
import io.dravitra.u470584465854a929095.dialogs.fragments.FragmentDialogCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionDialogFragment
import io.dravitra.u470584465854a929095.dialogs.fragments.RoundTripOptionsDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.models.BaseLocation
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.rest.models.RideFile
import io.dravitra.u470584465854a929095.rest.models.RideLocation
import io.dravitra.u470584465854a929095.rest.models.RideLocationType
import io.dravitra.u470584465854a929095.rest.models.RideRoadType
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.ProgressDialogUtils

import rx.Observable

class EditRideActivity : BaseActivity(), EditRideObservable {

    /**
     * Intent extra keys, the MODE values accepted by onCreate, the request code for the file
     * picker, and the keys DISTANCE, SEED and ROAD_TYPE used in queryParameters.
     */
    companion object {
        const val RIDE = "ride"
        const val CLONE_RIDE = "cloneRide"
        const val EDIT_RIDE = "editRide"
        const val NEW_RIDE = "newRide"
        const val IMPORT_NEW_RIDE = "importNewRide"
        /**
         * Request code passed to startActivityForResult by requestImportRide and matched in
         * onActivityResult.
         */
        const val IMPORT_RIDE_RESULT_CODE = 199
        const val MODE = "mode"
        const val IMPORT_RIDE_URI_STRING = "importRideUriString"
        const val DISTANCE = "distance"
        const val SEED = "seed"
        const val ROAD_TYPE = "road_type"
        const val LINKED_EVENT = "linkedEvent"
        const val TARGET_LOCATION = "targetLocation"
    }

    enum class Mode {
        NEW_RIDE, EDIT_RIDE, CLONE_RIDE, IMPORT_RIDE
    }

    /**
     * These views use bindOptionalView and are nullable, so every use below goes through ?. and
     * does nothing when the view is absent from the layout.
     */
    private val viewPager: ViewPager? by bindOptionalView(R.id.pager)

    // prev button
    private val previousCardView: CardView? by bindOptionalView(R.id.prev_card_view)
    private val previousButton: Button? by bindOptionalView(R.id.prev_button)

    // next button
    private val nextCardView: CardView? by bindOptionalView(R.id.next_card_view)
    private val nextButton: Button? by bindOptionalView(R.id.next_button)

    // submit button
    private val submitCardView: CardView? by bindOptionalView(R.id.submit_card_view)
    private val submitButton: Button? by bindOptionalView(R.id.submit_button)

    // edit marker
    private val editMarkerButton: ImageButton? by bindOptionalView(R.id.edit_marker_button)
    private val deleteMarkerButton: ImageButton? by bindOptionalView(R.id.delete_marker_button)

    // place search
    val placeAutoCompleteTextView: AutoCompleteTextView? by bindOptionalView(R.id.place)
    private val removePlaceButton: ImageButton? by bindOptionalView(R.id.remove_place_button)
    private val navigationLinearLayout: LinearLayout? by bindOptionalView(R.id.navigation_linear_layout)
    private val searchLinearLayout: LinearLayout? by bindOptionalView(R.id.search_linear_layout)
    private val editMarkerLinearLayout: LinearLayout? by bindOptionalView(R.id.edit_marker_linear_layout)

    // data
    private val linkedEvent: Event?
            by lazy { intent.getSerializableExtra(LINKED_EVENT) as Event? }
    /**
     * Read lazily from the intent on first access; null when the caller passed no target location.
     */
    val targetLocation: BaseLocation?
            by lazy { intent.getSerializableExtra(TARGET_LOCATION) as BaseLocation? }

    // view pager
    private val pagerAdapter: EditRideFragmentPagerAdapter by lazy {
        EditRideFragmentPagerAdapter(supportFragmentManager)
    }
    /**
     * Kept so onSaveInstanceState can dismiss these dialogs before the state is saved.
     */
    private var quitQuestion: QuestionDialogFragment? = null
    private var roadtripOptions : RoundTripOptionsDialogFragment? = null
    /**
     * Observers receive action modes, marker actions and place coordinates; the first observer's
     * map also bounds the place search.
     */
    private val editRideObservers: MutableList<EditRideObserver> = arrayListOf()

    /**
     * Relies on the insertion order that mutableMapOf keeps, which sortLocationByMarker rebuilds.
     */
    val locationByMarker: MutableMap<Marker, RideLocation> = mutableMapOf()

    /**
     * Observers handle DELETE first, and only then are positions renumbered, so the numbering
     * reflects the list after removal.
     */
    fun requestForDeletingSelectedMarker() {
        getObservers()
                .forEach { it.action(MarkerAction.DELETE) }

        sortLocations()
    }

    /**
     * Moves the START location to index 0 and the FINISH location to the end, then numbers all
     * positions from 1. Example: [A, FINISH, START, B] becomes [START, A, B, FINISH] with
     * positions 1 to 4. Only the first location of each type is moved; a null list is left
     * untouched.
     */
    fun sortLocations() {
        ride.locations
                ?.firstOrNull { it.locationType == RideLocationType.START }
                ?.let {
                    ride.locations?.remove(it)
                    ride.locations?.add(0, it)
                }

        ride.locations
                ?.firstOrNull { it.locationType == RideLocationType.FINISH }
                ?.let {
                    ride.locations?.remove(it)
                    // The element has just been removed, so inserting at the current size appends
                    // it as the last item.
                    ride.locations?.add(ride.locations?.size?:0, it)
                }


        ride.locations?.let {
            it.iterator()
                    .withIndex()
                    .forEach { it.value.position = it.index + 1 }
        }
    }

    /**
     * Returns a reversed copy of the list, but the elements are the same objects as in
     * ride.locations, so the type and position changes below also show in the ride. Example: [S,
     * M, F] gives [F, M, S]; F becomes START at position 1, M stays at position 2 and S loses its
     * type at position 3.
     */
    fun reversedLocations(): List<RideLocation> =
        ((ride.locations?.reversed()?: emptyList()).toMutableList()).apply {
            ((this.iterator()).withIndex())
                    .forEach {
                        when (it.index) {
                            0 -> it.value.locationType = RideLocationType.START
                            // Compared against the size of ride.locations, which equals the copy's
                            // size; with a single location the index-0 branch wins and it becomes
                            // START.
                            ride.locations?.size?.minus(1) -> it.value.locationType = null
                            else -> {}
                        }

                        it.value.position = it.index + 1
                    }
        }

    /**
     * Example: entries inserted with positions 3, 1, 2 are iterated afterwards in order 1, 2, 3.
     */
    fun sortLocationByMarker() {
        // the map keeps insertion order, so entries are re-inserted sorted by position
        val sortedEntries = locationByMarker.entries
                .sortedBy { it.value.position }
                .map { it.key to it.value }
        locationByMarker.clear()
        sortedEntries.forEach { locationByMarker[it.first] = it.second }
    }

    /**
     * Starts as an empty ride with a non-null list, so the import path can append locations before
     * any ride is passed in the intent.
     */
    var ride: Ride = Ride()
        .apply {
            this.locations = arrayListOf()
        }

    /**
     * Sent with the location upload in submit. snap_to_road is fixed to true; the road type comes
     * from the intent, or CURVATURE when absent. setRoadbookType and the dialogs later change
     * ROAD_TYPE, SEED and DISTANCE.
     */
    val queryParameters: MutableMap<String, String>
            by lazy { mutableMapOf("snap_to_road" to "true",
                    ROAD_TYPE to (intent.getSerializableExtra(EditRideActivity.ROAD_TYPE) as RideRoadType?
                            ?: RideRoadType.CURVATURE).toString()) }

    var currentMode: Mode = Mode.NEW_RIDE
    var currentRoadbookType: RoadbookType = RoadbookType.NORMAL
    private var currentActionMode: ActionMode = ActionMode.NAVIGATION

    override fun getSupportActionBar(): ActionBar? {
        return super.getSupportActionBar()
    }

    /**
     * Order matters: initSearch needs the views bound by onCreateWithViewId, and init(currentMode)
     * must replace ride from the intent before later steps read it. init(currentActionMode) shows
     * the navigation bar and informs every observer registered at that point.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_edit_ride)
        loadIcons()
        mActionBar?.setDisplayShowTitleEnabled(true)
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mToolbar?.setTitleTextColor(resources.getColor(R.color.colorSeventh))

        // intent
        currentMode = when (intent.getStringExtra(MODE)) {
            EDIT_RIDE -> Mode.EDIT_RIDE
            NEW_RIDE -> Mode.NEW_RIDE
            CLONE_RIDE -> Mode.CLONE_RIDE
            IMPORT_NEW_RIDE -> Mode.IMPORT_RIDE
            else -> Mode.NEW_RIDE
        }

        // init
        initSearch()
        init(currentMode)
        init(currentActionMode)

        // fragments
        viewPager?.adapter = pagerAdapter
        viewPager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Each page change returns to navigation mode. The first page hides previous and
            // submit, and the last page hides next and shows submit; other positions leave the
            // buttons as they were.
            override fun onPageSelected(position: Int) {
                this@EditRideActivity.init(ActionMode.NAVIGATION)
                if (position == 0) {
                    previousCardView?.visibility = View.GONE
                    submitCardView?.visibility = View.GONE
                    nextCardView?.visibility = View.VISIBLE
                } else if (position == pagerAdapter.count - 1) {
                    previousCardView?.visibility = View.VISIBLE
                    nextCardView?.visibility = View.GONE
                    submitCardView?.visibility = View.VISIBLE
                }
            }
        })

        // prev button
        previousButton?.setOnClickListener { viewPager?.apply { setCurrentItem(currentItem - 1, true) } }

        // next button
        nextButton?.setOnClickListener { viewPager?.apply { setCurrentItem(currentItem + 1, true) } }

        // submit button
        submitButton?.setOnClickListener {
            when (currentMode) {
                Mode.NEW_RIDE -> submitNewRide()
                Mode.EDIT_RIDE -> submitEditRide()
                Mode.CLONE_RIDE -> submitCloneRide()
                Mode.IMPORT_RIDE -> submitImportRide()
            }
        }

        // The activity only forwards EDIT; observers decide which marker is affected.
        editMarkerButton?.setOnClickListener {
            getObservers().forEach { it.action(MarkerAction.EDIT) }
        }

        deleteMarkerButton?.setOnClickListener { requestForDeletingSelectedMarker() }

        // A URI string means a file was already chosen, so it is loaded directly, and a read
        // failure only shows a toast. Without a URI and without a ride, the file picker is opened.
        // A ride already restarted by loadRide carries RIDE, so the picker does not open again.
        if (intent.getStringExtra(MODE) == IMPORT_NEW_RIDE
                && (!intent.getStringExtra(IMPORT_RIDE_URI_STRING).isNullOrBlank())) {
            val rideFileUri: Uri = Uri.parse(intent.getStringExtra(IMPORT_RIDE_URI_STRING))
            try {
                loadRide(rideFileUri)
            } catch (ex : Exception) {
                ex.printStackTrace()
                Toast.makeText(this, R.string.an_error_occured, Toast.LENGTH_LONG).show()
            }
        } else if (intent.getStringExtra(MODE) == IMPORT_NEW_RIDE
                && intent.getSerializableExtra(RIDE) == null) {
            requestImportRide()
        }
    }

    private fun loadIcons() {
        removePlaceButton?.setImageDrawable(
                IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_clear, R.color.colorSeventh)
                        .sizeDp(18))

        deleteMarkerButton?.setImageDrawable(
                IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_delete_forever, R.color.colorSeventh)
                        .sizeDp(24))

        editMarkerButton?.setImageDrawable(
                IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_mode_edit, R.color.colorSeventh)
                        .sizeDp(24))
    }

    /**
     * Each branch loads the RIDE extra when present, otherwise keeps the current ride, then sets
     * the title for that mode and shows the ride name as subtitle.
     */
    private fun init(mode: Mode) {
        when (mode) {
            Mode.NEW_RIDE -> initNewRide()
            Mode.EDIT_RIDE -> initEditRide()
            Mode.CLONE_RIDE -> initCloneRide()
            Mode.IMPORT_RIDE -> initImportRide()
        }
        currentMode = mode
    }

    /**
     * Only NAVIGATION, SEARCH and SELECT_MARKER change the bottom bars here. Other modes, such as
     * INVERT_RIDE or CHANGE_ROAD_TYPE, only update currentActionMode, and every observer is
     * notified in all cases.
     */
    fun init(mode: ActionMode) {
        when (mode) {
            ActionMode.NAVIGATION -> initNavigationActionMode()
            ActionMode.SEARCH -> initSearchActionMode()
            ActionMode.SELECT_MARKER -> initEditMarkerActionMode()
            else -> { // other modes are only handled by the observers
            }
        }
        currentActionMode = mode
        editRideObservers.forEach { it.change(mode) }
    }

    private fun initNewRide() {
        ride = intent.getSerializableExtra(RIDE) as Ride?
                ?:ride

        mActionBar?.title = getString(R.string.new_ride)
        mActionBar?.subtitle = ride.name
    }

    private fun initEditRide() {
        ride = intent.getSerializableExtra(RIDE) as Ride?
                ?:ride

        mActionBar?.title = getString(R.string.edit_ride)
        mActionBar?.subtitle = ride.name
    }

    private fun initCloneRide() {
        ride = intent.getSerializableExtra(RIDE) as Ride?
                ?:ride

        mActionBar?.title = getString(R.string.clone_ride)
        mActionBar?.subtitle = ride.name
    }

    private fun initImportRide() {
        ride = intent.getSerializableExtra(RIDE) as Ride?
                ?:ride

        mActionBar?.title = getString(R.string.__import_ride)
        mActionBar?.subtitle = ride.name
    }

    /**
     * These three methods each show exactly one of the three bottom bars and hide the other two.
     */
    private fun initNavigationActionMode() {
        searchLinearLayout?.visibility = View.GONE
        editMarkerLinearLayout?.visibility = View.GONE
        navigationLinearLayout?.visibility = View.VISIBLE
    }

    private fun initSearchActionMode() {
        navigationLinearLayout?.visibility = View.GONE
        editMarkerLinearLayout?.visibility = View.GONE
        searchLinearLayout?.visibility = View.VISIBLE
    }

    private fun initEditMarkerActionMode() {
        searchLinearLayout?.visibility = View.GONE
        navigationLinearLayout?.visibility = View.GONE
        editMarkerLinearLayout?.visibility = View.VISIBLE
    }

    /**
     * getObservers returns the live list itself, so callers iterate the same list that addObserver
     * and removeObserver change.
     */
    override fun getObservers(): MutableList<EditRideObserver> =
        editRideObservers

    override fun addObserver(observer: EditRideObserver) {
        editRideObservers.add(observer)
    }

    override fun removeObserver(observer: EditRideObserver) {
        editRideObservers.remove(observer)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.edit_ride, menu)
        menu?.findItem(R.id.show_menu)
                ?.icon = IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_tune)
                .sizeDp(24)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            R.id.show_menu -> {
                // create a bottom dialog
                showMenu()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    /**
     * Back first leaves any non-navigation action mode, including INVERT_RIDE, then steps back one
     * page. It quits directly when the ride has no locations, and otherwise asks for confirmation
     * first.
     */
    override fun onBackPressed() {
        if (currentActionMode != ActionMode.NAVIGATION) {
            this@EditRideActivity.init(ActionMode.NAVIGATION)
            return
        }
        when {
            // Also taken when viewPager is null, because null != 0; apply is then skipped and
            // nothing happens.
            viewPager?.currentItem != 0 -> viewPager
                    ?.apply { currentItem -= 1 }
            ride.locations.isNullOrEmpty() ->  super.onBackPressed()
            else -> {
                quitQuestion = QuestionDialogFragment.newInstance(
                        getString(R.string.end_edit),
                        getString(R.string.do_you_really_want_to_quit_this_ride_edit),
                        object : QuestionCallback {
                            override fun onSubmit(fragment: DialogFragment?) {
                                fragment?.dismiss()
                                finish()
                            }

                            override fun onDismiss(fragment: DialogFragment?) {
                                fragment?.dismiss()
                            }
                        })
                // The dialog was assigned just above, so the !! cannot fail here.
                quitQuestion!!.show(supportFragmentManager, "dialog")
            }
        }
    }

    /**
     * Both dialogs are dismissed before super saves the state, so they do not remain in the
     * fragment state together with their anonymous callbacks that refer to this activity.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        quitQuestion?.dismissAllowingStateLoss()
        roadtripOptions?.dismissAllowingStateLoss()
        super.onSaveInstanceState(outState)
    }

    /**
     * Sets up the place search: a clear button, a Places autocomplete adapter and a selection
     * handler that sends the chosen coordinates to the observers.
     */
    private fun initSearch() {
        removePlaceButton?.setOnClickListener {
            removePlaceButton?.visibility = View.GONE
            placeAutoCompleteTextView?.setText("")
        }

        // Client for the Places Geo Data API, connected explicitly.
        val googleApiClient = GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .build()
        // The client must be connected before the adapter and getPlaceById can return results.
        googleApiClient.connect()

        val placeAutoCompleteAdapter = PlaceAutoCompleteAdapter(this, googleApiClient, null, null)
        placeAutoCompleteTextView?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // On focus, predictions are limited to the visible region of the first observer's
                // map; with no observer or map, null bounds are passed.
                placeAutoCompleteAdapter
                        .setBounds(getObservers().getOrNull(0)
                                ?.getGoogleMap()
                                ?.projection
                                ?.visibleRegion?.latLngBounds)
            }
        }
        placeAutoCompleteTextView?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null) return
                if (s.isNotEmpty())
                    removePlaceButton?.visibility = View.VISIBLE
                else
                    removePlaceButton?.visibility = View.GONE

            }
        })

        placeAutoCompleteTextView?.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            // Get the selected prediction.
            val item: AutocompletePrediction = placeAutoCompleteAdapter.getItem(position)
            val placeId: String = item.placeId

            // Issue a request to the Places Geo Data API to retrieve a Place object with additional details about the place.
            val placeResult: PendingResult<PlaceBuffer> = Places.GeoDataApi
                    .getPlaceById(googleApiClient, placeId)
            // The callback runs when the lookup finishes. The buffer is released on both the
            // failure and the success path, after the place has been read.
            placeResult.setResultCallback(
                    object : ResultCallback<PlaceBuffer> {
                        override fun onResult(places: PlaceBuffer) {
                            if (!places.status.isSuccess) {
                                places.release()
                                return
                            }
                            // Get the Place object from the buffer.
                            val place = places.get(0)
                            placeAutoCompleteTextView?.setText(place.address)
                            // Observers get the coordinates through change(LatLng); any map
                            // movement is up to them.
                            getObservers().forEach { it.change(place.latLng) }
                            places.release()
                        }
                    })
            placeAutoCompleteTextView?.dismissDropDown()
        }

        placeAutoCompleteTextView?.setAdapter(placeAutoCompleteAdapter)
    }

    /**
     * Only name and description go into this request; the locations are posted separately by
     * submit once the server returns the ride's id.
     */
    fun submitNewRide() {
        val postRideObservable: Observable<Ride> = backend.ride.post(Ride().apply {
            this.name = this@EditRideActivity.ride.name
            this.description = this@EditRideActivity.ride.description
        })
        submit(postRideObservable)
    }

    /**
     * Imported and cloned rides are created as new rides, so they follow the same path as
     * submitNewRide.
     */
    fun submitImportRide() {
        submitNewRide()
    }

    fun submitCloneRide() {
        submitNewRide()
    }

    /**
     * Uses the existing ride id; the locations are then posted again by submit to that same id.
     */
    fun submitEditRide() {
        val putRideObservable: Observable<Ride> = backend.ride
                .put(ride.id, Ride().apply {
                    this.name = this@EditRideActivity.ride.name
                    this.description = this@EditRideActivity.ride.description
                })
        submit(putRideObservable)
    }

    /**
     * Refuses to continue when any observer reports it is not ready. Otherwise it renumbers the
     * locations with sortLocations, runs the ride request, then posts the locations with
     * queryParameters to the returned ride id. The final map passes the ride back so the success
     * handler can use its id.
     */
    private fun submit(rideObservable: Observable<Ride>) {

        if(getObservers().any { it.isReadyToSubmit() == false }) {
            Toast.makeText(this, getString(R.string.check_all_fields_before_validating),
                    Toast.LENGTH_LONG)
                    .show()
            return
        }

        val progressDialog = ProgressDialogUtils
                .getSimpleIndeterminate(this,
                        R.string.loading,
                        R.string.roadbook_loading_in_progress,
                        true)
        progressDialog.show()

        sortLocations()
        rideObservable
                .prepareAsync()
                .flatMap {
                    backend.rideLocation
                            .post(it.id, ride.locations, queryParameters)
                            .prepareAsync()
                            .map { _ -> it }
                }
                .subscribeAsync({
                    progressDialog.cancel()
                    it.printStackTrace()
                    Toast.makeText(this, getString(R.string.an_error_occured),
                            Toast.LENGTH_LONG)
                            .show()
                }, {
                    // On success the ride screen opens with the ride id and any linked event, and
                    // this activity finishes.
                    progressDialog.cancel()
                    startActivity(Intent(this, RideActivity::class.java)
                            .apply {
                                putExtra("id", it.id)
                                linkedEvent?.let { putExtra(LINKED_EVENT, linkedEvent) }
                            })
                    finish()
                })

    }

    /**
     * Offers four entries. INVERT_RIDE only switches the action mode, so the inversion itself is
     * done by observers, while the toast tells the user it is in progress.
     */
    private fun showMenu() {
        BottomSheet.Builder(this, R.style.BottomSheet_StyleDialog).title(R.string.options)
                .sheet(R.id.change_road_type, IconUtils.getDarkButtonBottomMenuIcon(this,
                        GoogleMaterial.Icon.gmd_timeline),
                        getString(R.string.change_road_type))
                .sheet(R.id.import_roadbook, IconUtils.getDarkButtonBottomMenuIcon(this,
                        GoogleMaterial.Icon.gmd_insert_drive_file),
                        getString(R.string._import_ride))
                .sheet(R.id.change_roadbook_type_to_round_trip, IconUtils.getDarkButtonBottomMenuIcon(this,
                        FontAwesome.Icon.faw_road),
                        getString(R.string.change_to_roadbook_type_round_trip))
                .sheet(R.id.invert_ride, IconUtils.getDarkButtonBottomMenuIcon(this,
                        GoogleMaterial.Icon.gmd_loop),
                        getString(R.string.invert_ride))
                .listener { dialog, which ->
                    when (which) {
                        R.id.change_road_type -> showChangeRoadTypeDialog()
                        R.id.change_roadbook_type_to_round_trip -> setRoadbookType(RoadbookType.ROUND_TRIP)
                        R.id.import_roadbook -> requestImportRide()
                        R.id.invert_ride -> {
                            this@EditRideActivity.init(ActionMode.INVERT_RIDE)
                            Toast.makeText(this, R.string.invert_ride_in_progress, Toast.LENGTH_LONG)
                                    .show()
                        }
                    }
                }
                .show()
    }

    /**
     * Accepts any MIME type; the chosen file is checked only by the backend reader in loadRide.
     */
    private fun requestImportRide() {
        val getIntent = Intent(Intent.ACTION_GET_CONTENT)
        getIntent.type = "*/*"
        startActivityForResult(getIntent, IMPORT_RIDE_RESULT_CODE)
    }

    /**
     * Cancelled or failed results are ignored. A result without data makes the !! throw, which the
     * catch turns into the error toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(resultCode != RESULT_OK) {
            return
        }

        when(requestCode) {
            IMPORT_RIDE_RESULT_CODE -> try {
                loadRide(data?.data!!)
            } catch (ex : Exception) {
                ex.printStackTrace()
                Toast.makeText(this, R.string.an_error_occured, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Reads the whole file as UTF-8 text, wraps it in a RideFile and passes it to the overload
     * below. A null stream throws, and the callers catch that.
     */
    private fun loadRide(rideUri : Uri) {
        contentResolver.openInputStream(rideUri)!!
                .bufferedReader(Charsets.UTF_8)
                .readText()
                .let(::RideFile)
                .let(::loadRide)
    }

    /**
     * The backend turns the text into locations, which are appended to the current ride. The
     * activity then restarts itself in import mode with that ride, so the new instance loads it
     * through initImportRide.
     */
    private fun loadRide(rideFile: RideFile) {
        val progressDialog = ProgressDialogUtils
                .getSimpleIndeterminate(this,
                        R.string.loading,
                        R.string.roadbook_import_in_progress,
                        true)
        progressDialog.show()
        backend.rideReaderText
                .post(rideFile)
                .subscribeAsync({
                    progressDialog.cancel()
                    Toast.makeText(this, R.string.an_error_occured, Toast.LENGTH_LONG).show()
                }, {
                    progressDialog.cancel()
                    ride.locations
                            ?.addAll(it)
                    startActivity(Intent(this, EditRideActivity::class.java).apply {
                        putExtra(MODE, IMPORT_NEW_RIDE)
                        putExtra(RIDE, ride)
                    })
                    finish()
                })
    }

    /**
     * Asks only when the ride has 0 or 1 locations; a null list counts as 2, so no dialog is
     * shown. Choosing index 1 selects ROUND_TRIP and any other index selects NORMAL. OK just
     * closes the dialog and leaves the type unchanged.
     */
    fun requestToSelectRoadbookType() {
        if((ride.locations?.size?:2) >= 2) {
            return
        }

        val entries = arrayOf(getString(R.string.roadbook_type_normal),
                getString(R.string.roadbook_type_round_trip))
        AlertDialog.Builder(this)
                .setTitle(R.string.chose_roadbook_type)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, { dialogInterface, _ -> dialogInterface?.dismiss() })
                .setSingleChoiceItems(entries, 0, { dialogInterface, which ->
                    dialogInterface.dismiss()
                    setRoadbookType(if (which == 1) RoadbookType.ROUND_TRIP else RoadbookType.NORMAL)
                })
                .show()
    }

    /**
     * NORMAL resets the road type to CURVATURE and removes the seed. ROUND_TRIP sets the
     * round-trip road type with seed "-1" and opens the options dialog, whose dismissal reverts to
     * NORMAL.
     */
    fun setRoadbookType(roadbookType: RoadbookType) {
        when (roadbookType) {
            RoadbookType.NORMAL -> {
                queryParameters
                        .put(ROAD_TYPE, RideRoadType.CURVATURE.toString())
                queryParameters.remove(SEED)
            }
            RoadbookType.ROUND_TRIP -> {
                queryParameters
                        .put(ROAD_TYPE, RideRoadType.ROUND_TRIP.toString())
                queryParameters.put(SEED, "-1")
                showChangeRoadbookTypeDialog()
            }
        }
        currentRoadbookType = roadbookType
    }

    /**
     * DISTANCE is stored in meters and shown in kilometers: when unset, the dialog starts at
     * 100000 / 1000 = 100, and a submitted 50 is stored as "50000".
     */
    private fun showChangeRoadbookTypeDialog() {
        roadtripOptions = RoundTripOptionsDialogFragment
                .newInstance(getString(R.string.round_trip_options),
                        (queryParameters[DISTANCE] ?: (100000.toString())).toInt() / 1000,
                        object : FragmentDialogCallback<Int> {

                            override fun onSubmit(fragment: DialogFragment, rl: Int) {
                                fragment.dismiss()
                                // Needs at least one location; with none, nothing is stored and
                                // the action mode stays the same. The first location is kept
                                // before CLEAR_ALL is broadcast and is then appended to
                                // ride.locations again.
                                ride.locations
                                        ?.firstOrNull()
                                        ?.let {
                                            getObservers().forEach { it.action(MarkerAction.CLEAR_ALL) }
                                            ride.locations?.add(it)
                                            queryParameters.put(DISTANCE, (rl * 1000).toString())
                                            // Observers are told to recompute with the new road
                                            // type and bounds.
                                            this@EditRideActivity.init(ActionMode.CHANGE_ROAD_TYPE_AND_BOUNDS)
                                        }
                            }

                            override fun onDismiss(fragment: DialogFragment) {
                                fragment.dismiss()
                                setRoadbookType(RoadbookType.NORMAL)
                            }
                        })

        roadtripOptions?.show(supportFragmentManager, "dialog")
    }

    private fun showChangeRoadTypeDialog() {
        val entries = arrayOf(getString(R.string.winding),
                getString(R.string.shortest),
                getString(R.string.short_fastest),
                getString(R.string.fastest),
                getString(R.string.straight))
        // valueOf needs the stored string to match a RideRoadType constant name exactly, otherwise
        // it throws IllegalArgumentException. The index must follow the order of entries above.
        val checkedItem = RideRoadType.valueOf(queryParameters[ROAD_TYPE]!!).let {
            when (it) {
                RideRoadType.CURVATURE -> 0
                RideRoadType.SHORTEST -> 1
                RideRoadType.SHORT_FASTEST -> 2
                RideRoadType.FASTEST -> 3
                RideRoadType.STRAIGHT -> 4
                else -> 0 // curvature
            }
        }
        AlertDialog.Builder(this)
                .setTitle(R.string.change_road_type)
                .setCancelable(true)
                .setSingleChoiceItems(entries, checkedItem, { dialogInterface, which ->
                    dialogInterface.dismiss()
                    // Maps the chosen index back using the same order as entries; the new type is
                    // only stored here, and observers handle CHANGE_ROAD_TYPE.
                    val rideRoadType = when (which) {
                        0 -> RideRoadType.CURVATURE
                        1 -> RideRoadType.SHORTEST
                        2 -> RideRoadType.SHORT_FASTEST
                        3 -> RideRoadType.FASTEST
                        4 -> RideRoadType.STRAIGHT
                        else -> RideRoadType.CURVATURE
                    }
                    queryParameters.put(ROAD_TYPE, rideRoadType.toString())
                    init(ActionMode.CHANGE_ROAD_TYPE)
                })
                .show()
    }

    /**
     * True only when there are at least two locations and the first and last have exactly equal
     * latitude and longitude; a null list returns false.
     */
    fun isRoundTripRide(): Boolean {
        if((ride.locations?.size?:0) <= 1) {
            return false
        }

        val start: RideLocation? = ride.locations?.firstOrNull()
        val finish: RideLocation? = ride.locations?.lastOrNull()

        return start
                ?.let { start -> finish
                        ?.let {
                            it.latitude == start.latitude && it.longitude == start.longitude
                        } ?: false
                } ?: false
    }

}

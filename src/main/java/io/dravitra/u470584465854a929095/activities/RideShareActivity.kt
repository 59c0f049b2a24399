/*
 * Shows one shared ride on a Google map: the rider's track as a polyline with start and end flags,
 * the latest position, fuzz circles, clustered points of interest and markers for meet users.
 * Nearly all setup runs inside the getMapAsync callback, because every map call before then finds
 * map null and does nothing. initAndGetOwner builds a cached owner Observable, and
 * periodicallyLoadData zips that owner with location batches polled every 20 seconds. The
 * collections mLocations, mPointOfInterests and mMeetUserMarkers, together with selectedMarker,
 * currentMode and mapConfiguration, are shared by the click handlers and the redraw code. initMode
 * switches between modes and decides which buttons and POIs are visible; emitting on
 * stopIntervalTrigger ends the polling.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.ShareActionProvider
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.clustering.ClusterManager
import com.gordonwong.materialsheetfab.DimOverlayFrameLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionDialogFragment
import io.dravitra.u470584465854a929095.extensions.toMyMarkerOptions
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.getMarkerBitmap
import io.dravitra.u470584465854a929095.extensions.goToMapLocation
import io.dravitra.u470584465854a929095.extensions.getLatLng
import io.dravitra.u470584465854a929095.extensions.findByEndFlag
import io.dravitra.u470584465854a929095.extensions.findBySignalLostFlag
import io.dravitra.u470584465854a929095.extensions.toEmoji
import io.dravitra.u470584465854a929095.extensions.toLatLng
import io.dravitra.u470584465854a929095.extensions.toSimpleLocation
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.retryWithDelay
import io.dravitra.u470584465854a929095.models.MyMarkerOptions
import io.dravitra.u470584465854a929095.models.Track
import io.dravitra.u470584465854a929095.persistence.AccountPersistence
import io.dravitra.u470584465854a929095.rest.models.Conversation
import io.dravitra.u470584465854a929095.rest.models.RideShareData
import io.dravitra.u470584465854a929095.rest.models.RideShareFlag
import io.dravitra.u470584465854a929095.rest.models.RideShareMeet
import io.dravitra.u470584465854a929095.rest.models.RideSharePointOfInterest
import io.dravitra.u470584465854a929095.rest.models.RideShareRide
import io.dravitra.u470584465854a929095.rest.models.SimpleLocation
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.LocationUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import io.dravitra.u470584465854a929095.utils.ProgressDialogUtils
import io.dravitra.u470584465854a929095.views.MultipleCameraChangedListener
import io.dravitra.u470584465854a929095.views.MyFloatingActionButton
import io.dravitra.u470584465854a929095.views.MyMaterialSheetFab
import io.dravitra.u470584465854a929095.views.PointOfInterestClusterRenderer
import io.dravitra.u470584465854a929095.wizards.rideshare.RideSharePointOfInterestTutorialActivity

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.PublishSubject

class RideShareActivity : BaseActivity() {

    /**
     * Assigned from the share menu item in onCreateOptionsMenu.
     */
    internal var mShareActionProvider: ShareActionProvider? = null
    /**
     * Stays null until the getMapAsync callback runs. Every use goes through a safe call, so map
     * work attempted earlier is silently skipped.
     */
    internal var map: GoogleMap? = null
    /**
     * Built in initAndGetOwner. The first back press hides its sheet when the sheet is open.
     */
    internal var materialSheetFab: MyMaterialSheetFab<MyFloatingActionButton>? = null
    /**
     * The marker last clicked through the cluster manager's marker collection. It is cleared in
     * NAVIGATE, INITIAL and ADD_POI. The show-POI, show-profile, send-message and
     * show-profile-action handlers read it to decide which POI or user to act on.
     */
    private var selectedMarker: Marker? = null
    internal var stopRideShareDialog: QuestionDialogFragment? = null

    /**
     * Pairs a meet with the map marker drawn for it. The marker is null when map was null at
     * creation. Lookups match it against a clicked marker with ==.
     */
    internal data class MeetMarker(val meet: RideShareMeet, val marker: Marker?)

    /**
     * followUser decides whether each location redraw animates the camera. zoomLevel is updated by
     * camera listeners and reused by those animations. userLastLocation holds the last drawn ride
     * position.
     */
    internal data class MapConfiguration(var followUser: Boolean = true, var zoomLevel: Float = 15f, var userLastLocation: LatLng)

    /**
     * Each value selects a set of visible buttons and POI behaviour in initMode. onBackPressed
     * reads the current one.
     */
    private enum class Mode {
        NAVIGATE, ADD_POI, SELECT_POI, SHOW_POI, SELECT_PROFILE, INITIAL
    }

    /**
     * Every bound view here is nullable and is touched only through safe calls, so a layout
     * lacking one of these ids just skips that step.
     */
    internal val ownerBottomLinearLayout: LinearLayout? by bindOptionalView(R.id.owner_bottom_linear_layout)
    internal val userBottomLinearLayout: LinearLayout? by bindOptionalView(R.id.user_bottom_linear_layout)
    internal val stopTrackingCardView: CardView? by bindOptionalView(R.id.stop_tracking_card_view)
    internal val stopTrackingButton: Button? by bindOptionalView(R.id.stop_tracking_button)
    internal val showMeetUsersCardView: CardView? by bindOptionalView(R.id.show_meet_users_card_view)
    private val showMeetUsersButton: Button? by bindOptionalView(R.id.show_meet_users_button)
    internal val rapidShareButton: Button? by bindOptionalView(R.id.rapid_share_button)
    private val followUserButton: ImageButton? by bindOptionalView(R.id.follow_user_button)
    private val poiSight: ImageView? by bindOptionalView(R.id.poi_sight)
    private val cancelButton: Button? by bindOptionalView(R.id.cancel_button)
    private val nextButton: Button? by bindOptionalView(R.id.next_button)
    private val writeLinearLayout: LinearLayout? by bindOptionalView(R.id.write_linear_layout)
    private val readLinearLayout: LinearLayout? by bindOptionalView(R.id.read_linear_layout)
    internal val profilePhotoImageView: RoundedImageView? by bindOptionalView(R.id.profile_photo)
    internal val statusTextView: TextView? by bindOptionalView(R.id.status)
    internal val distanceTextView: TextView? by bindOptionalView(R.id.distance)
    internal val lastUpdateTextView: TextView? by bindOptionalView(R.id.last_update)
    internal val totalRideTimeTextView: TextView? by bindOptionalView(R.id.total_ride_time)
    internal val totalDistanceTextView: TextView? by bindOptionalView(R.id.total_distance)
    internal val batteryImageView: ImageView? by bindOptionalView(R.id.battery)
    internal val batteryLevelTextView: TextView? by bindOptionalView(R.id.battery_level)

    private val fab: MyFloatingActionButton? by bindOptionalView(R.id.fab)
    private val fabOverlay: DimOverlayFrameLayout? by bindOptionalView(R.id.fab_overlay)
    private val fabSheet: CardView? by bindOptionalView(R.id.fab_sheet)
    internal val fabPOI: MyFloatingActionButton? by bindOptionalView(R.id.fab_poi)
    private val fabShowPOI: MyFloatingActionButton? by bindOptionalView(R.id.fab_show_poi)
    private val fabShowProfile: MyFloatingActionButton? by bindOptionalView(R.id.fab_show_profile)
    private val fabQuickPhoto: MyFloatingActionButton? by bindOptionalView(R.id.fab_quick_photo)
    internal val sendMessageActionTextView: TextView? by bindOptionalView(R.id.send_message)
    internal val showProfileActionTextView: TextView? by bindOptionalView(R.id.show_profile)
    internal val shareActionTextView: TextView? by bindOptionalView(R.id.share)
    internal val shareByPrivateMessageActionTextView: TextView? by bindOptionalView(R.id.share_by_private_message)
    internal val shareOnMyWallActionTextView: TextView? by bindOptionalView(R.id.share_on_my_wall)
    internal val copyLinkActionTextView: TextView? by bindOptionalView(R.id.copy_link)
    private val createRoadbookActionTextView: TextView? by bindOptionalView(R.id.create_roadbook)
    internal val downloadKMLFileActionTextView: TextView? by bindOptionalView(R.id.download_kml_file)

    /**
     * Read lazily from AccountPersistence on first access, which is inside the map callback in
     * onCreate.
     */
    private val mAccount: User by lazy {
        AccountPersistence(this).find()
    }
    private val sharedPrefs: MySharedPrefs by lazy {
        MySharedPrefs(this)
    }
    /**
     * Captures whatever map holds at first access. In onCreate, that first access is in initPOI,
     * after map has been assigned.
     */
    internal val mClusterManager: ClusterManager<RideSharePointOfInterest> by lazy {
        ClusterManager<RideSharePointOfInterest>(this, map)
    }
    /**
     * The marker icons are built once on first use. Start and end flags differ only by colour, and
     * the position and signal-lost icons share the marker_red_item layout.
     */
    internal val startFlagIcon: BitmapDescriptor by lazy {
        IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_flag, R.color.md_green_400).getMarkerBitmap(this)
    }
    internal val endFlagIcon: BitmapDescriptor by lazy {
        IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_flag, R.color.colorPrimary).getMarkerBitmap(this)
    }
    internal val personPinIcon: BitmapDescriptor by lazy {
        IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_motorcycle, R.color.colorSeventh).getMarkerBitmap(this, R.layout.marker_red_item)
    }
    internal val signalLostIcon: BitmapDescriptor by lazy {
        IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_phonelink_erase, R.color.colorSeventh).getMarkerBitmap(this, R.layout.marker_red_item)
    }
    /**
     * A 32dp bitmap used for a meet marker when the meet owner has no photo URL.
     */
    private val personIconBitmap: Bitmap by lazy {
        IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_person, R.color.colorSeventh).sizeDp(32).toBitmap()
    }

    /**
     * Emitting true ends both interval streams in periodicallyLoadData through takeUntil. Emission
     * happens in onDestroy, on leaving via back, and when an end flag appears in the track.
     */
    internal val stopIntervalTrigger = PublishSubject.create<Boolean>()
    /**
     * Starts at zoom 13 and follows the user. The initial centre is the last known or living
     * location, falling back to fixed coordinates when that yields null.
     */
    internal val mapConfiguration: MapConfiguration by lazy {
        MapConfiguration(followUser = true, zoomLevel = 13f, userLastLocation = LocationUtils.getLastKnownLocationOrMyLivingLocation(this).toLatLng() ?: LatLng(48.856614, 2.3522219))
    }
    /**
     * Set by initMode. It gates whether POIs fetched for the visible region are pushed straight
     * into the cluster manager.
     */
    private val isDisplayPOI: AtomicBoolean = AtomicBoolean(false)
    /**
     * Every ride point received so far. Being a set, re-sent points collapse, and insertion order
     * decides first() and last().
     */
    internal val mLocations = mutableSetOf<RideShareData>()
    /**
     * Every POI fetched for any visible region, kept even while POIs are hidden so
     * addAllPOIMarkers can restore them all.
     */
    private val mPointOfInterests = mutableSetOf<RideSharePointOfInterest>()
    internal val mMeetUserMarkers = mutableSetOf<MeetMarker>()
    /**
     * Keeps strong references to Picasso targets, since Picasso only holds targets weakly and an
     * unreferenced target could be collected before its photo arrives.
     */
    private val meetPhotoTargets = mutableSetOf<Target>()
    private var currentMode: Mode = Mode.INITIAL

    /**
     * Everything that needs the map runs inside the async callback. The order matters: initPOI
     * must follow periodicallyLoadData, because it replaces the camera listener set there with the
     * fan-out listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_rideshare)

        (mActionBar)?.setDisplayHomeAsUpEnabled(true)

        // Uses the TITLE extra when present, otherwise the default ride share title.
        mActionBar?.setTitle(intent.extras.getString(TITLE) ?: getString(R.string.ride_share_title))

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync { googleMap ->

            map = googleMap

            loadIcons()

            // The declared non-null type makes the ID extra a precondition. A missing extra fails
            // at this assignment.
            val id: String = intent.extras.getString(ID, null)

            // The owner Observable is cached, so the subscription here and the per-tick
            // subscriptions in periodicallyLoadData share one lookup.
            val ownerObservable = initAndGetOwner(id, mAccount)
            periodicallyLoadData(ownerObservable, id)
            initPOI(id)
            initProfile()

            //by default show meet users on starting
            showMeetUsers()

            // Starts with only the main FAB visible, POIs cleared and the camera following the
            // rider.
            initMode(Mode.NAVIGATE)
        }
    }


    /**
     * Stops the interval streams before the activity is torn down.
     */
    override fun onDestroy() {
        stopIntervalTrigger.onNext(true)
        super.onDestroy()
    }

    /**
     * The profile FAB is shown only in SELECT_PROFILE. It opens the profile of the owner of the
     * meet whose marker is selected, and does nothing if the selected marker belongs to no meet.
     */
    private fun initProfile() {
        fabShowProfile?.setOnClickListener { v ->

            selectedMarker?.hideInfoWindow()

            mMeetUserMarkers.find { meetMarker: MeetMarker -> meetMarker.marker == selectedMarker }?.let { meetMarker:MeetMarker ->
                meetMarker.meet.owner?.onClick(this@RideShareActivity)
            }
        }
    }

    /**
     * Wires the POI buttons, routes camera and marker events through the cluster manager, and
     * starts a stream that fetches POIs for each new visible region.
     */
    private fun initPOI(trackingId: String) {
        val mClusterRenderer = PointOfInterestClusterRenderer(this, map, mClusterManager)
        mClusterManager.renderer = mClusterRenderer

        fabPOI?.setOnClickListener { v ->
            if (sharedPrefs.isRideSharePointOfInterestTutorialLaunched) {
                // The toast appears only once the tutorial has already been launched. On the first
                // ADD_POI, initMode opens the tutorial instead.
                Toast.makeText(this, getString(R.string.add_point_of_interest) + " " + 9996.toEmoji(), Toast.LENGTH_LONG).show()
            }

            initMode(Mode.ADD_POI)
        }

        fabShowPOI?.setOnClickListener {v ->
            selectedMarker?.hideInfoWindow()
            val intent = Intent(this@RideShareActivity, RideSharePointOfInterestActivity::class.java)
            // Maps the selected marker back to its cluster item so the POI id can be passed along
            // with the marker's title and snippet.
            intent.putExtra(RideSharePointOfInterestActivity.ID, mClusterRenderer.getClusterItem(selectedMarker).id)
            intent.putExtra(RideSharePointOfInterestActivity.TITLE, selectedMarker?.title)
            intent.putExtra(RideSharePointOfInterestActivity.NOTE, selectedMarker?.snippet)
            startActivity(intent)
        }

        cancelButton?.setOnClickListener { v ->
            initMode(Mode.NAVIGATE)
        }

        // In ADD_POI the sight sits at the map centre, so the camera target becomes the new POI's
        // location.
        nextButton?.setOnClickListener { v ->
            val location: SimpleLocation? = map?.cameraPosition?.target?.toSimpleLocation()
            val intent = Intent(this@RideShareActivity, NewRideSharePointOfInterestActivity::class.java)
            intent.putExtra(NewRideSharePointOfInterestActivity.SIMPLE_LOCATION, location)
            intent.putExtra(NewRideSharePointOfInterestActivity.TRACKING_ID, trackingId)
            startActivity(intent)
        }

        // The map holds a single camera change listener, so this fan-out lets the cluster manager,
        // the zoom tracker and the region stream below all receive each camera change.
        val listener = MultipleCameraChangedListener()

        listener.addOnCameraChangeListener(mClusterManager)
        listener.addOnCameraChangeListener(GoogleMap.OnCameraChangeListener { mapConfiguration.zoomLevel = it.zoom })
        // This replaces the zoom-only listener set earlier in periodicallyLoadData.
        map?.setOnCameraChangeListener(listener)

        // All marker clicks go to the cluster manager, which dispatches them to the cluster click
        // or marker collection handlers below.
        map?.setOnMarkerClickListener(mClusterManager)

        // Zooms to fit every item of the tapped cluster with 100 px padding. Returning true
        // consumes the click.
        mClusterManager.setOnClusterClickListener { cluster ->
            val builder = LatLngBounds.builder()
            cluster.items.forEach { poi ->
                builder.include(poi.position)
            }
            val bounds = builder.build()

            map?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))

            true
        }

        // Records the clicked marker as selected. A meet marker enters SELECT_PROFILE and opens
        // its info window at once. Any other marker enters SELECT_POI, and its info window opens
        // after the camera reaches it. Returning true stops the default marker behaviour.
        mClusterManager.markerCollection?.setOnMarkerClickListener { marker ->
            selectedMarker = marker

            val meetMarker: MeetMarker? = mMeetUserMarkers.find { meetMarker: MeetMarker -> meetMarker.marker == marker }

            if(meetMarker != null){
                initMode(Mode.SELECT_PROFILE)
                marker.showInfoWindow()
            } else {
                initMode(Mode.SELECT_POI)

                map.goToMapLocation(marker.position) {
                    marker.showInfoWindow()
                }
            }
            true
        }

        // The listener is registered when the subscription below is made, which happens right
        // away. Errors from a single list request turn into an empty result, so one failed request
        // does not end the stream.
        Observable
                .create<LatLngBounds> { subscriber ->
                    // emits the visible region each time the camera moves
                    listener.addOnCameraChangeListener(GoogleMap.OnCameraChangeListener {
                        map?.projection?.visibleRegion?.latLngBounds?.let { bounds -> subscriber.onNext(bounds) }
                    })
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty<LatLngBounds>()) //avoid rx.exceptions.OnErrorNotImplementedException
                .debounce(10, TimeUnit.MILLISECONDS)
                .flatMap { bounds ->
                    backend.pointOfInterest.list(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude).prepareAsync()
                            .onErrorResumeNext { Observable.empty() }
                }
                .subscribe { pois ->
                    pois.forEach { poi: RideSharePointOfInterest ->
                        val isNewPoi = !mPointOfInterests.contains(poi)
                        // The contains check runs before add, so only POIs not seen before are
                        // clustered. For example, 3 returned POIs with 1 already known and display
                        // on give 2 addItem and cluster calls. With display off, POIs are stored
                        // only.
                        mPointOfInterests.add(poi)
                        if (isDisplayPOI.get() && isNewPoi) {
                            mClusterManager.addItem(poi)
                            mClusterManager.cluster()
                        }
                    }
                }

    }

    /**
     * Decodes the track id, wires the FAB sheet and the ride-level buttons, and resolves the ride
     * owner. The same cached owner Observable is returned for the polling in periodicallyLoadData.
     */
    private fun initAndGetOwner(trackIdStr: String, myUser: User): Observable<User> {
        // Can be null. Ride-level actions then pass null ids, and owner handling, sharing and meet
        // users are skipped.
        val track: Track? = Track.decode(trackIdStr)

        materialSheetFab = MyMaterialSheetFab(fab, fabSheet, fabOverlay,
                resources.getColor(R.color.colorSeventh),
                resources.getColor(R.color.colorPrimary))


        showMeetUsersButton?.setOnClickListener { v ->
            val intent = Intent(this@RideShareActivity, RideShareMeetListActivity::class.java)
            intent.putExtra(RideShareMeetListActivity.RIDE, RideShareRide(rideId = track?.rideId, userId = track?.userId, deviceId = track?.deviceId))
            startActivity(intent)
        }

        createRoadbookActionTextView?.setOnClickListener { v ->
            materialSheetFab?.hideSheet()
            RideShareRide(track?.rideId, userId = track?.userId, deviceId = track?.deviceId).exportToRoadbook(this@RideShareActivity, backend)
        }

        // When the cached account is the ride's user, it is reused without a request. Otherwise
        // the owner is fetched by the track's user id.
        val rideOwnerObs = backend.accountGetFromCache
            .flatMap { myAccountFromCache ->
                if (myAccountFromCache.id == track?.userId) {
                    Observable.just(myAccountFromCache)
                } else {
                    backend.user.get(track?.userId).prepareAsync()
                }
            }
            .cache()

        // Error callback first, success second. The owner-dependent buttons are wired only once
        // the owner is known.
        rideOwnerObs.subscribeAsync({ throwable ->
            throwable.printStackTrace()
            Toast.makeText(this@RideShareActivity, R.string.an_error_occured, Toast.LENGTH_LONG).show()
        }, { owner: User ->
            track?.let { RideOwnerHandler(this, it, myUser, trackIdStr)(owner) }
            // Owners see the owner bottom bar and other users see the user bar. Exactly one of the
            // two is visible.
            val isOwner = owner.id == myUser.id
            if(isOwner){
                ownerBottomLinearLayout?.visibility = View.VISIBLE
                userBottomLinearLayout?.visibility = View.GONE
            } else {
                userBottomLinearLayout?.visibility = View.VISIBLE
                ownerBottomLinearLayout?.visibility = View.GONE
            }

            // A selected meet marker messages that meet's owner, or the ride owner when the meet
            // has none. When nothing is selected or the selection is a POI, the inner find yields
            // null and the elvis falls back to the ride owner.
            sendMessageActionTextView?.setOnClickListener { v ->
                materialSheetFab?.hideSheet()
                selectedMarker?.let { marker:Marker ->
                    mMeetUserMarkers.find { meetMarker: MeetMarker -> meetMarker.marker == marker }?.let { meetMarker:MeetMarker ->
                        goToPrivateConversation(meetMarker.meet.owner ?: owner)
                    }
                } ?: goToPrivateConversation(owner)
            }

            // Uses the same selection rule as messaging: the owner of the selected meet marker,
            // otherwise the ride owner.
            showProfileActionTextView?.setOnClickListener { v ->
                materialSheetFab?.hideSheet()
                selectedMarker?.let { marker:Marker ->
                    mMeetUserMarkers.find { meetMarker: MeetMarker -> meetMarker.marker == marker }?.let { meetMarker:MeetMarker ->
                        meetMarker.meet.owner?.onClick(this@RideShareActivity)
                    }
                } ?: owner.onClick(this@RideShareActivity)
            }

            // Nothing starts when the track could not be decoded, because getShareIntent then
            // returns null.
            shareActionTextView?.setOnClickListener { v ->
                materialSheetFab?.hideSheet()
                getShareIntent(myUser, track)?.let { shareIntent -> startActivity(shareIntent) }
            }
        })

        return rideOwnerObs
    }

    /**
     * Centres the camera on the starting location and shows a progress dialog. It then polls every
     * 20 seconds: a full history first, then only points newer than the last known one. Each batch
     * is paired with the owner and redrawn as a polyline, flags, a position marker and fuzz
     * circles.
     */
    private fun periodicallyLoadData(rideOwnerObs: Observable<User>, trackIdStr: String) {
        map?.setOnCameraChangeListener {
            mapConfiguration.zoomLevel = it.zoom
        }
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(mapConfiguration.userLastLocation, mapConfiguration.zoomLevel))
        map?.isMyLocationEnabled = true

        // A null value here also marks the first load. It stays null until a non-empty track has
        // been drawn.
        var polylineOptions: PolylineOptions? = null
        var polylines: Polyline? = null
        // The start, end and position markers from the last redraw, removed before each redraw.
        val mapsMarkers = mutableListOf<Marker>()

        // Anchors are fractions of the icon. Flags use 0.1, 0.95 so the flag's foot sits on the
        // point, while the position icon is centred at 0.5, 0.5.
        val markerOptionsFactory = { data: RideShareData, icon: BitmapDescriptor, anchorU: Float, anchorV: Float, title: String? ->
            MarkerOptions().anchor(anchorU, anchorV).position(data.getLatLng()).icon(icon).title(title).toMyMarkerOptions()
        }

        val retrieveMyLocationProgressDialog = ProgressDialogUtils.getSimpleIndeterminate(this, R.string.loading, R.string.ride_share_loading_in_progress, true)
        retrieveMyLocationProgressDialog.show()

        // Shared by the stream below. It dismisses the progress dialog so a failure does not leave
        // it spinning.
        val errorHandler: ((throwable: Throwable) -> Unit) = { throwable ->
            throwable.printStackTrace()
            retrieveMyLocationProgressDialog.cancel()
            Toast.makeText(this@RideShareActivity, R.string.an_error_occured, Toast.LENGTH_LONG).show()
        }

        // The first tick fires immediately, then every 20 seconds.
        val timerObs: Observable<Long> = Observable.interval(0, 20, TimeUnit.SECONDS)

        // Each tick resubscribes to the cached owner, which replays the same owner, so this yields
        // one owner per tick until stopped.
        val calculationsObs = timerObs
            .takeUntil(stopIntervalTrigger)
            .flatMap { it ->
                rideOwnerObs
            }

        // The initial full history is cached and added to mLocations. Each later tick asks only
        // for points after the last stored timestamp.
        val refreshLocationsObs = backend.rideShareData.get(trackIdStr)
            .cache()
            .map { locationBatch ->
                mLocations.addAll(locationBatch)
            }
            .flatMap { locationBatch ->
                timerObs
            }
            .takeUntil(stopIntervalTrigger)
            .flatMap {
                // mutableSetOf keeps insertion order, so last() is the most recently added
                // location. Batches are added in arrival order; with none yet, the null timestamp
                // asks for all of them.
                backend.rideShareData.get(trackIdStr, mLocations.lastOrNull()?.timestamp).prepareAsync()
            }
            .debounce(1, TimeUnit.SECONDS) //to avoid too many refresh per second
            .zipWith(calculationsObs, { locs, user -> Pair(locs, user) })

        // Status, battery, times and distance; the track and markers are drawn below.
        val loadHandler = PeriodicLoadHandler(this, retrieveMyLocationProgressDialog, Ref.ObjectRef(), Ref.ObjectRef(), mutableListOf()) { _, _, _, _, _ -> null }
        // zipWith pairs the nth batch with the nth owner emission. loadHandler receives each pair
        // before the drawing below. After an error the stream is retried through retryWithDelay
        // with a delay of 5.
        refreshLocationsObs.retryWithDelay(delay = 5L).subscribeAsync(errorHandler, { (locationBatch, owner) ->
            loadHandler(Pair(locationBatch, owner))
            // If early batches are empty, this stays true, so the first non-empty batch draws
            // circles for the whole history.
            val isFirstLoad = polylineOptions == null
            // The set drops points already stored, so a re-sent point is not duplicated in the
            // polyline.
            mLocations.addAll(locationBatch)
            val locs = mLocations.toList()

            (if (isFirstLoad) locs else locationBatch).forEach { data ->
                addFuzzCircle(data)
            }

            // With no points yet, nothing is drawn and only the dialog is dismissed.
            if (locs.isNotEmpty()) {
                //polylines
                polylineOptions = PolylineOptions().width(15f).geodesic(true).color(resources.getColor(R.color.colorPrimary))
                locs.forEach { data ->
                    polylineOptions?.add(data.getLatLng())
                }

                polylines?.remove()
                polylines = map?.addPolyline(polylineOptions)

                // remove previous markers
                mapsMarkers.forEach { marker -> marker.remove() }
                // Clearing keeps the list to the markers of the current redraw only.
                mapsMarkers.clear()

                // Start marker
                addMarker(markerOptionsFactory(locs.first(), startFlagIcon, 0.1f, 0.95f, null))?.let { mapsMarkers.add(it) }

                // A finished ride gets an end flag and no position marker. Emitting the stop
                // trigger ends both interval streams, so no further polls or camera moves follow.
                val endLocation = locs.findByEndFlag()
                if (endLocation != null) {
                    // end marker
                    addMarker(markerOptionsFactory(endLocation, endFlagIcon, 0.1f, 0.95f, null))?.let { mapsMarkers.add(it) }

                    //do some clean
                    stopIntervalTrigger.onNext(true)
                } else {
                    val lastLocation = locs.last()
                    // If any point in the history carries the signal-lost flag, the latest
                    // position uses the signal-lost icon.
                    val positionIcon = if (locs.findBySignalLostFlag() != null) signalLostIcon else personPinIcon
                    addMarker(markerOptionsFactory(lastLocation, positionIcon, 0.5f, 0.5f, null))?.let { mapsMarkers.add(it) }

                    mapConfiguration.userLastLocation = lastLocation.getLatLng()
                    // followUser is true in NAVIGATE and INITIAL, false in ADD_POI, SELECT_POI and
                    // SELECT_PROFILE, and left as is by SHOW_POI.
                    if (mapConfiguration.followUser) {
                        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(mapConfiguration.userLastLocation, mapConfiguration.zoomLevel))
                    }
                }
            }

            // Runs after every batch. The dialog is first dismissed by the first successful
            // redraw.
            retrieveMyLocationProgressDialog.cancel()
        })
    }

    /**
     * Points flagged as a start or end fuzz get a circle 200 metres wider than the flag's radius.
     * START_FUZZ_2000 gives a 2200 m circle, and unflagged points get none.
     */
    internal fun addFuzzCircle(data: RideShareData) {
        val radius: Int = when {
            data.flag == RideShareFlag.START_FUZZ_500 || data.flag == RideShareFlag.END_FUZZ_500 -> 500
            data.flag == RideShareFlag.START_FUZZ_2000 || data.flag == RideShareFlag.END_FUZZ_2000 -> 2000
            data.flag == RideShareFlag.START_FUZZ_5000 || data.flag == RideShareFlag.END_FUZZ_5000 -> 5000
            else -> 0
        }

        // A zero radius means the flag is not a fuzz flag.
        if(radius == 0) return

        val circleOptions = CircleOptions().center(data.getLatLng())

        map?.addCircle(circleOptions.radius(radius + 200.toDouble()).strokeColor(resources.getColor(R.color.colorPrimaryComplementaryTwoWithoutOpacity)).fillColor(resources.getColor(R.color.colorPrimaryComplementaryTwo)))
    }

    /**
     * Re-adds every stored POI and reclusters, so a mode that shows POIs displays everything
     * fetched so far.
     */
    private fun addAllPOIMarkers() {
        mClusterManager.addItems(mPointOfInterests)
        mClusterManager.cluster()
    }

    /**
     * Reclustering after clearing removes the rendered POI markers. mPointOfInterests keeps its
     * contents.
     */
    private fun removeAllPOIMarkers() {
        mClusterManager.clearItems()
        mClusterManager.cluster()
    }

    /**
     * Returns null when the options are null or the map is not ready. Callers add to mapsMarkers
     * only on non-null.
     */
    internal fun addMarker(markerOptions: MyMarkerOptions?): Marker? {
        return markerOptions?.let { map?.addMarker(it.markerOptions) }
    }

    /**
     * The possible results of getVectorOrientation.
     */
    enum class VectorOrientation {
        UNKNOWN, MOVE_CLOSER, MOVE_AWAY, END, SIGNAL_LOST
    }

    /**
     * An end flag outranks a signal-lost flag. Otherwise the last two points are compared by
     * distance to the given position. For example, 1200 then 800 gives MOVE_CLOSER, while equal
     * distances give MOVE_AWAY.
     */
    internal fun getVectorOrientation(locs: List<RideShareData>, currentLatitude: Double?, currentLongitude: Double?): VectorOrientation {

        // Fewer than two points or a missing coordinate leaves no direction to compute.
        if (locs.size < 2 || currentLatitude == null || currentLongitude == null) {
            return VectorOrientation.UNKNOWN
        }

        if (locs.findByEndFlag() != null) {
            return VectorOrientation.END
        }

        if (locs.findBySignalLostFlag() != null) {
            return VectorOrientation.SIGNAL_LOST
        }

        val function = fun RideShareData.(): Float {
            return distanceFrom(currentLatitude, currentLongitude)
        }
        return if (function(locs.last()) < function(locs[locs.lastIndex - 1])) {
            VectorOrientation.MOVE_CLOSER
        } else VectorOrientation.MOVE_AWAY
    }

    /**
     * Posts a conversation named after both users, with the other user as the participant list. On
     * success it opens ConversationActivity with the returned id under the "id" extra.
     */
    internal fun goToPrivateConversation(user: User) {
        val progressDialog = ProgressDialogUtils.getSimpleIndeterminate(this, R.string.conversation, R.string.conversation_creation_in_progress, true)
        progressDialog.show()

        backend.conversation.post(Conversation(NewConversationActivity.getNamesOld(listOf(user, mAccount)), listOf(user))).subscribeAsync({ it ->
            it.printStackTrace()
            progressDialog.cancel()
            Toast.makeText(this@RideShareActivity, getString(R.string.an_error_occured), Toast.LENGTH_LONG).show()
        }, {
            progressDialog.cancel()
            val intent = Intent(this@RideShareActivity, ConversationActivity::class.java)
            intent.putExtra("id", it.id)
            startActivity(intent)
        })
    }

    /**
     * Assigns icons to the buttons and actions. Show-meet-users and next carry their icon in the
     * end position and the rest at the start. The follow button's icon is set without a dp size.
     */
    private fun loadIcons() {
        stopTrackingButton?.setCompoundDrawables(IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_remove_circle, R.color.colorSeventh).sizeDp(24), null, null, null)
        rapidShareButton?.setCompoundDrawables(IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_share, R.color.colorSeventh).sizeDp(24), null, null, null)
        showMeetUsersButton?.setCompoundDrawables(null, null, IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_person_pin_circle, R.color.colorSeventh).sizeDp(24), null)
        followUserButton?.setImageDrawable(IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_motorcycle, R.color.colorSeventh))
        shareOnMyWallActionTextView?.setCompoundDrawables(IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_view_compact, R.color.colorFifth).sizeDp(24), null, null, null)
        shareByPrivateMessageActionTextView?.setCompoundDrawables(IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_people, R.color.colorFifth).sizeDp(24), null, null, null)
        shareActionTextView?.setCompoundDrawables(IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_share, R.color.colorFifth).sizeDp(24), null, null, null)
        copyLinkActionTextView?.setCompoundDrawables(IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_link, R.color.colorFifth).sizeDp(24), null, null, null)
        createRoadbookActionTextView?.setCompoundDrawables(IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_timeline, R.color.colorFifth).sizeDp(24), null, null, null)
        downloadKMLFileActionTextView?.setCompoundDrawables(IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_file_download, R.color.colorFifth).sizeDp(24), null, null, null)
        sendMessageActionTextView?.setCompoundDrawables(IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_mail, R.color.colorFifth).sizeDp(24), null, null, null)
        showProfileActionTextView?.setCompoundDrawables(IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_account_circle, R.color.colorFifth).sizeDp(24), null, null, null)
        totalRideTimeTextView?.setCompoundDrawables(IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_timelapse).sizeDp(24), null, null, null)
        totalDistanceTextView?.setCompoundDrawables(IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_straighten).sizeDp(24), null, null, null)

        poiSight?.setImageDrawable(IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_location_searching, R.color.colorPrimary).sizeDp(24))
        cancelButton?.setCompoundDrawables(IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_clear, R.color.colorSeventh).sizeDp(24), null, null, null)
        nextButton?.setCompoundDrawables(null, null, IconUtils.getIcon(this@RideShareActivity, GoogleMaterial.Icon.gmd_navigate_next, R.color.colorSeventh).sizeDp(24), null)
    }


    /**
     * The share menu item must declare a ShareActionProvider, since the unchecked cast fails
     * otherwise.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate menu resource file.
        menuInflater.inflate(R.menu.rideshare, menu)

        // Locate MenuItem with ShareActionProvider
        val item = menu.findItem(R.id.share)

        // Fetch and store ShareActionProvider
        mShareActionProvider = MenuItemCompat.getActionProvider(item) as ShareActionProvider

        return true
    }

    /**
     * Builds a plain-text ACTION_SEND intent carrying the track's share text. Returns null when
     * there is no decoded track.
     */
    fun getShareIntent(user: User, track: Track?): Intent? {
        track ?: return null
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, track.getShareText(this, user, sharedApp))
        return shareIntent
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            // Toggles POI display. Unchecking returns to NAVIGATE, which also clears the selection
            // and resumes following.
            R.id.show_point_of_interests -> {
                item.isChecked = !item.isChecked
                if (item.isChecked) {
                    initMode(Mode.SHOW_POI)
                } else {
                    initMode(Mode.NAVIGATE)
                }
                return true
            }

            R.id.show_meet_users -> {
                item.isChecked = !item.isChecked
                // The server setting's active flag decides visibility. The toggled checkbox state is
                // used only when no setting arrives.
                backend.rideShareMeetSetting.get().subscribeAsync {
                    // The menu check flips immediately, before the setting request returns.
                    showMeetUsers(it?.active ?: item.isChecked)
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // Dismisses the stop dialog before state is saved, so it is not restored with the saved
        // fragments.
        stopRideShareDialog?.dismissAllowingStateLoss()
        super.onSaveInstanceState(outState)
    }

    /**
     * Back unwinds one level at a time: it closes an open sheet, then returns from any other mode
     * to NAVIGATE, and only from NAVIGATE or INITIAL stops polling and leaves.
     */
    override fun onBackPressed() {
        if (materialSheetFab?.isSheetVisible == true) {
            materialSheetFab?.hideSheet()
        } else if (currentMode == Mode.NAVIGATE || currentMode == Mode.INITIAL) {
            stopIntervalTrigger.onNext(true)
            super.onBackPressed()
        } else {
            initMode(Mode.NAVIGATE)
        }
    }


    /**
     * Each branch sets the FAB visibility, the sight, camera following and POI display for one
     * mode. The mode is recorded only after the UI has been updated.
     */
    private fun initMode(mode: Mode) {

        when (mode) {
            // Only the main FAB remains. POIs leave the map and stop being added, but stay in
            // mPointOfInterests.
            Mode.NAVIGATE, Mode.INITIAL -> {
                fabShowPOI?.hide()
                fabShowProfile?.hide()
                fab?.show()
                fabPOI?.hide()

                poiSight?.visibility = View.GONE
                selectedMarker = null
                mapConfiguration.followUser = true
                isDisplayPOI.set(false)
                removeAllPOIMarkers()

                writeLinearLayout?.visibility = View.GONE
                readLinearLayout?.visibility = View.VISIBLE
            }

            // All FABs hide and the centre sight plus the cancel and next bar appear, so the map
            // centre marks the new POI.
            Mode.ADD_POI -> {


                fab?.hide()
                fabPOI?.hide()
                fabShowPOI?.hide()
                fabShowProfile?.hide()

                poiSight?.visibility = View.VISIBLE
                selectedMarker = null
                mapConfiguration.followUser = false
                isDisplayPOI.set(true)
                addAllPOIMarkers()

                readLinearLayout?.visibility = View.GONE
                writeLinearLayout?.visibility = View.VISIBLE


                // The tutorial opens only on the first ADD_POI. Setting the preference makes later
                // entries show the toast in the POI FAB handler instead.
                if (!sharedPrefs.isRideSharePointOfInterestTutorialLaunched) {
                    sharedPrefs.isRideSharePointOfInterestTutorialLaunched = true

                    startActivity(Intent(this, RideSharePointOfInterestTutorialActivity::class.java))
                }


            }

            // selectedMarker is kept, because the show-POI FAB shown here reads it.
            Mode.SELECT_POI -> {

                fab?.hide()
                fabPOI?.hide()
                fabShowProfile?.hide()
                fabShowPOI?.show()

                poiSight?.visibility = View.GONE
                mapConfiguration.followUser = false
                isDisplayPOI.set(true)
                addAllPOIMarkers()

                writeLinearLayout?.visibility = View.GONE
                readLinearLayout?.visibility = View.VISIBLE
            }

            // Following and the selection are left unchanged. The main FAB and the add-POI FAB
            // stay available.
            Mode.SHOW_POI -> {

                fabShowPOI?.hide()
                fabPOI?.show()
                fabShowProfile?.hide()
                fab?.show()


                poiSight?.visibility = View.GONE
                isDisplayPOI.set(true)
                addAllPOIMarkers()

                writeLinearLayout?.visibility = View.GONE
                readLinearLayout?.visibility = View.VISIBLE
            }

            // Only the profile FAB shows. POI display is left as it was.
            Mode.SELECT_PROFILE ->{
                fab?.hide()
                fabPOI?.hide()
                fabShowPOI?.hide()
                fabShowProfile?.show()


                poiSight?.visibility = View.GONE
                mapConfiguration.followUser = false

                writeLinearLayout?.visibility = View.GONE
                readLinearLayout?.visibility = View.VISIBLE
            }
        }


        currentMode = mode
    }

    /**
     * Dispatches on the menu setting: true draws the meet markers, false removes them from the
     * map.
     */
    internal fun showMeetUsers(show: Boolean){
        if(show) showMeetUsers() else hideMeetUsers()
    }

    /**
     * Decodes the track from the intent again and does nothing without one. Each call adds a new
     * marker per meet with a location, created when its icon is ready.
     */
    internal fun showMeetUsers() {
        val id = intent.extras.getString(ID, null)
        val track: Track? = Track.decode(id)

        track ?: return

        backend.rideShareRideMeet.list(track.rideId).subscribeAsync {
            it.forEach { meet ->
                getMeetMarketOptions(meet) { markerOptions ->
                    mMeetUserMarkers.add(MeetMarker(meet, map?.addMarker(markerOptions)))
                }
            }
        }
    }

    /**
     * onReady runs later after a photo loads, or at once with the fallback icon. It never runs
     * when the meet has no location or its photo fails to load.
     */
    internal fun getMeetMarketOptions(meet: RideShareMeet, onReady: (markerOptions:MarkerOptions) -> Unit){
        if (meet.location == null) return
        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val markerView = inflater.inflate(R.layout.marker_grey_item, null)
        val markerImage = markerView.findViewById(R.id.image) as ImageView

        // The inflated view is measured, laid out and drawn into an ARGB_8888 bitmap so the whole
        // view becomes the marker icon.
        val buildMarkerOptions: (Bitmap) -> Unit = {
            markerImage.setImageBitmap(it)
            // render the inflated marker view into a bitmap for the map icon
            markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            markerView.layout(0, 0, markerView.measuredWidth, markerView.measuredHeight)
            val markerBitmap = Bitmap.createBitmap(markerView.measuredWidth, markerView.measuredHeight, Bitmap.Config.ARGB_8888)
            markerView.draw(Canvas(markerBitmap))
            val location = meet.location
            val markerOpts = MarkerOptions().position(LatLng(location?.latitude ?: 0.0, location?.longitude ?: 0.0)).icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
            onReady(markerOpts)
        }

        // With a photo URL the let returns non-null, so the fallback is skipped. Only a missing
        // owner, photo or URL uses the person icon.
        meet.owner?.displayedPhoto?.mediumURL?.let {
            Picasso.with(this).load(it).into(object : Target {
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                override fun onBitmapFailed(errorDrawable: Drawable?) {}

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    if(bitmap != null) buildMarkerOptions(bitmap)
                }
            }.also { meetPhotoTargets.add(it) })
        } ?: buildMarkerOptions(personIconBitmap)
    }

    /**
     * Removes the meet markers from the map. The entries stay in mMeetUserMarkers.
     */
    private fun hideMeetUsers() {
        mMeetUserMarkers.forEach { meetMarker: MeetMarker ->
            meetMarker.marker?.remove()
        }
    }

    /**
     * Intent extra keys read in onCreate and showMeetUsers.
     */
    companion object {
        val ID = "id"
        val TITLE = "title"
    }
}

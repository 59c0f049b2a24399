/*
 * Shows a dialog for editing a ride filter: a distance range, an estimated-time range, and
 * departure and arrival points picked on a map. newInstance packs the title, a serializable
 * callback and an optional filter into the arguments. onCreateView unpacks them into the callback
 * and rideFilter fields, which onViewCreated needs, so the order of those two calls matters.
 * onViewCreated seeds both range bars and titles from the filter, and wires listeners that write
 * each user change straight back into that same filter object. The filter button hands the mutated
 * filter to the callback's onSubmit, and the cancel button calls onDismiss.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.appyvet.rangebar.IRangeBarFormatter
import com.appyvet.rangebar.RangeBar

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.getCompleteAddressObservable
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.models.BaseLocation
import io.dravitra.u470584465854a929095.rest.models.Location
import io.dravitra.u470584465854a929095.rest.models.SimpleLocation
import io.dravitra.u470584465854a929095.utils.LocationUtils
import io.dravitra.u470584465854a929095.utils.TimeConverter

import java.io.Serializable

class RideFilterDialogFragment : DialogFragment(), Serializable {

    internal val departureLocationEditText by bindOptionalView<EditText>(R.id.departure_location)
    internal val arrivalLocationEditText by bindOptionalView<EditText>(R.id.arrival_location)
    private val totalDistanceRangeBar by bindOptionalView<RangeBar>(R.id.total_distance)
    private val totalDistanceTitleTextView by bindOptionalView<TextView>(R.id.total_distance_title)
    private val estimatedRideTimeRangeBar by bindOptionalView<RangeBar>(R.id.estimated_ride_time)
    private val estimatedRideTimeTitleTextView by bindOptionalView<TextView>(R.id.estimated_ride_time_title)
    private val filterButton by bindOptionalView<ImageButton>(R.id.filter)
    private val cancelButton by bindOptionalView<ImageButton>(R.id.cancel)

    private var callback: FragmentDialogCallback<RideFilter>? = null
    internal var rideFilter: RideFilter? = null
    /**
     * Evaluated lazily, on the first map opening for an endpoint the filter does not have yet.
     * Without a context it falls back to a fixed coordinate pair.
     */
    internal val defaultLocation: BaseLocation by lazy {
        context?.let { LocationUtils.getLastKnownLocationOrMyLivingLocation(it) } ?: SimpleLocation(46.649436, 2.570801)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?): View? {
        // Window features must be requested before content is set, so this has to run here rather
        // than after the view exists.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(R.layout.dialog_fragment_ride_filter, container, false)
        // The arguments are force-unwrapped, so the fragment must be built through newInstance; a
        // bare constructor would throw here.
        view.findViewById<TextView>(R.id.title).text = arguments!!.getString(TITLE)
        callback = arguments!!.getSerializable(CALLBACK) as FragmentDialogCallback<RideFilter>
        // A missing key yields null, so the dialog then edits a fresh RideFilter. From here on
        // rideFilter is never null, which the later force-unwrap relies on.
        rideFilter = arguments!!.getSerializable(RIDE_FILTER)?.let {
            it as RideFilter
        } ?: RideFilter()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pin values are 15-minute step indices as strings, so pin "6" becomes 6 * 900 = 5400
        // seconds before it is formatted.
        val getEstimatedTime: (String) -> String = {
            TimeConverter.getHoursMinutes(it.toInt() * 900)//step of 15 minutes
        }
        // Unset bounds fall back to the full 0–1000 km span.
        totalDistanceRangeBar?.setRangePinsByValue(rideFilter?.minDistanceInKilometers?.toFloat() ?: 0f,
                rideFilter?.maxDistanceInKilometers?.toFloat() ?: 1000f)
        // The title is only rewritten when a bound is set; otherwise the layout's own text stays.
        if (rideFilter?.minDistanceInKilometers != null || rideFilter?.maxDistanceInKilometers != null) {
            totalDistanceTitleTextView?.text = "${getString(R.string.distance)}: ${rideFilter?.minDistanceInKilometers ?: 0} " +
                    "${getString(R.string.at)} ${rideFilter?.maxDistanceInKilometers ?: 1000} km"
        }
        // Seconds are turned into step indices to place the pins, e.g. 3600 s gives pin 4. A
        // missing maximum uses 86400 s, which gives pin 96.
        estimatedRideTimeRangeBar?.setRangePinsByValue(rideFilter?.minEstimatedTimeInSeconds?.let {
            return@let it.toFloat() / 900//step of 15 minutes
        } ?: 0f, (rideFilter?.maxEstimatedTimeInSeconds?.toFloat() ?: 86400f) / 900)//step of 15 minutes
        if (rideFilter?.minEstimatedTimeInSeconds != null || rideFilter?.maxEstimatedTimeInSeconds != null) {
            // Stored seconds go through integer division and back through getEstimatedTime, so
            // 5400 prints as step 6. Any value that is not a multiple of 900 is shown rounded
            // down.
            estimatedRideTimeTitleTextView?.text = "${getString(R.string.estimated_time)}: ${getEstimatedTime(rideFilter?.minEstimatedTimeInSeconds?.let {
                (it / 900).toString()
            } ?: "0")} ${getString(R.string.at)} ${getEstimatedTime(rideFilter?.maxEstimatedTimeInSeconds?.let {
                (it / 900).toString()
            } ?: "96")}"
        }
        // Both formatters return empty strings, so the pins show no labels; the values appear only
        // in the title views.
        totalDistanceRangeBar?.formatter = object : IRangeBarFormatter {
            override fun format(value: String?): String {
                return ""
            }

        }
        estimatedRideTimeRangeBar?.formatter = object : IRangeBarFormatter {
            override fun format(value: String?): String {
                return ""
            }

        }
        // Each move writes both bounds. After any change, both min and max are therefore non-null,
        // even if only one pin moved.
        totalDistanceRangeBar?.setOnRangeBarChangeListener(object : RangeBar.OnRangeBarChangeListener {
            override fun onRangeChangeListener(rangeBar: RangeBar?, leftPinIndex: Int,
                        rightPinIndex: Int, leftPinValue: String, rightPinValue: String) {
                totalDistanceTitleTextView?.text = "${getString(R.string.distance)}: ${leftPinValue.toLong()} ${getString(R.string.at)} ${rightPinValue.toLong()} km"
                rideFilter?.minDistanceInKilometers = leftPinValue.toInt()
                rideFilter?.maxDistanceInKilometers = rightPinValue.toInt()
            }
        })
        estimatedRideTimeRangeBar?.setOnRangeBarChangeListener(object : RangeBar.OnRangeBarChangeListener {
            override fun onRangeChangeListener(rangeBar: RangeBar?, leftPinIndex: Int,
                        rightPinIndex: Int, leftPinValue: String, rightPinValue: String) {
                estimatedRideTimeTitleTextView?.text = "${getString(R.string.estimated_time)}: ${getEstimatedTime(leftPinValue)} ${getString(R.string.at)} ${getEstimatedTime(rightPinValue)}"
                // Converts step indices back to seconds, e.g. pins 2 and 8 store 1800 and 7200.
                rideFilter?.minEstimatedTimeInSeconds = leftPinValue.toInt() * 900//step of 15 minutes
                rideFilter?.maxEstimatedTimeInSeconds = rightPinValue.toInt() * 900//step of 15 minutes
            }
        })
        // Existing endpoints are shown as addresses looked up asynchronously. The edit texts stay
        // as laid out until each lookup delivers.
        context?.let {
            rideFilter?.startLocation?.let {
                it.getCompleteAddressObservable(context!!)?.subscribeAsync {
                    departureLocationEditText?.setText(it)
                }
            }
            rideFilter?.endLocation?.let {
                it.getCompleteAddressObservable(context!!)?.subscribeAsync {
                    arrivalLocationEditText?.setText(it)
                }
            }
        }
        departureLocationEditText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val title: String = getString(R.string.departure_location)
                val listener: MapCallback = object : MapCallback {
                    override fun onLocation(location: Location) {
                        // The location is stored synchronously below, while the address text
                        // arrives later. A submit made before the lookup finishes still carries
                        // the new location.
                        departureLocationEditText?.setText(R.string.loading)
                        context?.let {
                            location.getCompleteAddressObservable(it)?.subscribeAsync {
                                departureLocationEditText?.setText(it)
                            }
                        }
                        rideFilter?.startLocation = location
                    }
                }
                // The map opens on the current endpoint if one exists, otherwise on
                // defaultLocation.
                val mapDialogFragment = MapDialogFragment.newInstance(title, listener,
                        rideFilter?.startLocation ?: defaultLocation)
                // Assumes the host activity is a FragmentActivity; the cast throws otherwise.
                mapDialogFragment.show((activity as FragmentActivity).supportFragmentManager, "dialog")
            }
        })
        arrivalLocationEditText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val title: String = getString(R.string.departure_location)
                val listener: MapCallback = object : MapCallback {
                    override fun onLocation(location: Location) {
                        // Same flow as the departure picker, except the result is written to
                        // endLocation and shown in the arrival field.
                        arrivalLocationEditText?.setText(R.string.loading)
                        context?.let {
                            location.getCompleteAddressObservable(it)?.subscribeAsync {
                                arrivalLocationEditText?.setText(it)
                            }
                        }
                        rideFilter?.endLocation = location
                    }
                }
                val mapDialogFragment = MapDialogFragment.newInstance(title, listener,
                        rideFilter?.endLocation ?: defaultLocation)
                mapDialogFragment.show((activity as FragmentActivity).supportFragmentManager, "dialog")
            }
        })
        cancelButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // This fragment does not dismiss itself; closing it is left to the callback, which
                // receives this instance.
                callback?.onDismiss(this@RideFilterDialogFragment)
            }
        })
        filterButton?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // The filter passed on is the same object the listeners mutated, not a copy made
                // here.
                callback?.onSubmit(this@RideFilterDialogFragment, rideFilter!!)
            }

        })
    }

    companion object {

        private val TITLE = "title"
        private val CALLBACK = "callback"
        private val RIDE_FILTER = "rideFilter"

        /**
         * The callback must be Serializable to fit in the arguments bundle. A null rideFilter is
         * simply left out of the bundle, which makes onCreateView create a default one.
         */
        fun newInstance(title: String, callback: FragmentDialogCallback<RideFilter>, rideFilter: RideFilter? = null): RideFilterDialogFragment {
            val rideFilterDialogFragment = RideFilterDialogFragment()
            val bundle = Bundle()
            bundle.putString(TITLE, title)
            bundle.putSerializable(CALLBACK, callback)
            rideFilter?.let {
                bundle.putSerializable(RIDE_FILTER, it)
            }
            rideFilterDialogFragment.arguments = bundle
            return rideFilterDialogFragment
        }
    }
}

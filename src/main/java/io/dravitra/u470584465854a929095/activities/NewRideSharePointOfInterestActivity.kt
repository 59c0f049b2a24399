/*
 * Provides a form for creating a point of interest at a location passed in the launching intent,
 * optionally tied to a ride through a tracking id. onCreate reads both extras, shows the
 * location's resolved address as the action bar subtitle and wires the views. The spinner listener
 * and the submit handler both write into the shared rideSharePointOfInterest: the spinner sets its
 * flag, and submit adds title, note and location. Submit then posts it to one of two backend
 * endpoints. On success it opens RideSharePointOfInterestActivity with the server's copy and
 * finishes.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Toast

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.getCompleteAddressObservable
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.models.BaseLocation
import io.dravitra.u470584465854a929095.rest.models.RideShareFlag
import io.dravitra.u470584465854a929095.rest.models.RideSharePointOfInterest
import io.dravitra.u470584465854a929095.rest.models.SimpleLocation
import io.dravitra.u470584465854a929095.utils.ProgressDialogUtils

import rx.Observable

class NewRideSharePointOfInterestActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra keys: TRACKING_ID holds an optional string, and SIMPLE_LOCATION holds a
         * serializable SimpleLocation.
         */
        val TRACKING_ID = "trackingId"
        val SIMPLE_LOCATION = "simpleLocation"
    }

    /**
     * Views are bound as optional, so every access below goes through a null-safe call.
     */
    private val titleEditText: EditText? by bindOptionalView(R.id.title)
    private val descriptionEditText: EditText? by bindOptionalView(R.id.description)
    private val poiTypeSpinner: Spinner? by bindOptionalView(R.id.poi_type)
    private val cancelButton: ImageButton? by bindOptionalView(R.id.cancel)
    private val submitButton: ImageButton? by bindOptionalView(R.id.submit)

    /**
     * One instance lives for the life of the activity, so the flag chosen in the spinner is still
     * there when submit fills in the remaining fields.
     */
    internal val rideSharePointOfInterest = RideSharePointOfInterest()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_new_rideshare_point_of_interest)

        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = getString(R.string.create_point_of_interest)
        // The null default makes a missing tracking id come back as null, which later selects the
        // standalone point of interest endpoint.
        val trackingId = this.intent.extras.getString(TRACKING_ID, null)
        val simpleLocation = this.intent.extras.getSerializable(SIMPLE_LOCATION) as SimpleLocation?

        if (simpleLocation == null) {
            Toast.makeText(this, R.string.an_error_occured, Toast.LENGTH_LONG).show()
            finish()
        }
        (simpleLocation as? BaseLocation?).getCompleteAddressObservable(this)?.subscribeAsync {
            mActionBar?.subtitle = it
        }
        cancelButton?.setOnClickListener { onBackPressed() }
        poiTypeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Spinner positions must match the order of its entries. For example, position 3
                // gives BEND, and any position beyond 10 falls back to POINT_OF_VIEW.
                rideSharePointOfInterest.flag = when (position) {
                    0 -> RideShareFlag.POINT_OF_VIEW
                    1 -> RideShareFlag.USER_HOST
                    2 -> RideShareFlag.BREAK
                    3 -> RideShareFlag.BEND
                    4 -> RideShareFlag.PLACE_TO_VISIT
                    5 -> RideShareFlag.GAS_STATION
                    6 -> RideShareFlag.GARAGE
                    7 -> RideShareFlag.WATCH_OUT
                    8 -> RideShareFlag.HOTEL
                    9 -> RideShareFlag.SHOP
                    10 -> RideShareFlag.RESTAURANT
                    else -> RideShareFlag.POINT_OF_VIEW
                }
                // USER_HOST prefills the description with a template text. Any other flag clears
                // the field, so changing the type discards whatever description was typed.
                when (rideSharePointOfInterest.flag) {
                    RideShareFlag.USER_HOST -> {
                        descriptionEditText?.setText(R.string.text_user_host_poi)
                        descriptionEditText?.hint = getString(R.string.describe_user_host_poi)
                    }
                    else -> {
                        descriptionEditText?.text = null
                        descriptionEditText?.hint = getString(R.string.describe_poi)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
        submitButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both fields are checked before returning, so every empty field shows its error
                // in the same tap instead of one per tap.
                var err = false
                if (titleEditText?.text.toString().isEmpty()) {
                    titleEditText?.error = getString(R.string.this_field_can_not_be_empty)
                    err = true
                }
                if (descriptionEditText?.text.toString().isEmpty()) {
                    descriptionEditText?.error = getString(R.string.this_field_can_not_be_empty)
                    err = true
                }
                if (err) {
                    return
                }
                // The dialog stays up while the request runs, and both result callbacks close it.
                val pd = ProgressDialogUtils.getSimpleIndeterminate(
                        this@NewRideSharePointOfInterestActivity,
                        R.string.loading,
                        R.string.add_point_of_interest_in_progress,
                        false
                )
                pd.show()

                // Field values are copied only after validation passes, so a failed attempt leaves
                // the model untouched apart from its flag.
                rideSharePointOfInterest.title = titleEditText?.text.toString()
                rideSharePointOfInterest.note = descriptionEditText?.text.toString()
                rideSharePointOfInterest.location = simpleLocation
                // With a tracking id the point is posted to that ride's data, otherwise as a standalone point
                var poiObservable: Observable<RideSharePointOfInterest>? = null
                if (trackingId != null) {
                    poiObservable = backend.rideShareDataPointOfInterest.post(trackingId, rideSharePointOfInterest)
                }
                if (poiObservable == null) {
                    poiObservable = backend.pointOfInterest.post(rideSharePointOfInterest)
                }
                // The first lambda handles errors and the second handles the result. On error the
                // dialog closes and the form stays open with its input kept, so the user can
                // submit again.
                poiObservable.subscribeAsync(
                        { err ->
                            err.printStackTrace()
                            pd.cancel()
                        },
                        { res ->

                            pd.cancel()
                            val intent = Intent(
                                    this@NewRideSharePointOfInterestActivity,
                                    RideSharePointOfInterestActivity::class.java
                            )
                            // The detail screen gets the id, title and note returned by the server
                            // rather than the typed values. finish() then removes this form from
                            // the back stack.
                            intent.putExtra(RideSharePointOfInterestActivity.ID, res.id)
                            intent.putExtra(RideSharePointOfInterestActivity.TITLE, res.title)
                            intent.putExtra(RideSharePointOfInterestActivity.NOTE, res.note)
                            startActivity(intent)
                            finish()
                        }
                )
            }
        })

    }


    /**
     * The action bar's up arrow behaves like the back key, matching the cancel button. Other items
     * go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}

/*
 * Edits an existing ride-share point of interest whose id arrives in the intent extras. The item
 * is fetched once through a cached observable that feeds two subscriptions: one turns its location
 * into an address for the action bar subtitle, the other fills the title, description and type
 * spinner and then wires the submit button. Two matching when blocks translate between spinner
 * positions and flags in both directions, so the spinner's entries must keep that order. On
 * submit, a non-empty title and description are copied with the flag into a separate object and
 * sent with put. On success the detail activity opens with the returned values and this one
 * finishes.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Toast
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.getCompleteAddressObservable
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.models.RideShareFlag
import io.dravitra.u470584465854a929095.rest.models.RideSharePointOfInterest
import io.dravitra.u470584465854a929095.utils.ProgressDialogUtils

class EditRideSharePointOfInterestActivity : BaseActivity() {

    companion object {
        /**
         * Extra key under which the caller passes the point of interest id as a String.
         */
        val ID = "id"
    }

    private val titleEditText: EditText? by bindOptionalView(R.id.title)
    private val descriptionEditText: EditText? by bindOptionalView(R.id.description)
    private val poiTypeSpinner: Spinner? by bindOptionalView(R.id.poi_type)

    private val cancelButton: ImageButton? by bindOptionalView(R.id.cancel)
    private val submitButton: ImageButton? by bindOptionalView(R.id.submit)


    /**
     * Payload for put. Only title, note and flag are assigned here, so every other field keeps
     * whatever the no-argument constructor gives it.
     */
    private val rideSharePointOfInterest: RideSharePointOfInterest = RideSharePointOfInterest()

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_edit_rideshare_point_of_interest)

        mActionBar?.setDisplayHomeAsUpEnabled(true)

        mActionBar?.title = getString(R.string.edit_point_of_interest)

        // A missing extras bundle or missing key both yield null, which shows an error toast and
        // calls finish.
        val id = intent.extras?.getString(ID, null)
        if (id == null) {
            Toast.makeText(this, R.string.an_error_occured, Toast.LENGTH_LONG).show()
            finish()
        }

        cancelButton?.setOnClickListener {
            onBackPressed()
        }

        // cache() replays the single backend result to both subscribers below, so the point of
        // interest is requested only once.
        val poiObervable = prepareAsync(backend.pointOfInterest
                .get(id))
                .map { it }
                .cache()


        // Items without a location are skipped, so the subtitle is set only when an address can be
        // resolved.
        subscribeAsync(poiObervable.filter { it.location != null }.flatMap {
            it.location!!.getCompleteAddressObservable(this)
        }, {
            mActionBar?.subtitle = it
        })

        subscribeAsync(poiObervable, { poi ->
            titleEditText?.setText(poi.title)
            descriptionEditText?.setText(poi.note)

            // spinner positions follow the order of the point of interest types
            poiTypeSpinner?.setSelection(when (poi.flag) {
                // For example, a GARAGE flag selects position 6, and position 6 maps back to
                // GARAGE in the listener below. Any flag not listed falls back to position 0,
                // which is POINT_OF_VIEW.
                RideShareFlag.BEND -> 3
                RideShareFlag.BREAK -> 2
                RideShareFlag.GARAGE -> 6
                RideShareFlag.GAS_STATION -> 5
                RideShareFlag.HOTEL -> 8
                RideShareFlag.PLACE_TO_VISIT -> 4
                RideShareFlag.POINT_OF_VIEW -> 0
                RideShareFlag.RESTAURANT -> 10
                RideShareFlag.SHOP -> 9
                RideShareFlag.USER_HOST -> 1
                RideShareFlag.WATCH_OUT -> 7
                else -> 0
            })


            // The chosen type is written onto the fetched poi itself, and submit later reads
            // poi.flag from it.
            poiTypeSpinner?.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: android.widget.AdapterView<*>, view: android.view.View?, position: kotlin.Int, id: kotlin.Long) {
                    // Position 0 and any position outside 1 to 10 become POINT_OF_VIEW.
                    poi.flag = when (position) {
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
                }

                override fun onNothingSelected(parent: android.widget.AdapterView<*>) {

                }
            }


            submitButton?.setOnClickListener {

                // Both fields are checked before deciding, so each empty field shows its own error
                // at the same time.
                var error = false
                if (titleEditText?.text.toString().isEmpty()) {
                    titleEditText?.error = getString(R.string.this_field_can_not_be_empty)
                    error = true
                }
                if (descriptionEditText?.text.toString().isEmpty()) {
                    descriptionEditText?.error = getString(R.string.this_field_can_not_be_empty)
                    error = true
                }
                if (!error) {

                    // Non-cancelable progress dialog, closed in both the error and success
                    // callbacks.
                    val alertDialog = ProgressDialogUtils.getSimpleIndeterminate(this, R.string.loading, R.string.edit_point_of_interest_in_progress, false)
                    alertDialog.show()


                    rideSharePointOfInterest.title = titleEditText?.text.toString()
                    rideSharePointOfInterest.note = descriptionEditText?.text.toString()
                    rideSharePointOfInterest.flag = poi.flag

                    // On failure the stack trace is printed and the dialog closed, leaving the
                    // form filled in so the user can submit again.
                    subscribeAsync(
                            backend.pointOfInterest
                                    .put(id!!, rideSharePointOfInterest)
                            , { t: Throwable ->
                        t.printStackTrace()
                        alertDialog.cancel()
                    }
                            , {
                        alertDialog.cancel()
                        // The detail screen is built from the object the server returns, not from
                        // the local fields.
                        val intent = Intent(this, RideSharePointOfInterestActivity::class.java)
                        intent.putExtra(RideSharePointOfInterestActivity.ID, it.id)
                        intent.putExtra(RideSharePointOfInterestActivity.TITLE, it.title)
                        intent.putExtra(RideSharePointOfInterestActivity.NOTE, it.note)
                        startActivity(intent)
                        // Finishing removes the editor, so going back from the detail screen does
                        // not return to it.
                        finish()
                    })
                }
            }
        })


    }
}

/*
 * Shows a list of events in a RecyclerView and lets the user act on a tapped event. The list fills
 * from a PublishSubject of event lists. Item taps are enabled only after the ride observable and
 * the cached account have both emitted, and the two are zipped into one pair. Tapping an event
 * owned by that account opens a bottom sheet to view or unlink it. Tapping any other event opens
 * the event screen directly. Unlinking sends a backend delete and removes the event from mEvents,
 * the list the adapter reads.
 */
package io.dravitra.u470584465854a929095.fragments.event

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.cocosw.bottomsheet.BottomSheet
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.EventActivity
import io.dravitra.u470584465854a929095.adapters.EventAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.views.RecyclerItemClickListener
import io.dravitra.u470584465854a929095.views.SimpleDividerItemDecoration

import java.io.Serializable

import rx.Observable
import rx.functions.FuncN
import rx.subjects.PublishSubject

class ListEventFragment() : Fragment() {

    /**
     * The adapter holds this same list by reference, so every change here must be followed by
     * notifyDataSetChanged to show on screen.
     */
    internal val mEvents = ArrayList<Event>()

    private var obsRide: Observable<Ride>? = null

    /**
     * Only this constructor sets the ride source and the event stream. With the no-arg constructor
     * both stay null and the list never fills.
     */
    constructor(obsRide: Observable<Ride>, eventsPublishSubject: PublishSubject<List<Event>>) : this() {
        this.obsRide = obsRide
        this.eventsPublishSubject = eventsPublishSubject
    }

    internal val recyclerView: RecyclerView? by bindOptionalView(R.id.recycler_view)

    private var eventsPublishSubject: PublishSubject<List<Event>>? = null

    /**
     * Built on first use, and context!! throws if the fragment is not attached at that moment.
     */
    private val backend: Backend by lazy {
        Backend(context!!, AppPersistence(context!!).find())
    }

    private val adapter: RecyclerView.Adapter<*> by lazy {
        EventAdapter(context!!, mEvents)
    }

    private val layoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_recycler_view_list, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView?.setHasFixedSize(true)

        // use a linear layout manager
        recyclerView?.layoutManager = layoutManager

        // specify an adapter
        recyclerView?.addItemDecoration(SimpleDividerItemDecoration(context, R.drawable.line_divider_2))
        recyclerView?.adapter = adapter
        // wait for both the ride and the cached account before enabling item clicks
        Observable.zip(arrayOf((obsRide ?: Observable.empty<Ride>()).prepareAsync(), backend.accountGetFromCache), FuncN<Pair<Ride, User>> { objects ->
            Pair(objects[0] as Ride, objects[1] as User)
        }).subscribeAsync({
            // When obsRide is null, Observable.empty makes the zip complete without emitting, so
            // no touch listener is ever added. Each emitted pair adds one listener that captures
            // that pair.
            recyclerView?.addOnItemTouchListener(
                    RecyclerItemClickListener(context!!, object : RecyclerItemClickListener.OnItemClickListener {
                        override fun onItemClick(view: View, position: Int) {
                            // The position indexes mEvents directly, so the list must match what
                            // the adapter currently shows.
                            showOptions(mEvents[position], it.first, it.second)
                        }
                    })
            )
        })

        // Each emission is appended rather than replacing the list, so events emitted twice appear
        // twice.
        eventsPublishSubject?.subscribeAsync({ rides -> populateEvents(rides) })
    }

    internal fun showOptions(event: Event, ride: Ride, mAcc: User) {
        // Only events whose owner id equals the account id get the menu, and a null owner gives a
        // null id for the comparison.
        val areEqual = (event.owner?.id == mAcc.id)
        if (!areEqual) {
            goToEventActivity(event)
            return
        }

        // i is the id of the chosen sheet entry, matched against the R.id.show and R.id.delete ids
        // passed to sheet below.
        val listener = DialogInterface.OnClickListener { di, i ->
            when (i) {
                R.id.delete -> {
                    unlink(event, ride)
                }
                R.id.show -> {
                    goToEventActivity(event)
                }
            }
        }

        BottomSheet.Builder(context, R.style.BottomSheet_StyleDialog)
                .title(R.string.what_action_would_you_do)
                .sheet(R.id.show,
                        IconUtils.getDarkButtonBottomMenuIcon(context, GoogleMaterial.Icon.gmd_event),
                        getString(R.string.show_event))
                .sheet(R.id.delete,
                        IconUtils.getDarkButtonBottomMenuIcon(context, GoogleMaterial.Icon.gmd_remove_circle).colorRes(
                                R.color.colorPrimary),
                        getString(R.string.do_not_link_to_this_event))
                .listener(listener).show()
    }

    private fun goToEventActivity(event: Event) {
        val intent = Intent(context, EventActivity::class.java)
        // The event id travels as a Serializable extra under the key "id".
        intent.putExtra("id", event.id as Serializable?)
        startActivity(intent)
    }

    private fun unlink(event: Event, ride: Ride) {
        backend.eventRide.delete(event.id, ride.id).subscribeAsync({
            Toast.makeText(context, R.string.event_unlinked_to_roadbook, Toast.LENGTH_LONG).show()

        })

        // The row is removed right away, without waiting for the delete call, so it disappears
        // before the server replies.
        mEvents.remove(event)
        adapter.notifyDataSetChanged()
    }

    private fun populateEvents(events: List<Event>) {
        mEvents.addAll(events)
        // The isAdded check keeps the adapter, whose lazy creation needs context, from being
        // touched while the fragment is detached. The list still grows during that time.
        if (isAdded) {
            adapter.notifyDataSetChanged()
        }
    }

}

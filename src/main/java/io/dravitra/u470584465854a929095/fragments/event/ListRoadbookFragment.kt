/*
 * Shows the rides linked to an event as a divided list, filled from a PublishSubject passed to the
 * constructor. onViewCreated wires the RecyclerView and then zips the event with the cached
 * account. Only when that account owns the event does a tap on a row open a bottom sheet. From the
 * sheet the owner can open the ride in RideActivity or unlink it. Unlinking calls the backend and
 * removes the ride from mRides, the list the adapter reads.
 */
package io.dravitra.u470584465854a929095.fragments.event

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
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.EventActivity
import io.dravitra.u470584465854a929095.activities.RideActivity
import io.dravitra.u470584465854a929095.adapters.RideAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.views.RecyclerItemClickListener
import io.dravitra.u470584465854a929095.views.SimpleDividerItemDecoration

import rx.Observable
import rx.functions.FuncN
import rx.subjects.PublishSubject

class ListRoadbookFragment : Fragment {
    /**
     * Resolved lazily on first use, so this fragment must be hosted by an EventActivity or the
     * cast throws.
     */
    private val eventActivity: EventActivity by lazy { activity as EventActivity }

    val recyclerView: RecyclerView? by bindOptionalView(R.id.recycler_view)
    /**
     * The adapter is built over mRides itself, so changing that list and calling
     * notifyDataSetChanged is how rows are added or removed.
     */
    private val adapter: RecyclerView.Adapter<*> by lazy {  RideAdapter(context, mRides) }
    private val layoutManager: LinearLayoutManager by lazy {  LinearLayoutManager(context) }
    /**
     * Both stay null when the no-argument constructor is used. The event source then falls back to
     * Observable.empty and the rides subject is never subscribed, so the list stays empty.
     */
    private var obsEvent: Observable<Event>? = null
    private var ridesPublishSubject: PublishSubject<List<Ride>>? = null
    val mRides = ArrayList<Ride>()

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must
     * exist.
     */
    constructor(){
    }

    constructor(obsEvent:Observable<Event>, ridesPublishSubject: PublishSubject<List<Ride>>): this() {
        this.obsEvent = obsEvent
        this.ridesPublishSubject = ridesPublishSubject
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recycler_view_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.addItemDecoration(SimpleDividerItemDecoration(context, R.drawable.line_divider_2))
        recyclerView?.adapter=adapter
        // Roadbook options are only offered to the owner of the event
        Observable.zip(arrayOf((obsEvent ?: Observable.empty<Event>()).prepareAsync(), eventActivity.backend.accountGetFromCache),
                FuncN { Pair(it[0] as Event, it[1] as User) }).filter { it.first.owner?.id == it.second.id }.subscribeAsync {
            // zip emits only once both sources have produced a value, so an empty event source
            // never adds the click listener. A null owner fails the id check as well.
            event ->
            recyclerView?.addOnItemTouchListener(
                    RecyclerItemClickListener(context!!, object : RecyclerItemClickListener.OnItemClickListener {
                        override fun onItemClick(view: View, position: Int) {
                            // The position maps straight into mRides because the adapter renders
                            // that same list in the same order.
                            showOptions(event.first, mRides[position])
                        }
                    })
            )
        }
        // Each emission is appended rather than replacing the list: emitting 3 rides and then 2
        // shows 5 rows.
        ridesPublishSubject?.subscribeAsync {
            populateRides(it)
        }
    }

    internal fun showOptions(event: Event, ride: Ride) {

        BottomSheet.Builder(context, R.style.BottomSheet_StyleDialog).title(R.string.what_action_would_you_do)
                .sheet(R.id.show, IconUtils.getDarkButtonBottomMenuIcon(context, FontAwesome.Icon.faw_road), getString(R.string.show_roadbook))
                .sheet(R.id.delete, IconUtils.getDarkButtonBottomMenuIcon(context, GoogleMaterial.Icon.gmd_remove_circle).colorRes(R.color.colorPrimary), getString(R.string.do_not_link_to_this_roadbook))
                .listener { dialog, which ->
                    when (which) {
                        R.id.delete -> {
                            unlink(event, ride)
                        }
                        R.id.show -> {
                            val intent = Intent(context, RideActivity::class.java)
                            // The ride is passed to RideActivity under the extra key "id".
                            intent.putExtra("id", ride.id)
                            startActivity(intent)
                        }
                    }
                }.show()
    }

    private fun unlink(event: Event, ride: Ride) {
        // The toast appears only when the delete call emits.
        eventActivity.backend.eventRide.delete(event.id, ride.id).subscribeAsync {
            Toast.makeText(context, R.string.roadbook_unlinked_to_event, Toast.LENGTH_LONG).show()
        }
        // The local removal runs straight away, without waiting for the backend response.
        mRides.remove(ride)
        adapter.notifyDataSetChanged()
    }


    private fun populateRides(rides: List<Ride>) {
        this.mRides.addAll(rides)
        // When the fragment is not attached, the rides are still stored, and the adapter picks
        // them up the next time it binds.
        if(this.isAdded) {
            adapter.notifyDataSetChanged()
        }
    }
}

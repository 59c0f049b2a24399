/*
 * Shows a trip's steps in a list that loads page by page from the hosting TripActivity's backend.
 * Loading starts at page 0 once the view exists. After that, the endless scroll listener asks for
 * later pages, and each result is appended to mTripSteps, the same list the adapter reads from.
 * Swipe-to-refresh reloads page 0 and, only when that returns steps, clears the list and resets
 * the listener's page count before appending. A floating button opens a sheet, and its add-step
 * entry only closes the sheet.
 */
package io.dravitra.u470584465854a929095.fragments.trip

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.gordonwong.materialsheetfab.DimOverlayFrameLayout
import com.gordonwong.materialsheetfab.MaterialSheetFab
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.TripActivity
import io.dravitra.u470584465854a929095.adapters.TripStepAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessRecyclerOnScrollListener
import io.dravitra.u470584465854a929095.rest.models.TripStep
import io.dravitra.u470584465854a929095.utils.FloatingActionButtonUtils
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.views.MyFloatingActionButton
import io.dravitra.u470584465854a929095.views.SimpleDividerItemDecoration

class TripStepFragment : Fragment() {

  /**
   * The cast runs on first use, so the fragment must be attached to a TripActivity before any
   * member that uses this is touched.
   */
  private val tripActivity by lazy { activity as TripActivity }

  /**
   * The adapter holds the same mTripSteps list that populateTripSteps and refresh change, so those
   * changes appear once notifyDataSetChanged is called.
   */
  private val adapter: TripStepAdapter by lazy { TripStepAdapter(tripActivity, mTripSteps) }
  private val layoutManager: LinearLayoutManager by lazy { LinearLayoutManager(activity) }

  /**
   * Each bound view may be null when the layout lacks its id, which is why every use goes through
   * a safe call.
   */
  private val swipeRefreshLayout: SwipeRefreshLayout? by bindOptionalView(R.id.swipe_refresh_layout)
  private val recyclerView: RecyclerView? by bindOptionalView(R.id.recycler_view)

  private val fab: MyFloatingActionButton? by bindOptionalView(R.id.fab)
  private val fabOverlay: DimOverlayFrameLayout? by bindOptionalView(R.id.fab_overlay)
  private val fabSheet: CardView? by bindOptionalView(R.id.fab_sheet)
  private val addStepActionTextView: TextView? by bindOptionalView(R.id.add_step)

  private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
  private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
  private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)

  private val mTripSteps = ArrayList<TripStep>()

  /**
   * Built lazily around the same layoutManager the RecyclerView uses. refresh resets the page
   * count on this same instance.
   */
  private val scrollListener by lazy {
    object : EndlessRecyclerOnScrollListener(layoutManager) {
      override fun onLoadMore(currentPage: Int) {
        getTripSteps(currentPage)
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_trip_step, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The activity's indeterminate progress indicator stays on until the first page arrives in
    // populateTripSteps.
    activity?.setProgressBarIndeterminateVisibility(true)

    loadIcons()

    recyclerView?.setHasFixedSize(true)
    recyclerView?.layoutManager = layoutManager
    recyclerView?.adapter = adapter
    recyclerView?.addItemDecoration(StickyRecyclerHeadersDecoration(adapter))
    recyclerView?.addItemDecoration(SimpleDividerItemDecoration(context, R.drawable.line_divider_2))
    recyclerView?.addOnScrollListener(FloatingActionButtonUtils.getFABScrollListener(fab))

    val materialSheetFab = MaterialSheetFab(
        fab,
        fabSheet,
        fabOverlay,
        resources.getColor(R.color.colorSeventh),
        resources.getColor(R.color.colorPrimary))

    addStepActionTextView?.setOnClickListener { materialSheetFab.hideSheet() }

    // Added after the adapter is set, so scrolling near the end calls getTripSteps with the next
    // page number.
    recyclerView?.addOnScrollListener(scrollListener)

    swipeRefreshLayout?.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryComplementaryOneWithoutOpacity,
        R.color.colorPrimaryComplementaryTwoWithoutOpacity)
    swipeRefreshLayout?.setOnRefreshListener { refresh() }

    // The first page is requested only after the adapter and listeners are in place, so its result
    // has somewhere to show.
    getTripSteps(0)
  }


  private fun getTripSteps(page: Int) {
    activity?.setProgressBarIndeterminateVisibility(true)
    tripActivity.backend
        .tripStep.list(tripActivity.tripId, page)
        .subscribeAsync { populateTripSteps(it) }
  }

  /**
   * Results are appended, not swapped in. When the fragment is detached the list still grows, but
   * the views are left alone.
   */
  private fun populateTripSteps(tripSteps: List<TripStep>) {
    mTripSteps.addAll(tripSteps)
    if (isAdded()) {
      adapter.notifyDataSetChanged()
      // With no steps at all, the progress bar is swapped for the empty message. Otherwise the
      // whole empty layout is hidden.
      if (mTripSteps.isEmpty()) {
        progressBar?.setVisibility(View.GONE)
        emptyTextView?.setVisibility(View.VISIBLE)
      } else {
        emptyLayout?.visibility = View.GONE
      }
    }
    activity?.setProgressBarIndeterminateVisibility(false)
  }

  private fun refresh() {
    tripActivity.backend
        .tripStep.list(tripActivity.tripId, 0)
        .subscribeAsync { tripSteps ->
          // keep the current list when the reload returns nothing
          if (tripSteps.isNotEmpty()) {
            // Clearing first keeps the fresh page 0 from being added after the old rows. Resetting
            // the page count keeps the listener's paging in step with the shortened list.
            mTripSteps.clear()
            scrollListener.resetPageCount()
            populateTripSteps(tripSteps)
          }
          // Runs whether or not the list was replaced, so the refresh spinner always stops once a
          // result arrives.
          swipeRefreshLayout?.isRefreshing = false
        }
  }

  private fun loadIcons() {
    // Puts a 24dp pets icon at the start side of the add-step text.
    addStepActionTextView?.setCompoundDrawablesRelative(
        IconUtils.getPrimaryColorButtonIcon(activity, GoogleMaterial.Icon.gmd_pets).sizeDp(24),
        null, null, null)
  }

}

package io.dravitra.u470584465854a929095.adapters

import android.support.v7.widget.RecyclerView

/**
 * Base of the RecyclerView adapters whose rows come from a list; M names the list type shown.
 * Each subclass holds its own list and gives the count and binding.
 */
abstract class RecyclerArrayAdapter<M, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>()

/*
 * Shows a titled dialog that lists the likes of a Likable item. newInstance stores the title and
 * item in the fragment arguments, onCreateView reads them back, and onViewCreated attaches the
 * adapter and starts loading. getLikes fetches the likes through a Backend built from the
 * application context and stored persistence data. It appends each emitted batch to the list the
 * adapter shares, then refreshes the list, scrolls to the end and hides the progress bar.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.LikeAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Likable
import io.dravitra.u470584465854a929095.rest.models.Like

import java.io.Serializable

class LikeDialogFragment : DialogFragment() {

    private val listView by bindOptionalView<ListView>(R.id.list_view)
    private val progressBar by bindOptionalView<ProgressBar>(R.id.progress_bar)
    private val backend: Backend by lazy {
        Backend(activity!!.applicationContext, context?.let { AppPersistence(it).find() })
    }
    /**
     * The adapter wraps this same likes list, so adding to the list and then calling
     * notifyDataSetChanged is how new likes appear. It is lazy so the activity exists by its first
     * use in onViewCreated.
     */
    private val adapter: LikeAdapter by lazy { LikeAdapter(activity, likes) }
    private val likes = ArrayList<Like>(10)
    private var likeable: Likable? = null

    companion object {

        private const val TITLE = "title"
        private const val LIKEABLE = "likeable"

        fun newInstance(title: String, wallable: Likable): LikeDialogFragment {
            val frag = LikeDialogFragment()
            val args = Bundle()
            args.putString(TITLE, title)
            // The cast throws ClassCastException if the Likable implementation is not
            // Serializable.
            args.putSerializable(LIKEABLE, wallable as Serializable)
            frag.arguments = args
            return frag
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialog = dialog
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(R.layout.dialog_fragment_like, container, false)
        val title = view.findViewById<View>(R.id.title) as TextView
        title.text = arguments!!.getString(TITLE)
        // This must be set before onViewCreated runs, because getLikes does nothing while likeable
        // is null.
        likeable = arguments!!.getSerializable(LIKEABLE) as Likable
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView?.adapter = adapter
        getLikes()
    }

    private fun getLikes() {
        likeable?.getLikes(backend)?.subscribeAsync(onNext = { mLikes ->
            likes.addAll(mLikes)
            if (isAdded) {
                adapter.notifyDataSetChanged()
                // This selects the last position. With three likes, for example, it selects index
                // 2.
                listView?.setSelection(adapter.count - 1)
                progressBar?.visibility = View.GONE
            }
        })
    }

}

/*
 * Builds scroll listeners that tie a floating action button's visibility to the list's scroll
 * direction.
 */
package io.dravitra.u470584465854a929095.utils

import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.RecyclerView

object FloatingActionButtonUtils {

    /**
     * Hides the button while the list scrolls down and shows it again when it scrolls up.
     */
    @JvmStatic
    fun getFABScrollListener(fab: FloatingActionButton?): RecyclerView.OnScrollListener =
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // A positive dy means the user scrolled down. Checking isShown first means
                    // only a change of direction calls hide or show, and a null button or a dy of
                    // 0 does nothing.
                    if (dy > 0 && fab?.isShown == true) {
                        fab.hide()
                    } else if (dy < 0 && fab?.isShown == false) {
                        fab.show()
                    }
                }
            }
}

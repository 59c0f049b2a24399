/*
 * Sorts in place only the entries that have a sortString, comparing their lowercased,
 * accent-stripped text, while entries with a null sortString keep their positions.
 */
package io.dravitra.u470584465854a929095.utils

import io.dravitra.u470584465854a929095.rest.models.Sortable
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

object SortUtils {
    fun sort(sortables: List<Sortable>) {
        val localList = ArrayList<Sortable>()
        sortables.forEach { sortable ->
            if (sortable.sortString != null)
                localList.add(sortable)
        }
        Collections.sort(localList, object : Comparator<Sortable> {
            override fun compare(arg0: Sortable, arg1: Sortable): Int {
                return StringUtils.removeAccents(arg0.sortString!!.toLowerCase())
                        .compareTo(StringUtils.removeAccents(arg1.sortString!!.toLowerCase()))
            }
        })
        // The list passed in must really be mutable. The sorted items are written back into the
        // non-null slots in order, so [b, null, Á] becomes [Á, null, b].
        val target = sortables as MutableList<Sortable>
        var next = 0
        for (index in target.indices) {
            if (target[index].sortString != null) target[index] = localList[next++]
        }
    }

}

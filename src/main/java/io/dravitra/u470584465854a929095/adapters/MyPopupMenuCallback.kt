/*
 * Builds and handles the drop-down menu of one wall item. On each click it checks whether the
 * account owns the item, inflates the matching menu, and routes the chosen entry to the item's
 * owner handler or its general handler. It shares the wall's item list and adapter, so any removal
 * it makes shows at once.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.support.v4.app.FragmentManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.View

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.persistence.AccountPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.EditCallback
import io.dravitra.u470584465854a929095.rest.models.Wallable

/**
 * The menu of a wall item: the owner's menu when the account posted it, else the item's general
 * menu (none when its resource is 0). An edit writes the new text back into the item; a delete
 * or a hide takes the item out of the shown list. Not meant to be kept in a Bundle: the fields are transient.
 */
class MyPopupMenuCallback(@Transient private val context: Context,
                          @Transient private val fragmentManager: FragmentManager,
                          @Transient private val adapter: RecyclerView.Adapter<*>,
                          @Transient private val wallables: MutableList<Wallable>) : PopupMenuCallback<Wallable> {

    override fun onDropDownMenuClicked(backend: Backend, item: Wallable, v: View) {
        // The account is read again at every click, so a change of account is seen the next time a
        // menu opens.
        val accountId = AccountPersistence(context).find().id
        // With no account id, nobody counts as the owner and the general menu is used.
        val isOwner = accountId != null && item.owner?.id == accountId
        val menuResource = if (isOwner) item.popupMenuOwnerResource else item.popupMenuResource
        if (menuResource == 0) return

        val popupMenu = PopupMenu(context, v)
        popupMenu.inflate(menuResource)
        popupMenu.setOnMenuItemClickListener { menuItem ->
            if (isOwner) {
                item.onClickOnPopupMenuOwnerResource(backend, fragmentManager, EditCallback { text ->
                    item.bodyMessage = text
                    adapter.notifyDataSetChanged()
                }, menuItem.itemId)
                // remove returns false when the item is already gone from the list, which skips
                // the refresh.
                if (menuItem.itemId == R.id.delete && wallables.remove(item)) {
                    adapter.notifyDataSetChanged()
                }
            } else {
                item.onClickOnPopupMenuResource(backend, menuItem.itemId)
                if (menuItem.itemId == R.id.hide && wallables.remove(item)) {
                    adapter.notifyDataSetChanged()
                }
            }
            // Returning true marks every menu click as handled.
            true
        }
        popupMenu.show()
    }
}

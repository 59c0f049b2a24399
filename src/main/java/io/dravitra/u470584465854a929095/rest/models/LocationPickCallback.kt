/*
 * Handles a place chosen in the map dialog. It shows a loading text, resolves the address
 * asynchronously into the listener's edit text, and stores the picked location's value in the
 * field data.
 */
package io.dravitra.u470584465854a929095.rest.models

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.dialogs.fragments.MapCallback
import io.dravitra.u470584465854a929095.extensions.getCompleteAddressObservable
import io.dravitra.u470584465854a929095.extensions.subscribeAsync

class LocationPickCallback(val listener: LocationClickListener) : MapCallback {
    override fun onLocation(location: Location?) {
        listener.editText.setText(listener.initializer.context.getString(R.string.loading))
        (location as BaseLocation?).getCompleteAddressObservable(listener.initializer.context)
            ?.subscribeAsync(LocationAddressUpdater(this))
        // Stored right after the address request starts, before the text is updated.
        listener.initializer.customField.data?.value = location!!.location
    }
}

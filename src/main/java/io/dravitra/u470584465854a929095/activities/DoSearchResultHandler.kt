/*
 * Receives a Boolean search result and takes no action on it.
 */
package io.dravitra.u470584465854a929095.activities

internal object DoSearchResultHandler : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {}
}

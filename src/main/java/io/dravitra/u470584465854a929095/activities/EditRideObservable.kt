/*
 * Registration contract through which edit-ride observers are added, removed and listed.
 */
package io.dravitra.u470584465854a929095.activities

interface EditRideObservable {
    fun addObserver(observer: EditRideObserver)
    fun removeObserver(observer: EditRideObserver)
    fun getObservers(): List<EditRideObserver>
}

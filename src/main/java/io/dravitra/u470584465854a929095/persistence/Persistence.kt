/*
 * Contract for a single stored value: save replaces it, find reads it back and clear drops it.
 */
package io.dravitra.u470584465854a929095.persistence

/**
 * One value kept across launches as JSON in shared preferences; find gives null when nothing is
 * stored (after clear, for one).
 */
interface Persistence<T> {

    fun save(value: T)

    fun find(): T?

    fun clear()
}

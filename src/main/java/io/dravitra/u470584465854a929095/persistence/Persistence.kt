package io.dravitra.u470584465854a929095.persistence

/**
 * One value kept across launches; clear removes it, so a later find has nothing to read.
 */
interface Persistence<T> {

    fun save(value: T)

    fun find(): T?

    fun clear()
}

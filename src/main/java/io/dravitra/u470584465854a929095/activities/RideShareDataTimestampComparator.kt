/*
 * Generic comparator that casts both arguments before comparing.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.RideShareData

import java.util.Comparator

/**
 * Orders ride data by timestamp, oldest first; any item that is not RideShareData throws
 * ClassCastException.
 */
class RideShareDataTimestampComparator<T> : Comparator<T> {

  /**
   * compareValues puts a null timestamp before any non-null one and treats two nulls as equal.
   */
  override fun compare(a: T, b: T): Int = compareValues((a as RideShareData).timestamp, (b as RideShareData).timestamp)
}

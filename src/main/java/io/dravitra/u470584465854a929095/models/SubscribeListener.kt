/*
 * Once registered on an Otto bus, hands the value of each Subscribe event it gets to the cls
 * callback.
 */
package io.dravitra.u470584465854a929095.models

class SubscribeListener<T, R>(val cls: ((R) -> Unit)) {
  @com.squareup.otto.Subscribe
  fun onSubscribe(subscriber: Subscribe<R>) {
    cls(subscriber.value)
  }
}

/*
 * Once registered on an Otto bus, hands the value of each Unsubscribe event it gets to the cls
 * callback.
 */
package io.dravitra.u470584465854a929095.models

class UnsubscribeListener<T, R>(val cls: ((R) -> Unit)) {
  @com.squareup.otto.Subscribe
  fun onUnsubscribe(unsubscriber: Unsubscribe<R>) {
    cls(unsubscriber.value)
  }
}

/*
 * Lists the four kinds of snack notification: friend request, notification, private message and
 * info.
 */
package io.dravitra.u470584465854a929095.services

enum class SnackNotification {
  FRIEND_REQUEST,
  NOTIFICATION, PRIVATE_MESSAGE, INFO
}

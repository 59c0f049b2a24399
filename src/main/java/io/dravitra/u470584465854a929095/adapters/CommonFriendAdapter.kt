package io.dravitra.u470584465854a929095.adapters

import android.content.Context

import io.dravitra.u470584465854a929095.rest.models.User

/**
 * The friends a user has in common with the account: plain user rows, none when the list is null.
 */
class CommonFriendAdapter(ctx: Context, friends: List<User>?) : UserAdapter(ctx, friends ?: emptyList())

package io.dravitra.u470584465854a929095.adapters

import android.content.Context

import io.dravitra.u470584465854a929095.rest.models.User

/**
 * User rows without their presentation text, for short lists in dialogs; none when the list is
 * null.
 */
class FlatUserAdapter(ctx: Context, users: List<User>?) : UserAdapter(ctx, users ?: emptyList(), false)

package io.dravitra.u470584465854a929095.rest.models

import java.io.Serializable

/**
 * One page of a user search.
 */
class Users(var users: List<User>? = null) : Serializable

package io.dravitra.u470584465854a929095.rest.models

import java.io.Serializable

/**
 * Sent with credentials (or a Facebook access token) and returned with the session token.
 */
class Login() : Serializable {
    var id: Long? = null
    var username: String? = null
    var password: String? = null
    var accessToken: String? = null
    var userSettings: UserSettings? = null

    constructor(username: String, password: String) : this() {
        this.username = username
        this.password = password
    }

    constructor(accessToken: String) : this() {
        this.accessToken = accessToken
    }
}

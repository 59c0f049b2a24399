/*
 * Builds a client through Builder and connects it. blockingConnect finds the API root, checks the
 * token against that root, and wraps the working Http in a Session.
 */
package io.dravitra.client

import io.dravitra.client.models.Account

/**
 * Entry point of the client: one app (its config id) reached with one configuration.
 */
class DraviTra private constructor(private val appId: String, private val configuration: ClientConfiguration) {

    /**
     * Blocks for the network. The app's config on the app backend names its API root (the
     * configuration's root when no app id is set); the token is then checked by reading the
     * account. A rejected token gives null, a network failure throws.
     */
    fun blockingConnect(token: String): Session? {
        val rootURL = if (appId.isBlank()) configuration.apiRootURL else {
            // This request goes without a token, and its failures are not caught; only the account
            // check below turns a status into null. A reply root R becomes R/api/v1/. A blank
            // reply, or one with no api_root_url, falls back to the configuration's root.
            Http(configuration, configuration.appBackendURL, "").call("GET", "config/$appId")
                    ?.get("api_root_url")?.asText()?.let { "$it/api/v1/" } ?: configuration.apiRootURL
        }
        val http = Http(configuration, rootURL, token)
        return try {
            // The account read only proves the token; its value is dropped.
            http.call<Account>(http.type(Account::class.java), "GET", "account")
            Session(http)
        } catch (e: ResponseException) {
            // Other statuses, for example 500, still throw.
            if (e.code == 401 || e.code == 403) null else throw e
        }
    }

    class Builder {
        private var appId = ""
        private var configuration = ClientConfiguration()

        fun setAppId(appId: String) = apply { this.appId = appId }

        fun setClientConfiguration(configuration: ClientConfiguration) = apply { this.configuration = configuration }

        fun build() = DraviTra(appId, configuration)
    }
}
